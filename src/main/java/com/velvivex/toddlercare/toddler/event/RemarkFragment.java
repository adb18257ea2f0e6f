/*
 * Edits a remark event made of a date, a topic and free-text content. onViewCreated adds watchers
 * to both text fields, fills the date picker and the fields from mEvInfo.json when that json
 * exists, and sets the save button state. getEventInformation later copies the current inputs back
 * into the event JSON. updateSaveBtnState runs on each text change and locks every input when the
 * event is not editable.
 */
package com.velvivex.toddlercare.toddler.event;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.event.model.ChoiceDateViewModel;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.data.event.ToddlerEvInfo;

import java.util.GregorianCalendar;

import org.json.JSONException;

public class RemarkFragment extends EventBaseFragment {
	ChoiceDateViewModel mChoiceDateViewModel;

	EditText mEditTopic;
	EditText mEditContent;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.toddler_event_remark, null);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The date picker is a child fragment declared in the layout, so it is found through the
		// child fragment manager rather than through findViewById.
		mChoiceDateViewModel = (ChoiceDateViewModel) getChildFragmentManager().findFragmentById(R.id.choiceDateViewModel);

		mEditTopic = (EditText) view.findViewById(R.id.topic_name);
				mEditTopic.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						updateSaveBtnState();
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
					
					@Override
					public void afterTextChanged(Editable s) {
					}
				});
		// Both fields are assigned before any setText below, because setText fires the watchers
		// and updateSaveBtnState reads both fields.
		mEditContent = (EditText) view.findViewById(R.id.topic_content);
		mEditContent.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateSaveBtnState();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		
		// Without stored json, the picker keeps its own date and both fields stay empty.
		if (mEvInfo != null && mEvInfo.json != null) {

			GregorianCalendar dateAndTime = BabyEvent.parseDateTimeValue(Network
					.parseJSONObjectValue(mEvInfo.json, "time"));

			mChoiceDateViewModel.dateTime = dateAndTime;
			mChoiceDateViewModel.flush();

			String subject = Network.parseStringValue(mEvInfo.json, "subject", null);
			String content = Network.parseStringValue(mEvInfo.json, "content", null);

			mEditTopic.setText(subject);
			mEditContent.setText(content);
		}
		
		updateSaveBtnState();
		
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Focus moves to the content field on every resume, not only the first one.
		mEditContent.requestFocus();
	}
	
	private void updateSaveBtnState() {
		if (!mEventEditable) {
			mChoiceDateViewModel.setEditable(false);
			mEditTopic.setEnabled(false);
			com.velvivex.itofoolibrary.event.EventBaseFragment.applyEditTextReadOnly(mEditContent, 0);
			enableRightTextButton(false);
			return;
		}
		
		String subject = mEditTopic.getText().toString();
		String content = mEditContent.getText().toString();
		
		// Saving needs text in at least one field after trimming. A topic of "  " with empty
		// content disables the button; an empty topic with content "x" enables it.
		if (subject.trim().length() < 1 && content.trim().length() < 1) {
			enableRightTextButton(false);
			return;
		}
		
		enableRightTextButton(true);
	}
	
	@Override
	protected ToddlerEvInfo getEventInformation() {
		ToddlerEvInfo evInfo = super.getEventInformation();

		try {
			// A stored id of 0, or no id at all, gives 0 here, and only in that case is the
			// toddler's user_id added.
			int evUserId = Network.parseIntValue(mEvInfo.json, "id", 0);
			if (evUserId == 0)
				evInfo.json.put("user_id", mToddlerId);

			// The JSON gets the picker's date, both fields and a fixed text/plain type. If a
			// JSONException is thrown, it is printed, and the keys already put stay in the
			// returned object.
			evInfo.json.put("time", BabyEvent.createJSONObject(mChoiceDateViewModel.dateTime));
			evInfo.json.put("subject", mEditTopic.getText());
			evInfo.json.put("content", mEditContent.getText());
			evInfo.json.put("content_type", "text/plain");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return evInfo;
	}

	protected boolean isSelfCreator() {
		if (mEvInfo != null && mEvInfo.json != null) {
			// A missing creator_id reads as 0 and never matches, so the method returns true only
			// for a stored, non-zero creator equal to the signed-in user id.
			int creatorId = Network.parseIntValue(mEvInfo.json, "creator_id", 0);
			
			if (creatorId != 0 && creatorId == Network.getInstance().getUserId())
				return true;
		}

		return false;
	}
}
