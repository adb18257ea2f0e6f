/*
 * Binds one note section of the transfer editor, a switch with a text box, to an
 * EditorData.NoteCheck. Call the constructor first to find the views, then initWithData to show
 * the data and attach listeners. Turning the switch writes the section back into the fragment's
 * mEditData; typing changes the note of the same NoteCheck object in place.
 */
package com.velvivex.toddlercare.toolbox.departmenttransfer.editor;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.velvivex.toddlercare.R;

public class EditorNoteItem {
	LinearLayout mLayer;
	LogEditorFragment mLogEditorFragment;
	Switch mSwitch;
	EditText editText;
	LinearLayout ll_input;
	EditorData.NoteCheck noteCheck;
	int index;

	public boolean isChecked() {
		// With no data the section shows as switched off.
		return noteCheck != null ? !noteCheck.check_none : false;
	}

	public String getNote() {
		return noteCheck != null ? noteCheck.note : null;
	}

	public EditorNoteItem(LogEditorFragment fragment, View viewParent, int itemId, int textId, int index) {
		this.mLogEditorFragment = fragment;
		this.mLayer = (LinearLayout) viewParent.findViewById(itemId);
		this.mSwitch = (Switch) mLayer.findViewById(R.id.switchCheck);
		this.ll_input = (LinearLayout) mLayer.findViewById(R.id.ll_input);
		this.editText = (EditText) mLayer.findViewById(R.id.note);
		// Input is capped at 2000 characters.
		this.editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2000) });
		TextView titleView = (TextView) mLayer.findViewById(R.id.title);
		titleView.setText(textId);
		this.index = index;
	}

	public void initWithData(EditorData.NoteCheck data) {
		this.noteCheck = data;

		boolean check = isChecked();
		// The listener is detached first so that setting the initial state does not run the
		// handler, which would clear the note.
		this.mSwitch.setOnCheckedChangeListener(null);
		this.mSwitch.setChecked(check);

		// 顯示或隱藏輸入層
		showInputLayer(check);

		this.mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (noteCheck == null) {
					noteCheck = new EditorData.NoteCheck();
				}
				// The note is reset on every toggle. showInputLayer then sets empty text, and once
				// the watcher is attached it stores "" in the note, which encodeToSubmit treats
				// the same as null.
				noteCheck.check_none = !isChecked;
				noteCheck.note = null;

				// 顯示或隱藏輸入層
				showInputLayer(isChecked);

				// 儲存至資料結構
				mLogEditorFragment.mEditData.setNoteItem(noteCheck, index);
			}
		});

		// Removing before adding keeps repeated initWithData calls from stacking the same watcher.
		this.editText.removeTextChangedListener(textWatcher);
		this.editText.addTextChangedListener(textWatcher);
	}

	private void showInputLayer(boolean is_show) {
		ll_input.setVisibility(is_show ? View.VISIBLE : View.GONE);
		editText.setText(getNote());
	}

	public void setEnableStatus(boolean enabled) {
		this.mSwitch.setClickable(enabled);
		mLogEditorFragment.applyEditTextEnabled(editText, enabled);
	}

	TextWatcher textWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Text changes before any NoteCheck exists are not stored; one is created only by a
			// switch toggle or by initWithData with data.
			if (noteCheck == null) {
				return;
			}
			noteCheck.note = s.toString();
		}
	};

}
