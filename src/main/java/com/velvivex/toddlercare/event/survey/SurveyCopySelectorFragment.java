/*
 * Copies an existing survey event to a new set of babies picked from a multi-select list.
 * onClickSave reads the source event as a JSON string stored in the arguments under
 * ARGS_KEY_SURVEY_EVENT and rebuilds it as an EventInformation. It then strips the fields that tie
 * it to the stored event, so the copy becomes a new local event for the current user and
 * community. Finally it sets the questionnaire's end time to tomorrow and replaces this screen
 * with the survey editor for the chosen babies.
 */
package com.velvivex.toddlercare.event.survey;

import android.os.Bundle;

import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.CalendarUtility;
import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.common.SelectMoreBabyFragment;
import com.velvivex.toddlercare.event.SurveyFragment;

import java.util.GregorianCalendar;

import org.json.JSONObject;

public class SurveyCopySelectorFragment extends SelectMoreBabyFragment {
	
	public static final String ARGS_KEY_SURVEY_EVENT = "survey_event";

	@Override
	public void onClickSave() {
        // With no babies selected, the screen just closes and no event is built.
        if (mSelectedList.isEmpty()) {
        	popSelfFragment();
        	return;
        }
		String communityName = BabyData.getInstance().getCommunity()._name;
		int[] babies = new int[mSelectedList.size()];
		for (int i = 0; i < mSelectedList.size(); i++) {
			babies[i] = mSelectedList.get(i);
		}
		Bundle args = getArguments();
		// Missing arguments or JSON that can't be parsed end the save silently, and this screen
		// stays open.
		if (args == null) {
			return;
		}
		String jsonString = args.getString(SurveyCopySelectorFragment.ARGS_KEY_SURVEY_EVENT);
		JSONObject json = Network.parseJSONObject(jsonString);
		if (json == null) {
			return;
		}
		EventInformation event = new EventInformation();
		event.updateData(json);
		// Resetting the id, the modify and create times, the state, the sharing flag and the tag
		// makes the copy a fresh local event. Its _time becomes the moment of copying.
		event._eventId = 0;
		event._time = new GregorianCalendar();
		event._modifyTime = null;
		event._createTime = null;
		event._state = EventInformation.EventState.Local;
		event._userId = Network.getInstance().getUserId();
		event._communityId = BabyList.getInstance().getCommunityId();
		event._shared = false;
		event._tag = 0;
		// The "key" entry here and the questionnaire's "intention" entry below are dropped so they
		// don't carry into the copy.
		event._event.remove("key");
		GregorianCalendar endTime = BabyEvent.getIntDate(CalendarUtility.getTomorrow(), false);
		JSONObject surveyInfo = event._event.optJSONObject("questionnaire");
		surveyInfo.remove("intention");
		Network.jsonObjectPut(surveyInfo, "endtime", BabyEvent.createJSONObject(endTime));
		replaceZFragment(SurveyFragment.newInstance(communityName, babies, event));
	}
}
