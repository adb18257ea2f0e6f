/*
 * Turns a scanned QR code URL into app actions. getKindergartenId pulls the numeric segment that
 * follows a verify marker in the URL's verify path. verifyQRCode asks the server whether the code
 * is valid, then waits for the fragment to be resumed and dispatches by marker to the arrival or
 * exit flow; on any error it opens the URL in a browser. The exit flow first requests today's date
 * data and waits for that result before pushing the outing screen.
 */
package com.velvivex.toddlercare.children;

import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import com.velvivex.itofoolibrary.common.ActionBarBaseActivity;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.network.WaitedResult;
import com.velvivex.itofoolibrary.util.WebAppUtility;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.data.event.ToddlerEvent;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class HandleQRCode
{
    /**
     * These markers are located in the URL path by getKindergartenId and compared, ignoring case,
     * in verifyQRCode to choose a flow.
     */
    public static final String QRCode_Kindergarten_Verify = "qrcode/kindergarten";
    public static final String QRCode_Exit_Verify = "qrcode/exit";

    /**
     * Returns 0 when the path is null, the marker is absent, or the segment after it is empty or
     * not an integer. Example: for the path "x/qrcode/kindergarten/25/abc" with the verify marker
     * "qrcode/kindergarten", the substring after the marker and its slash is "25/abc", whose first
     * part "25" gives 25.
     */
    public static int getKindergartenId(String url, String verify)
    {
        int kindergartenId = 0;
        String qrcode = Network.getInstance().getVerifyUrlPath(url);
        if(qrcode != null)
        {
            int pos = qrcode.indexOf(verify);
            if(pos != -1)
            {
                // The +1 skips the slash after the marker; Math.min keeps the index within bounds
                // when the marker ends the path, which yields an empty string and so a result of
                // 0.
                qrcode = qrcode.substring(Math.min(pos + verify.length() + 1, qrcode.length()));
                String[] infos = qrcode.split("\\/");
                if(infos != null && infos.length > 0 && !TextUtils.isEmpty(infos[0]))
                {
                    try
                    {
                        // Integer.valueOf throws NumberFormatException for non-numeric text; the
                        // catch leaves the result at 0.
                        kindergartenId = Integer.valueOf(infos[0]);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        return kindergartenId;
    }

    public static void verifyQRCode(final BaseFragment fragment, final String url, final String verify, final int communityId, final int userId, final String from)
    {
        // The offline check comes before the progress dialog is shown, so an early return leaves
        // nothing to hide.
        if(!Network.isNetworkConnected())
        {
            Toast.makeText(fragment.getActivity(), R.string.network_error_not_connected, Toast.LENGTH_SHORT).show();
            return;
        }

        final ArrayList<Pair<String, Object>> params = new ArrayList<>();
        // The request carries verify=1 as its single parameter.
        params.add(new Pair<String, Object>("verify", 1));

        final String TAG_PROGRESS = "verifyQRCode_dialog";
        // The progress dialog is hidden in the callback using the same tag.
        ZDialogFragment.ZProgressDialogFragment.showProgressDelay(fragment, TAG_PROGRESS, true, 1000);
        Network.getInstance().jsonCommunityAppGet(communityId, url, params, new Network.OnJsonResult()
        {
            @Override
            public void onJsonResult(long requestId, final String json, final int error)
            {
                // 要操做 fragment，要確定 fragment onResume，才不會有 java.lang.IllegalStateException
                // 用 runOnResume 執行，不會丟失資料
                fragment.runOnResume(new BaseFragment.DoItOnResume()
                {
                    @Override
                    public void doIt()
                    {
                        ActionBarBaseActivity activity = fragment.getActionBarBaseActivity();
                        ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(fragment.getFragmentManager(), TAG_PROGRESS);
                        // With error 0 and a verify value that matches neither marker, the
                        // callback only hides the progress dialog.
                        if(error == 0)
                        {
                            if(verify.equalsIgnoreCase(QRCode_Kindergarten_Verify))
                            {
                                handleQRCodeWithArrival(activity, url, communityId, userId, from);
                            }
                            else if(verify.equalsIgnoreCase(QRCode_Exit_Verify))
                            {
                                handleQRCodeWithExit(activity, url, communityId, userId, from);
                            }
                        }
                        else
                        {
                            // QRCode 過期
                            if(error == 410)
                            {
                                Toast.makeText(activity, R.string.scan_qrcode_expired, Toast.LENGTH_SHORT).show();
                            }
                            // Every non-zero error, whether or not it is 410, falls back to
                            // opening the scanned URL in a browser.
                            WebAppUtility.startBrowser(activity, url);
                        }
                    }
                });
            }
        });
    }

    /**
     * Opens the barcode event screen with the scanned URL, the user and the source.
     */
    private static void handleQRCodeWithArrival(final ActionBarBaseActivity activity, final String url, final int communityId, final int userId, final String from)
    {
        ZFragment addBarcodeEventFragment = AddBarcodeEventFragment.newInstance(url, userId, from);
        activity.pushZFragment(addBarcodeEventFragment);
    }

    private static void handleQRCodeWithExit(final ActionBarBaseActivity activity, final String url, final int communityId, final int userId, final String from)
    {
        // onCompleted runs only after the date-data request below reports back through this
        // WaitedResult.
        WaitedResult waitedResult = WaitedResult.waitForResult(new WaitedResult.WaitEmptyJsonCallback()
        {
            @Override
            public void onCompleted()
            {
                final ZFragment topFragment = activity.findTopStackZFragment();
                // If an outing screen is already on top, nothing is pushed, so repeated scans
                // don't stack copies.
                if(topFragment instanceof AddOutingEventFragment)
                    return;

                topFragment.runOnResume(new BaseFragment.DoItOnResume()
                {
                    @Override
                    public void doIt()
                    {
                        // Uses the network's current user id and the source "nfc", not the userId
                        // and from passed into this method.
                        ZFragment addOutingEventFragment = AddOutingEventFragment.newInstance(url, Network.getInstance().getUserId(), "nfc");
                        topFragment.pushZFragment(addOutingEventFragment);
                    }
                });
            }
        }, 1000);
        // Requests today's date data; waitedResult serves as the JSON callback, which is why it is
        // cast.
        ToddlerEvent.checkDateData(communityId, Network.getInstance().getUserId(), new GregorianCalendar(), (Network.OnJsonResult) waitedResult);
        // run() is called after the request has been issued.
        waitedResult.run();
    }
}
