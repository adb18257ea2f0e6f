/*
 * Stand-in for jp.wasabeef.richeditor.RichEditor as the app's fork of richeditor-android has it: the
 * served richeditor-android 2.0.0 plus a click listener (OnRichClickListener: a tap and a double tap on
 * the editor). A nested interface can't be added to the served class from outside, so this class takes
 * its place: tools/android-res.sh leaves the served AAR's classes out and keeps its assets. Like the
 * served class it is a WebView on the served file:///android_asset/editor.html, driven through the
 * served rich_editor.js (RE.setHtml, RE.setPlaceholder, ...), and the page reports its HTML through
 * re-callback:// and the decorations under the cursor through re-state:// URLs. Only the members the
 * project calls; scripts given before the page has loaded run once it has.
 */
package jp.wasabeef.richeditor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class RichEditor extends WebView {

    public interface OnTextChangeListener {
        void onTextChange(String text);
    }

    /** Told the re-state text and the names of the decorations under the cursor ("BOLD", "ITALIC", ...). */
    public interface OnDecorationStateListener {
        void onStateChangeListener(String text, List<String> types);
    }

    public interface OnRichClickListener {
        void onRichClick();

        void onRichDoubleClick();
    }

    private static final String SETUP_HTML = "file:///android_asset/editor.html";
    private static final String CALLBACK_SCHEME = "re-callback://";
    private static final String STATE_SCHEME = "re-state://";

    private boolean isReady;
    private final List<String> mPending = new ArrayList<>();
    private String mContents;
    private OnTextChangeListener mTextChangeListener;
    private OnDecorationStateListener mDecorationStateListener;
    private OnRichClickListener mRichClickListener;
    private final GestureDetector mGestureDetector;

    public RichEditor(Context context) {
        this(context, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public RichEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        getSettings().setJavaScriptEnabled(true);
        setWebChromeClient(new WebChromeClient());
        setWebViewClient(new EditorWebViewClient());
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mRichClickListener == null) return false;
                mRichClickListener.onRichClick();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mRichClickListener == null) return false;
                mRichClickListener.onRichDoubleClick();
                return true;
            }
        });
        loadUrl(SETUP_HTML);
    }

    public void setOnTextChangeListener(OnTextChangeListener listener) {
        mTextChangeListener = listener;
    }

    public void setOnDecorationChangeListener(OnDecorationStateListener listener) {
        mDecorationStateListener = listener;
    }

    public void setOnRichClickListener(OnRichClickListener listener) {
        mRichClickListener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    public void setHtml(String contents) {
        if (contents == null) contents = "";
        try {
            exec("javascript:RE.setHtml('" + URLEncoder.encode(contents, "UTF-8") + "');");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always there
        }
        mContents = contents;
    }

    public String getHtml() {
        return mContents;
    }

    public void setEditorFontColor(int color) {
        exec("javascript:RE.setBaseTextColor('" + String.format("#%06X", 0xFFFFFF & color) + "');");
    }

    public void setPlaceholder(String placeholder) {
        // The served class puts the placeholder unescaped between single quotes, while
        // JSONObject.quote here escapes quotes and backslashes and turns null into an empty
        // placeholder.
        exec("javascript:RE.setPlaceholder(" + JSONObject.quote(placeholder == null ? "" : placeholder) + ");");
    }

    public void setInputEnabled(Boolean inputEnabled) {
        exec("javascript:RE.setInputEnabled(" + inputEnabled + ")");
    }

    public void focusEditor() {
        requestFocus();
        exec("javascript:RE.focus();");
    }

    /**
     * The served class retries a script every 100 ms until the page is ready; this stub instead
     * queues it in mPending, and onPageFinished runs the queue once, in order.
     */
    protected void exec(String trigger) {
        if (isReady) {
            evaluateJavascript(trigger, null);
        } else {
            mPending.add(trigger);
        }
    }

    private void callback(String text) {
        mContents = text.replaceFirst(CALLBACK_SCHEME, "");
        if (mTextChangeListener != null) mTextChangeListener.onTextChange(mContents);
    }

    private void stateCheck(String text) {
        String state = text.replaceFirst(STATE_SCHEME, "").toUpperCase(Locale.ENGLISH);
        // The served class gives the listener a list of its Type enum, holding only known names
        // found in the state; here any comma-separated name passes as a String, and Arrays.asList
        // gives a fixed-size list.
        List<String> types = state.isEmpty() ? new ArrayList<String>() : Arrays.asList(state.split(","));
        if (mDecorationStateListener != null) mDecorationStateListener.onStateChangeListener(state, types);
    }

    protected class EditorWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            isReady = url.equalsIgnoreCase(SETUP_HTML);
            if (!isReady) return;
            List<String> pending = new ArrayList<>(mPending);
            mPending.clear();
            for (String trigger : pending) evaluateJavascript(trigger, null);
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String decode = Uri.decode(url);
            if (decode.startsWith(CALLBACK_SCHEME)) {
                callback(decode);
                return true;
            } else if (decode.startsWith(STATE_SCHEME)) {
                stateCheck(decode);
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }
    }
}
