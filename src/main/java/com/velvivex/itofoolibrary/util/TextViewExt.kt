/*
 * Extensions that lay out text in a TextView. One fits a text in front of a fixed suffix on a
 * single line; the others turn the names of the terms of use and the privacy policy inside a text
 * into links. setTermsPolicy passes the view's current text to setTermsPolicyString, which calls
 * linkPhrase once for each page.
 */
package com.velvivex.itofoolibrary.util

import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.velvivex.itofoolibrary.R
import com.velvivex.itofoolibrary.network.Network

/**
 * Shows text + suffix on one line, shortening only text (with an ellipsis) so that the suffix
 * stays whole. The view must be laid out: its width bounds the line.
 */
fun TextView.setSuffixEllipsize(text: String, suffix: String) {
    // The room left for the text is the width minus the padding and the suffix's measured width. A
    // 300 px view with 20 px of padding on each side and a 60 px suffix leaves 200 px.
    val available = width - paddingLeft - paddingRight - paint.measureText(suffix)
    // Before layout (width 0), or when the suffix fills the line, the pair is set without
    // shortening.
    if (width == 0 || available <= 0) {
        setText(text + suffix)
        return
    }
    val shown = TextUtils.ellipsize(text, paint, available, TextUtils.TruncateAt.END)
    setText(shown.toString() + suffix)
}

/** Makes the terms of use and the privacy policy named in the view's text links to their pages. */
fun TextView.setTermsPolicy() {
    setTermsPolicyString(text.toString(), 0)
}

/**
 * Shows text with the terms of use and the privacy policy named in it, from start on, as links to
 * the server's pages.
 */
fun TextView.setTermsPolicyString(text: String, start: Int) {
    val span = SpannableString(text)
    linkPhrase(span, start, context.getString(R.string.terms_of_use), "/terms/")
    linkPhrase(span, start, context.getString(R.string.privacy_policy), "/privacy/")
    setText(span)
    movementMethod = LinkMovementMethod.getInstance()
}

private fun TextView.linkPhrase(span: SpannableString, start: Int, phrase: String, path: String) {
    // The search ignores case and starts at start, with a negative start read as 0. Only the first
    // match becomes a link.
    val at = span.toString().lowercase().indexOf(phrase.lowercase(), maxOf(0, start))
    if (at < 0) return
    span.setSpan(object : ClickableSpan() {
        override fun onClick(widget: View) {
            // The page address is built when the link is tapped, from the server's SSL domain plus
            // the path, such as domain + "/terms/".
            WebAppUtility.startBrowser(context, Network.getInstance().domainSSL + path)
        }
    }, at, at + phrase.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
}
