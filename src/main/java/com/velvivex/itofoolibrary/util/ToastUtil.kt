/*
 * Shows a short toast from a string resource through the application context; nothing is shown
 * when no application is available.
 */
package com.velvivex.itofoolibrary.util

import android.widget.Toast
import com.velvivex.itofoolibrary.BaseApplication

/** Short messages over whatever screen is shown. */
object ToastUtil {
    fun show(resId: Int) {
        val context = BaseApplication.sharedApplication() ?: return
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show()
    }
}
