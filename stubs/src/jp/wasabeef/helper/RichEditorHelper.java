/*
 * Stand-in for jp.wasabeef.helper.RichEditorHelper, which no served package holds (the served
 * richeditor-android 2.0.0 has only jp.wasabeef.richeditor). A small working helper over the served
 * RichEditor with only the members the project calls: it sets the editor up, passes the HTML through
 * and gives the plain text of the HTML. Calls chain.
 */
package jp.wasabeef.helper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Html;

import jp.wasabeef.richeditor.RichEditor;

public class RichEditorHelper {
    private RichEditor mRichEditor;

    /**
     * Sets the editor up: its text takes the theme's primary text colour, a non-null listener is
     * told the decoration (bold, italic, ...) under the cursor, and input is on or off.
     */
    public RichEditorHelper init(Context context, RichEditor richEditor,
                                 RichEditor.OnDecorationStateListener decorationListener, boolean inputEnabled) {
        mRichEditor = richEditor;
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        richEditor.setEditorFontColor(a.getColor(0, Color.BLACK));
        a.recycle();
        if (decorationListener != null) richEditor.setOnDecorationChangeListener(decorationListener);
        richEditor.setInputEnabled(inputEnabled);
        return this;
    }

    public RichEditor getRichEditor() {
        return mRichEditor;
    }

    public RichEditorHelper setPlaceholder(String placeholder) {
        mRichEditor.setPlaceholder(placeholder);
        return this;
    }

    public RichEditorHelper setHtml(String html) {
        mRichEditor.setHtml(html == null ? "" : html);
        return this;
    }

    public String getHtml() {
        String html = mRichEditor.getHtml();
        return html == null ? "" : html;
    }

    /** The text of the HTML without markup: tags, images and blank space alone give "". */
    @SuppressWarnings("deprecation")
    public String getText() {
        String text = Html.fromHtml(getHtml()).toString();
        return text.replace('\u00a0', ' ').replace("\ufffc", "").trim();
    }

    public RichEditorHelper setOnTextChangeListener(RichEditor.OnTextChangeListener listener) {
        mRichEditor.setOnTextChangeListener(listener);
        return this;
    }

    public RichEditorHelper setInputEnabled(boolean enabled) {
        mRichEditor.setInputEnabled(enabled);
        return this;
    }
}
