/*
 * Shows and saves a temperature reading kept inside a "fever" object, reusing the parent's
 * integral and fraction pickers. The parent fills the pickers first and a stored nested value then
 * overrides them; on save, the parent's flat "temp" is moved under "fever".
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.view.View;

import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.network.Network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A health check: the temperature taken, kept inside a "fever" object ({"fever": {"temp": 36.5}}),
 * at a time. It is opened like every editor, through EventBaseFragment.newInstance.
 */
public class HealthFragment extends TemperatureFragment {

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (mEventInfo != null) {
			JSONObject fever = Network.parseJSONObjectValue(mEventInfo._event, "fever");
			if (fever != null) {
				// A "fever" object without "temp" reads as 0.
				double temperature = Network.parseDoubleValue(fever, "temp", 0);
				mIntegralPicker.setValue(getIntegralPartIndex(temperature));
				mFractionPicker.setValue(getFractionPartIndex(temperature));
			}
		}
	}

	@Override
	public EventInformation getEventInformation() {
		EventInformation info = super.getEventInformation();
		try {
			JSONObject fever = new JSONObject();
			// The parent writes a flat "temp"; remove hands its value over, so the saved event
			// holds it only inside "fever".
			fever.put("temp", info._event.remove("temp"));
			info._event.put("fever", fever);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return info;
	}
}
