/*
 * Edits a diaper event. The inner UIData model mirrors the widgets. Its lock/unlock pair stops
 * listener callbacks from writing back while flush pushes model values into the views. writeTo
 * turns the model into the event JSON, and EventData reads that JSON back. Two detail screens
 * report back through callbacks that runOnResume defers. When a new event is saved with the
 * wash-hip box ticked, a second clean-hip event is created beside it.
 */
package com.velvivex.toddlercare.event;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.velvivex.itofoo.event.EventVersion;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.event.DetailSelectionFragment;
import com.velvivex.itofoolibrary.event.DiaperDetailFragment;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.event.NumberTimePicker;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.TextUtility;
import com.velvivex.toddlercare.R;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class DiaperFragment extends EventBaseFragment
		implements DetailSelectionFragment.IDetailSelectionCallback, DiaperDetailFragment.IDiaperDetailCallback {

	/**
	 * Created once by resetUI and reused if the view is rebuilt, so edits made before a view
	 * recreation are flushed back into the new widgets.
	 */
	UIData mCurrentData;

	NumberTimePicker mNumberTimePicker;
	Switch mSwitchCheck;
	EditText mEditText;
	CheckBox cb_washhip;
	ImageButton mButtonAdd;
	RadioGroup mSegmentState;
	TextView mDoubleTapTip;
	TextView mTVRecordChange;

	/**
	 * Set only when UIData.parse receives a non-null event, so it stays null for a new event.
	 */
	EventData mOriginalData;

	/* ********** Life Cycle ********** */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.event_diaper, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mNumberTimePicker = view.findViewById(R.id.numberTimePicker);
		mNumberTimePicker.setOnValueChangeListener(new NumberTimePicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberTimePicker picker, GregorianCalendar c) {
				mCurrentData.modifyDateTime(c);
			}
		});

		mTVRecordChange = view.findViewById(R.id.tv_change_diaper);

		mSwitchCheck = view.findViewById(R.id.switchCheck);
		mSwitchCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mCurrentData.modifySwitchCheck(isChecked);
			}
		});

		mSegmentState = view.findViewById(R.id.states);
		mSegmentState.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Maps the checked radio id to the model's state: state_normal gives 0,
				// state_redass gives 1, and any other id (for example -1 after the group is
				// cleared) falls back to 0.
				int index;
				if (checkedId == R.id.state_normal) {
					index = 0;
				} else if (checkedId == R.id.state_redass) {
					index = 1;
				} else {
					index = 0;
				}
				mCurrentData.modifyState(index);
			}
		});

		mEditText = view.findViewById(R.id.detail);
		mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Also fires when flush calls setText, but modifyDetail ignores it while the model
				// is locked.
				mCurrentData.modifyDetail(s.toString());
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		mEditText.setOnClickListener(new TextUtility.DoubleClickListener(mEditText, mBabyId));
		TextUtility.applyTextSizeSetting(mEditText);

		mDoubleTapTip = view.findViewById(R.id.doubleTapTip);
		cb_washhip = view.findViewById(R.id.cb_washhip);

		mButtonAdd = view.findViewById(R.id.btnAdd);
		mButtonAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The application variant decides which predefined detail phrases the selection
				// screen offers.
				int detailItems = BaseApplication.sharedApplication().isApplicationGuardianCare()
						? R.array.menu_diaper_detail_guardian
						: R.array.menu_diaper_detail_toddler;
				pushZFragment(DetailSelectionFragment.newInstance(
						R.string.event_shit_detail, detailItems, R.string.save, DiaperFragment.this));
			}
		});

		ll_detail = view.findViewById(R.id.ll_detail);
		ll_detail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In read-only mode the detail panel opens only when a detail was recorded, so the
				// user can view it but never create one.
				if (mEventEditable || cb_detail.isChecked()) {
					pushZFragment(DiaperDetailFragment.newInstance(mEventEditable,
							mCurrentData.otherDetail,
							mCurrentData.urineColor, mCurrentData.colorElse,
							DiaperFragment.this));
				}
			}
		});
		cb_detail = ll_detail.findViewById(R.id.cb_detail);
		tv_detail = ll_detail.findViewById(R.id.tv_detail);

		// update UI
		resetUI();

		// Runs after resetUI has applied the visibility rules, so in read-only mode the double-tap
		// tip takes whatever visibility the note field was given.
		if (!mEventEditable) {
			enableRightTextButton(false);
			mNumberTimePicker.setEnabled(false);
			mSwitchCheck.setEnabled(false);
			mSegmentState.setEnabled(false);
			applyEditTextReadOnly(mEditText, mBabyId);
			mDoubleTapTip.setVisibility(mEditText.getVisibility());
			mButtonAdd.setEnabled(false);
			cb_detail.setEnabled(false);
		} else {
			mDoubleTapTip.setVisibility(View.GONE);
		}
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		// The listener is attached only after the checkbox takes the model value, so restoring the
		// state does not open the detail screen.
		cb_detail.setChecked(mCurrentData.otherDetailCheck);
		cb_detail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecking clears the stored detail values and otherDetailSetted. Checking opens
				// the detail screen only when no detail has been set yet and the event is
				// editable.
				if (!isChecked) {
					mCurrentData.modifyOtherDetail(isChecked);
					mCurrentData.otherDetailSetted = false;
				} else {
					if (!mCurrentData.otherDetailSetted && mEventEditable) {
						pushZFragment(DiaperDetailFragment.newInstance(
								mEventEditable,
								mCurrentData.otherDetail,
								mCurrentData.urineColor,
								mCurrentData.colorElse,
								DiaperFragment.this));
					}
				}
			}
		});

	}

	/**
	 * Holding the lock while flushing matters because setting widget values fires their listeners.
	 * Without it, modifySwitchCheck or modifyState would run updateRelationShip halfway through
	 * the flush.
	 */
	private void resetUI() {
		if (mCurrentData == null) {
			mCurrentData = new UIData();
			mCurrentData.lock();
			mCurrentData.parse(mEventInfo);
			mCurrentData.flush();
			mCurrentData.updateRelationShip();
			mCurrentData.unlock();
		} else {
			mCurrentData.lock();
			mCurrentData.flush();
			mCurrentData.updateRelationShip();
			mCurrentData.unlock();
		}
	}

	/* ********** EventBaseFragment ********** */

	@Override
	public EventInformation getEventInformation() {
		// The base class fills the common fields, then the model overwrites _time and _event.
		EventInformation info = super.getEventInformation();
		mCurrentData.writeTo(info);
		return info;
	}

	@Override
	public void onEventModifyed(int kind, EventInformation info) {
		super.onEventModifyed(kind, info);
		// Only an unsaved event (_eventId <= 0) gets the extra clean-hip event, and only when the
		// wash-hip box is both shown and ticked. updateRelationShip shows that box only for new
		// events in state 1.
		if (info._eventId <= 0 && cb_washhip.isShown() && cb_washhip.isChecked()) {
			info = getOtherEvent(info);
			BabyEvent.sInstance.addEvent(mBabyId, info);
		}
	}

	@Override
	public void onClickSave() {
		super.onClickSave();
		// With no selected babies nothing extra is sent. Otherwise the clean-hip event built from
		// the current form goes out alongside the diaper event.
		if (mBabies == null || mBabies.length <= 0)
			return;

		if (cb_washhip.isShown() && cb_washhip.isChecked()) {
			EventInformation info = getOtherEvent(getEventInformation());
			sendBabiesEvent(info);
		}
	}

	/**
	 * Builds a standalone clean-hip event. The diaper event's time is cloned so that later edits
	 * to that calendar do not move this one. An id of 0 plus the Local state mark it as not yet
	 * stored, and its JSON holds only the type and showtime 1.
	 */
	private EventInformation getOtherEvent(EventInformation info) {
		EventInformation otherInfo = new EventInformation();
		otherInfo._eventId = 0;
		otherInfo._type = ItofooProtocol.BabyEvent.CLEANHIP.getEvent();
		otherInfo._time = (GregorianCalendar) info._time.clone();
		otherInfo._modifyTime = null;
		otherInfo._createTime = null;
		otherInfo._state = EventInformation.EventState.Local;
		otherInfo._userId = info._userId;
		otherInfo._communityId = info._communityId;
		otherInfo._shared = false;
		JSONObject eventJson = new JSONObject();
		try {
			eventJson.put("type", otherInfo._type);
			eventJson.put("showtime", 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		otherInfo._event = eventJson;
		return otherInfo;
	}

	/* ********** IDetailSelectionCallback ********** */
	private CheckBox cb_detail;
	private TextView tv_detail;
	private LinearLayout ll_detail;


	@Override
	public void onDetailSelected(final ArrayList<String> details) {
		// An empty selection leaves the note unchanged.
		if (details.isEmpty()) {
			return;
		}

		// Deferred until resume because the selection arrives while the selection fragment is
		// still on top.
		runOnResume(new BaseFragment.DoItOnResume() {

			@Override
			public void doIt() {
				// Prepends the existing note and joins everything with spaces. For example, a note
				// "loose" plus the selection ["A", "B"] becomes "loose A B". The caller's list is
				// modified in place.
				String customDetail = mEditText.getText().toString().trim();
				if (!customDetail.isEmpty()) {
					details.add(0, customDetail);
				}
				String merged = String.join(" ", details);
				mEditText.setText(merged);
			}
		});
	}

	@Override
	public void onDiaperDetailChanged(final int index, final int urineColor, final String colorElse) {
		runOnResume(new BaseFragment.DoItOnResume() {
			@Override
			public void doIt() {
				// otherDetailSetted is set before updateOtherDetailCheck. As a result, the
				// cb_detail.setChecked(true) it triggers finds the flag set and does not reopen
				// the detail screen.
				mCurrentData.otherDetailSetted = true;
				mCurrentData.otherDetailCheck = true;
				mCurrentData.otherDetail = index;
				mCurrentData.urineColor = urineColor;
				mCurrentData.colorElse = colorElse;
				mCurrentData.lock();
				mCurrentData.updateOtherDetailCheck();
				mCurrentData.unlock();
			}

		});
	}

	/* ********** UIData ********** */

	private class UIData {
		GregorianCalendar dateTime;
		boolean isChecked;
		int state;
		String detail;

		boolean otherDetailCheck;
		int otherDetail;
		int urineColor;
		String colorElse;
		boolean otherDetailSetted;

		/**
		 * True between lock and unlock. Every modify method then returns early, so widget
		 * callbacks fired during a flush leave the model untouched.
		 */
		boolean mReseting;

		UIData() {
			// Defaults for a new event: the time comes from the event date, the switch is on, and
			// the state is 0 with no detail.
			dateTime = generateCalendarByEventDate(mEventDate);
			isChecked = true;
			state = 0;
			detail = null;
			otherDetailSetted = false;
			otherDetailCheck = false;
			otherDetail = 0;
			urineColor = 0;
			colorElse = null;
		}

		void parse(EventInformation info) {
			if (info == null)
				return;

			mOriginalData = new EventData(info);
			parse(info._time, mOriginalData);
		}

		void parse(GregorianCalendar dt, EventData cloudData) {
			dateTime = (GregorianCalendar) dt.clone();
			// onlycheck 1 turns the switch off; any other value, such as 0, turns it on.
			isChecked = cloudData.onlycheck != 1;
			state = cloudData.index;
			detail = cloudData.descript;
			otherDetailCheck = cloudData.otherDetailCheck;
			otherDetail = cloudData.otherDetail;
			urineColor = cloudData.urineColor;
			colorElse = cloudData.colorElse;
		}

		void flush() {
			mNumberTimePicker.setCalendar(dateTime);
			mSwitchCheck.setChecked(isChecked);
			segmentSelectItem(mSegmentState, state);
			mEditText.setText(detail);
			updateOtherDetailCheck();
		}

		void clearOtherDetailSetting() {
			otherDetail = 0;
			urineColor = 0;
			colorElse = null;
			updateOtherDetailCheck();
		}

		/**
		 * Checking or unchecking cb_detail here also fires its listener. With the box unchecked
		 * during a locked flush, modifyOtherDetail does nothing, but otherDetailSetted is still
		 * reset.
		 */
		void updateOtherDetailCheck() {
			if (otherDetailCheck) {
				cb_detail.setChecked(true);
				tv_detail.setText(getOtherDetailText());
			} else {
				cb_detail.setChecked(false);
				tv_detail.setText(null);
			}
		}

		String getOtherDetailText() {
			Context context = requireContext();
			String displayDetail = DiaperDetailFragment.formatDetailString(context, otherDetail);
			return displayDetail;
		}

		/**
		 * With the switch off, every dependent view is hidden. With it on, state 0 hides the note,
		 * wash-hip box and add button. State 1 shows the note, shows the wash-hip box only for an
		 * event without a positive id, and shows the add button only when editable. INVISIBLE
		 * keeps each view's layout space.
		 */
		void updateRelationShip() {
			if (!isChecked) {
				mTVRecordChange.setVisibility(View.INVISIBLE);
				mSegmentState.setVisibility(View.INVISIBLE);
				mEditText.setVisibility(View.INVISIBLE);
				cb_washhip.setVisibility(View.INVISIBLE);
				mButtonAdd.setVisibility(View.INVISIBLE);
				ll_detail.setVisibility(View.INVISIBLE);
			} else {
				mTVRecordChange.setVisibility(View.VISIBLE);
				mSegmentState.setVisibility(View.VISIBLE);
				ll_detail.setVisibility(View.VISIBLE);
				if (state == 0) {
					mEditText.setVisibility(View.INVISIBLE);
					cb_washhip.setVisibility(View.INVISIBLE);
					mButtonAdd.setVisibility(View.INVISIBLE);
				} else {
					mEditText.setVisibility(View.VISIBLE);
					if (mEventInfo != null && mEventInfo._eventId > 0) {
						cb_washhip.setVisibility(View.INVISIBLE);
					} else {
						cb_washhip.setVisibility(View.VISIBLE);
					}
					mButtonAdd.setVisibility(
							mEventEditable ? View.VISIBLE : View.INVISIBLE);
				}
			}
		}

		/**
		 * A switched-off event stores just onlycheck 1. Otherwise it stores the segment text, the
		 * index and, for state 1 only, a non-empty note. The urine detail fields are written only
		 * when otherDetailCheck is true.
		 */
		void writeTo(EventInformation info) {
			NumberTimePicker.setCalendarWithDate(info._time, dateTime);
			JSONObject eventJson = new JSONObject();
			try {
				eventJson.put("type", mEventType.getEvent());
				eventJson.put("event_version", EventVersion.EV_DIAPER);

				if (!isChecked) {
					eventJson.put("onlycheck", 1);
				} else {
					eventJson.put("onlycheck", 0);
					eventJson.put("detail", getSegmentSelectedItemText(mSegmentState));
					eventJson.put("index", state);
					if (state == 1) {
						if (detail != null && !detail.isEmpty())
							eventJson.put("descript", detail);
					}
					if (otherDetailCheck) {
						eventJson.put("otherdetailcheck", 1);
						eventJson.put("otherdetail", otherDetail);
						eventJson.put("urinecolor", urineColor);
						eventJson.put("colorelse", colorElse);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			info._event = eventJson;
		}

		/* ********** Modify ********** */

		void modifyDateTime(GregorianCalendar c) {
			if (mReseting)
				return;

			// Keeps the calendar object the picker passed in, not a copy.
			mCurrentData.dateTime = c;
		}

		void modifySwitchCheck(boolean isChecked) {
			if (mReseting)
				return;

			mCurrentData.isChecked = isChecked;
			updateRelationShip();
		}

		void modifyState(int index) {
			if (mReseting)
				return;

			mCurrentData.state = index;
			updateRelationShip();
		}

		void modifyDetail(String detail) {
			if (mReseting)
				return;

			mCurrentData.detail = detail;
		}

		/**
		 * Unticking wipes otherDetail, urineColor and colorElse, so they are not written on save.
		 */
		void modifyOtherDetail(boolean isChecked) {
			if (mReseting)
				return;

			mCurrentData.otherDetailCheck = isChecked;
			mCurrentData.clearOtherDetailSetting();
		}

		void lock() {
			mReseting = true;
		}

		void unlock() {
			mReseting = false;
		}
	}

	/**
	 * Plain values parsed from a stored event's JSON. The no-argument defaults apply only to
	 * fields that parse leaves unread.
	 */
	public static class EventData {
		int onlycheck;
		String detail;
		int index;
		String descript;
		boolean otherDetailCheck;
		int otherDetail;
		int urineColor;
		String colorElse;

		EventData() {
			onlycheck = 1;
			detail = null;
			index = 0;
			descript = null;
			otherDetailCheck = false;
			otherDetail = 0;
			urineColor = 0;
			colorElse = null;
		}

		EventData(EventInformation info) {
			this();
			parse(info);
		}

		private void parse(EventInformation info) {
			JSONObject eventJson = info._event;
			// A missing onlycheck key parses as 0, so older or partial JSON is treated as switched
			// on.
			onlycheck = Network.parseIntValue(eventJson, "onlycheck", 0);
			// Note fields are read only for a switched-on event. The urine detail fields below are
			// read either way, gated by otherdetailcheck.
			if (onlycheck != 1) {
				detail = Network.parseStringValue(eventJson, "detail", null);
				index = Network.parseIntValue(eventJson, "index", 0);
				descript = Network.parseStringValue(eventJson, "descript", null);
			}
			otherDetailCheck = Network.parseBooleanExValue(eventJson, "otherdetailcheck", false);
			if (otherDetailCheck) {
				otherDetail = Network.parseIntValue(eventJson, "otherdetail", 0);
				urineColor = Network.parseIntValue(eventJson, "urinecolor", 0);
				colorElse = Network.parseStringValue(eventJson, "colorelse", null);
			}
		}
	}
}
