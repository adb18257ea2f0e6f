package com.velvivex.itofoolibrary.util

import android.text.TextUtils
import android.widget.TextView

/**
 * Shows text + suffix on one line, shortening only text (with an ellipsis) so that the suffix
 * stays whole. The view must be laid out: its width bounds the line.
 */
fun TextView.setSuffixEllipsize(text: String, suffix: String) {
    val available = width - paddingLeft - paddingRight - paint.measureText(suffix)
    if (width == 0 || available <= 0) {
        setText(text + suffix)
        return
    }
    val shown = TextUtils.ellipsize(text, paint, available, TextUtils.TruncateAt.END)
    setText(shown.toString() + suffix)
}
