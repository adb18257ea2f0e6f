/*
 * Child fragment with one EditText whose text lives in the public field textContent. flush shows
 * textContent without echoing it back, and typing updates textContent and tells the parent
 * fragment if it implements IEditableEditTextCallback. All setters act on editText, so they need
 * onCreateView to have run.
 */
package com.velvivex.itofoolibrary.event.model;

import android.os.Bundle;
import android.text.Editable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.velvivex.itofoolibrary.event.EventBaseFragment;

/**
 * A text of an event screen, as a child fragment: the screen sets textContent and calls flush;
 * typing goes into textContent and to the parent fragment when it implements
 * IEditableEditTextCallback.
 */
public class EditableEditTextModel extends Fragment {

	public interface IEditableEditTextCallback {
		void onTextChanged(String text);
	}

	public String textContent = "";
	public EditText editText;
	/**
	 * Set only during flush, so the watcher ignores text placed by the code.
	 */
	private boolean mFlushing;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		editText = new EditText(inflater.getContext());
		// Text starts at the top-left when the field is taller than its text, or the top-right in
		// right-to-left layouts.
		editText.setGravity(Gravity.TOP | Gravity.START);
		editText.addTextChangedListener(new EventBaseFragment.AfterTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Returning here keeps a null textContent null and stops the parent from hearing
				// its own value back.
				if (mFlushing) {
					return;
				}
				textContent = s.toString();
				if (getParentFragment() instanceof IEditableEditTextCallback) {
					((IEditableEditTextCallback) getParentFragment()).onTextChanged(textContent);
				}
			}
		});
		return editText;
	}

	/** Shows textContent (null shows nothing); the parent is not told. */
	public void flush() {
		mFlushing = true;
		editText.setText(textContent == null ? "" : textContent);
		mFlushing = false;
	}

	public void setHit(int hintId) {
		editText.setHint(hintId);
	}

	public void setMaxLines(int lines) {
		editText.setMaxLines(lines);
	}

	public void setMinLines(int lines) {
		editText.setMinLines(lines);
	}

	/** A read-only text can still be scrolled; the keyboard does not open on it. */
	public void setEditable(boolean editable) {
		// Dropping the key listener stops typing, and TextKeyListener.getInstance() restores plain
		// text input; cursor and focus are turned off or on along with it.
		editText.setKeyListener(editable ? android.text.method.TextKeyListener.getInstance() : null);
		editText.setCursorVisible(editable);
		editText.setFocusable(editable);
		editText.setFocusableInTouchMode(editable);
	}
}
