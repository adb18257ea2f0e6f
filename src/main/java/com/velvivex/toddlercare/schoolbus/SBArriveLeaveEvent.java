/*
 * Picks an arrive or leave time out of a server response and shows it in an alert whose buttons
 * close the calling fragment. getEventtime returns the time only when the response matches the
 * requested direction, and showArriveLeaveDialog formats a time of that kind into the alert.
 */
package com.velvivex.toddlercare.schoolbus;

import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.toddlercare.R;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class SBArriveLeaveEvent {

	/**
	 * The time comes only from the first entry of the top-level "permission" array. The result is
	 * null when that array is missing or empty, when the entry's category is not 19, or when its
	 * rules do not match the direction.
	 */
	public static GregorianCalendar getEventtime(String result, int direction) {
		JSONObject json = Network.parseJSONObject(result);
		JSONArray array = Network.parseJSONArrayValue(json, "permission");
		if (null != array && array.length() > 0) {
			json = array.optJSONObject(0);
			if (Network.parseIntValue(json, "category", 0) == 19) {
				JSONObject permission = Network.parseJSONObjectValue(json, "permission");
				array = Network.parseJSONArrayValue(permission, "rules");
				// A single rule must equal the direction, while two or more rules accept any
				// direction. For example, rules [1] with direction 0 give null, and rules [0,1]
				// give the time for either direction.
				if (null != array && array.length() > 0
						&& (array.length() == 1 && array.optInt(0) == direction || array.length() > 1)) {
					// "eventtime" is read from the permission entry itself, not from the nested
					// "permission" object whose rules were checked.
					json = Network.parseJSONObjectValue(json, "eventtime");
					return BabyEvent.parseDateTimeValue(json);
				}
			}
		}
		return null;
	}

	public static void showArriveLeaveDialog(ZFragment fragment, int direction, GregorianCalendar calendar) {
		// The time is shown in 24-hour form, so 2:05 pm appears as 14:05.
		String strTime = new SimpleDateFormat("HH:mm").format(calendar.getTime());
		// Direction 0 selects the arrive text; any other value selects the leave text.
		String msg = direction == 0 ? fragment.getString(
				R.string.school_bus_add_arrive_tips, strTime) : fragment
				.getString(R.string.school_bus_add_leave_tips, strTime);
		ZDialogFragment.ZAlertDialogFragment dialogFragment = ZDialogFragment.ZAlertDialogFragment.newInstance(msg, new ZDialogFragment.OnDialogButtonClickListener() {
			@Override
			public void doPositiveClick() {
				fragment.popSelfFragment();
			}

			@Override
			public void doNegativeClick() {
				fragment.popSelfFragment();
			}

		});
		// The alert cannot be dismissed by cancelling, so only the two buttons close it, and both
		// of them also close the fragment.
		dialogFragment.setCancelable(false);
		dialogFragment.show(fragment.getFragmentManager(), "school_bus_add_arrive_dialog");
	}
}
