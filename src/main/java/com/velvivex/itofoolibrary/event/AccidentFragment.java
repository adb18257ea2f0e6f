/*
 * Edits a time-stamped text event. It reuses DateTimeTextUIData for the form and adds only the
 * batch step when the event JSON is written.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velvivex.itofoolibrary.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A written record at a time: accident, new finding, individual development, remark. Saved as
 * {"type", "content"}; saving needs some text.
 */
public class AccidentFragment extends EventModelTemplate {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.event_text_bases, null);
	}

	@Override
	protected UIData newUIData() {
		return new UIAggregate();
	}

	public class UIAggregate extends DateTimeTextUIData {
		@Override
		protected void writeEvent(JSONObject event) throws JSONException {
			super.writeEvent(event);
			// Runs after the base has written its keys, so the batch step sees the full event.
			checkSetBatchEvent(event);
		}
	}
}
