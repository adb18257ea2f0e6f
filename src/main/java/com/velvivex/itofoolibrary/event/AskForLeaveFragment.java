/*
 * Base for leave-request screens. It parses the event into mAskForLeave on create and again on
 * each parse. The abstract UIBaseAggregate gives subclasses helpers for the reason segment and the
 * note field. A reason maps to a segment button by its index in REASONS, and anything unknown
 * falls to the last entry, "other".
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.velvivex.itofoo.eventparse.AskForLeave;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.network.Network;

/**
 * A leave request a guardian sent for the child: from when to when (whole days or times), the
 * reason (sick, personal, other) and a note. The teacher confirms it; a unit manager may then
 * correct it or mark it cancelled.
 */
public class AskForLeaveFragment extends EventModelTemplate {
	/** The reasons, in the order of the reason segment's buttons. */
	static final String[] REASONS = {"sick", "personal", "other"};

	/**
	 * Rebuilt from the event in both onCreate and parse, so it follows the latest event handed to
	 * parse.
	 */
	protected AskForLeave mAskForLeave;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAskForLeave = AskForLeave.parse(mEventInfo == null ? null : mEventInfo._event);
	}

	/** The child has left the unit (the event's child is marked graduated). */
	protected boolean isBabyGraduated() {
		// "graduated" defaults to 0, so a child without the field counts as not graduated. A new
		// request, with no mEventInfo, is never graduated.
		return mEventInfo != null && Network.parseIntValue(mEventInfo._baby, "graduated", 0) != 0;
	}

	public abstract class UIBaseAggregate extends UIData {
		@Override
		public void parse(EventInformation eventInfo) {
			mAskForLeave = AskForLeave.parse(eventInfo == null ? null : eventInfo._event);
		}

		/** The reason of the index-th segment button. */
		public String convertToReasonIndex(int index) {
			// Out-of-range indexes, e.g. -1 or 5, map to "other" instead of failing.
			return (index >= 0 && index < REASONS.length) ? REASONS[index] : REASONS[REASONS.length - 1];
		}

		/** The reason segment, showing mAskForLeave.reasonindex. */
		public class InnerSegment {
			public RadioGroup segment;

			public void initWidget(View parent, int id) {
				segment = (RadioGroup) parent.findViewById(id);
			}

			public void flush() {
				// Starts at the last button, so a missing or unknown reasonindex shows "other"; a
				// match such as "personal" selects index 1.
				int index = REASONS.length - 1;
				for (int i = 0; i < REASONS.length; i++) {
					if (REASONS[i].equals(mAskForLeave.reasonindex)) {
						index = i;
					}
				}
				segmentSelectItem(segment, index);
			}
		}

		/** The guardian's note ("detail"). */
		public class InnerEdit {
			public EditText editText;
			public String textContent;
			private final TextWatcher mWatcher = new AfterTextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					// Ignores changes made during a reset, so text set from data is not taken as
					// user input.
					if (!mReseting) {
						textContent = s.toString();
					}
				}
			};

			public void initWidget(View parent, int id) {
				editText = (EditText) parent.findViewById(id);
				editText.addTextChangedListener(mWatcher);
			}

			public void unInitWidget() {
				if (editText != null) {
					editText.removeTextChangedListener(mWatcher);
				}
			}

			public void flush() {
				// Reads from mEventInfo, not from the eventInfo given to parse; a missing "detail"
				// shows as empty.
				textContent = Network.parseStringValue(mEventInfo == null ? null : mEventInfo._event, "detail", "");
				editText.setText(textContent);
			}
		}
	}
}
