/*
 * Shows a visitor QR code that is downloaded from the server for the current community id.
 * Creating the view shows a progress dialog and starts the download. The download callbacks run on
 * the UI thread through the hosting activity. They hide the dialog and then either decode the
 * saved file into the image view or show a broken-photo image. isSuccess records the outcome so
 * that a tap on the image requests the code again only after a failure.
 */
package com.velvivex.toddlercare.ui.children

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.velvivex.itofoolibrary.common.ZDialogFragment
import com.velvivex.itofoolibrary.common.ZFragment
import com.velvivex.itofoolibrary.network.DownloadFile
import com.velvivex.itofoolibrary.network.Network
import com.velvivex.toddlercare.R
import com.velvivex.toddlercare.children.BabyData
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

class GuestBarcodeFragment : ZFragment() {
    lateinit var imageView: ImageView

    /**
     * Written only by the download callbacks, and false until one succeeds, so a tap while the
     * first request is still running also starts another request.
     */
    private var isSuccess = false

    companion object {
        @JvmStatic
        fun newInstance() =
            GuestBarcodeFragment().apply {
                arguments = Bundle().apply {
                }
            }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_guest_barcode, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setBackButton()
        setCustomTitle(R.string.guest_barcode_title)

        imageView = view.findViewById(R.id.barcode)

        // Tapping the image retries the download after a failure
        imageView.setOnClickListener({ ignore ->
            if (!isSuccess) {
                getGuestBarcode()
            }
        })

        getGuestBarcode()
    }

    private fun getGuestBarcode() {
        // Both callbacks pass this same tag to hideProgress, which is how they dismiss the dialog
        // shown here.
        ZDialogFragment.ZProgressDialogFragment.showProgress(fragmentManager, "guest_barcode_progress", false)

        val client = BabyData.getInstance().getCommunityId()
        // The community id goes into the query string as is, with the category fixed to visitor.
        val url = Network.getInstance().domainSSLService + "/v1/qrcode/create/?category=visitor&value=" + client

        // Each result is posted through the activity; if the fragment has no activity when a
        // callback runs, that result is dropped.
        DownloadFile.startDownload(url, false, object : DownloadFile.IDownloadFileHandler {
            // Progress updates are ignored; only completion and error change the screen.
            override fun downloadFile(totalsize: Long, writedSize: Long) {
            }

            override fun downloadFinished(filePath: String, fileName: String) {
                val activity = activity
                activity?.runOnUiThread {
                    isSuccess = true
                    ZDialogFragment.ZProgressDialogFragment.hideProgress(fragmentManager, "guest_barcode_progress")
                    val file = File(filePath)
                    val inputStream: InputStream = FileInputStream(file)
                    val bitmap = BitmapFactory.decodeStream(inputStream)
                    // The image is read from the file path the downloader reports, not from the
                    // response in memory.
                    imageView.setImageBitmap(bitmap)
                }
            }

            override fun downloadFileError(error: DownloadFile.DownloadError) {
                val activity = activity
                activity?.runOnUiThread {
                    isSuccess = false
                    ZDialogFragment.ZProgressDialogFragment.hideProgress(fragmentManager, "guest_barcode_progress")
                    // Leaving isSuccess false here is what makes the tap listener retry.
                    imageView.setImageResource(R.drawable.photos_broken)
                }
            }
        })
    }

}
