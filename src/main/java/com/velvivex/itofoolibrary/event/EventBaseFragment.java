/*
 * Builds the event editor screen from its arguments: the static factories put the child id, the
 * batch children, the type, the event and the date into a Bundle, createEventUI picks the editor
 * class, and onCreate reads them back into the m-fields that every later step uses. onCreate must
 * run before onViewCreated and onClickSave, because batch mode, the event date and mEventEditable
 * are fixed there. Saving goes through getEventInformation, then one of three paths (batch, new,
 * edit). Each path ends by telling the target fragment and the optional result callback, then
 * closes the screen. Static helpers for calendars, radio-button segments and text fields, and
 * inner helpers for options and once-a-day events, serve the editor subclasses.
 */
package com.velvivex.itofoolibrary.event;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.BaseKeyListener;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.velvivex.itofoo.event.Event;
import com.velvivex.itofoo.event.EventOperation;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.EventList;
import com.velvivex.itofoolibrary.data.Options;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.storage.CoreDataOption;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates, edits and shows one child event, for one child (mBabyId) or, as a batch, for several
 * (mBabies). The editor class of each type comes from the application's EventUIEditor.
 */
public class EventBaseFragment extends ZFragment {
	/**
	 * Argument keys shared by the factories that write the Bundle and onCreate that reads it, so
	 * each key must stay the same on both sides.
	 */
	public static final String ARG_KEY_BABY_ID = "babyid";
	public static final String ARG_KEY_EVENT_TYPE = "eventtype";
	public static final String ARG_KEY_EVENT_INFO = "eventinfo";
	public static final String ARG_KEY_EVENT_DATE = "date";
	public static final String ARG_KEY_BABIES = "babies";
	public static final String ARG_KEY_BABIES_TITLE = "babies_title";
	public static final String ARG_KEY_BABY_OBJ = "baby_obj";
	public static final String ARG_KEY_SEARCH_RESULT = "search_result";
	public static final String ARG_KEY_KEY_ENTRY = "key_entry";
	public static final String ARG_KEY_UNABLE_EDIT = "unable_edit";
	/**
	 * Read and written only by checkSetBatchEvent, which keeps the batch key inside the arguments
	 * so it stays with the fragment's Bundle.
	 */
	private static final String ARG_KEY_BATCH_KEY = "batch_key";

	/**
	 * Tags of the dialog fragments; a show and its later hide must use the same tag to reach the
	 * same dialog.
	 */
	private static final String TAG_SUBMIT_PROGRESS = "TAG_SUBMIT_PROGRESS";
	private static final String TAG_SUBMIT_FAIL = "TAG_SUBMIT_FAIL";
	private static final String TAG_QUERY_PROGRESS = "TAG_QUERY_PROGRESS";
	private static final String TAG_QUERY_OPTIONS = "TAG_QUERY_OPTIONS";

	/**
	 * Set in onCreate from the arguments; subclasses read these fields rather than the Bundle.
	 */
	protected ItofooProtocol.BabyEvent mEventType;
	protected int mBabyId;
	/**
	 * Non-null only for a batch; mBatchEvent is derived from it, so a null array means the single
	 * child in mBabyId.
	 */
	protected int[] mBabies;
	protected String mBabiesTitle;
	protected JSONObject mBabyObj;
	protected EventInformation mEventInfo;
	/**
	 * The day a new event is recorded on; onCreate always leaves it non-null.
	 */
	protected GregorianCalendar mEventDate;
	/**
	 * Decided once in setEventEditable (or forced false by setUnableEdit); it gates the save
	 * button, onClickSave and the time picker in showEventTime.
	 */
	protected boolean mEventEditable;
	protected boolean mBatchEvent;
	protected boolean mSearchResult;
	protected boolean mKeyEntry;

	/**
	 * Optional; set by setFragmentResult and used only by sendFragmentResult after a successful
	 * save.
	 */
	private BaseFragment.Callback mResultCallback;
	private int mResultRequestCode;

	/**
	 * One child's event; info is null for a new one, date is the day a new event is recorded on
	 * (today when null). The target hears of the saved event (BabyEvent.EventModifyedContextDelegate).
	 */
	public static EventBaseFragment newInstance(int babyId, ItofooProtocol.BabyEvent eventType,
			EventInformation info, GregorianCalendar date, Fragment target) {
		// A null date stores nothing, so onCreate falls back to the event's own date or to today.
		Bundle args = new Bundle();
		args.putInt(ARG_KEY_BABY_ID, babyId);
		args.putInt(ARG_KEY_EVENT_TYPE, eventType.getEvent());
		args.putParcelable(ARG_KEY_EVENT_INFO, info);
		if (date != null) {
			args.putSerializable(ARG_KEY_EVENT_DATE, date);
		}
		// The editor class may depend on both the type and info, so it is chosen before the
		// arguments are attached.
		EventBaseFragment fragment = createEventUI(eventType, info);
		fragment.setArguments(args);
		// Request code 0; the target is reached only through getTargetFragment in onEventModifyed
		// and onEventSuccess.
		fragment.setTargetFragment(target, 0);
		return fragment;
	}

	/**
	 * A new event for every child in babies (a batch); title names the group in the title bar.
	 */
	public static EventBaseFragment newInstance(String title, int[] babies, ItofooProtocol.BabyEvent eventType) {
		// No baby id is stored, so mBabyId reads as 0 in onCreate, and no target is set, so
		// onEventModifyed and onEventSuccess reach nobody for a batch.
		Bundle args = new Bundle();
		args.putString(ARG_KEY_BABIES_TITLE, title);
		args.putIntArray(ARG_KEY_BABIES, babies);
		args.putInt(ARG_KEY_EVENT_TYPE, eventType.getEvent());
		// A batch is always a new event, so no info is passed to pick the editor.
		EventBaseFragment fragment = createEventUI(eventType, null);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Opened by a chooser that takes the edited event back instead of having it saved (the target
	 * fragment reads it); for one child (babyId) or a batch (babies).
	 */
	public static EventBaseFragment newInstanceForResult(int babyId, String title, int[] babies,
			ItofooProtocol.BabyEvent eventType, EventInformation info, Fragment target) {
		// Both babyId and babies are stored; onCreate enters batch mode whenever babies is
		// non-null, so the caller passes null babies for one child.
		Bundle args = new Bundle();
		args.putInt(ARG_KEY_BABY_ID, babyId);
		args.putString(ARG_KEY_BABIES_TITLE, title);
		args.putIntArray(ARG_KEY_BABIES, babies);
		args.putInt(ARG_KEY_EVENT_TYPE, eventType.getEvent());
		args.putParcelable(ARG_KEY_EVENT_INFO, info);
		// An existing event's own date becomes the editor's date; for a new event onCreate falls
		// back to today.
		if (info != null) {
			args.putSerializable(ARG_KEY_EVENT_DATE, info.getEventDate());
		}
		EventBaseFragment fragment = createEventUI(eventType, info);
		fragment.setArguments(args);
		fragment.setTargetFragment(target, 0);
		return fragment;
	}

	/**
	 * Arguments for an editor started in its own activity; babyObj is the child as the server sent
	 * it, for a child that is not in the local list.
	 */
	public static Bundle createArguments(int babyId, JSONObject babyObj, EventInformation info) {
		// Without info no type is stored, and onCreate then passes -1 to
		// ItofooProtocol.BabyEvent.valueOf.
		Bundle args = new Bundle();
		args.putInt(ARG_KEY_BABY_ID, babyId);
		if (babyObj != null) {
			// A Bundle has no entry for a JSONObject, so the child is kept as text and onCreate
			// parses it back with Network.parseJSONObject.
			args.putString(ARG_KEY_BABY_OBJ, babyObj.toString());
		}
		if (info != null) {
			args.putInt(ARG_KEY_EVENT_TYPE, info._type);
			args.putParcelable(ARG_KEY_EVENT_INFO, info);
			args.putSerializable(ARG_KEY_EVENT_DATE, info.getEventDate());
		}
		return args;
	}

	/** As createArguments, for an event found by a search. */
	public static Bundle createArgumentsForSearch(int babyId, JSONObject babyObj, EventInformation info) {
		Bundle args = createArguments(babyId, babyObj, info);
		args.putBoolean(ARG_KEY_SEARCH_RESULT, true);
		return args;
	}

	/** As createArguments, for one child's copy of a batch event (read through its key). */
	public static Bundle createArgumentsForKeyEntry(int babyId, JSONObject babyObj, EventInformation info) {
		// Only adds the flag; onCreate turns it into mKeyEntry, which onClickSave passes to
		// submitEditEvent when saving an edit.
		Bundle args = createArguments(babyId, babyObj, info);
		args.putBoolean(ARG_KEY_KEY_ENTRY, true);
		return args;
	}

	/**
	 * The editor registered for the type. Classes are created by reflection; the plain base
	 * fragment is returned only when reflection fails.
	 */
	public static EventBaseFragment createEventUI(ItofooProtocol.BabyEvent eventType, EventInformation info) {
		// With no creator registered, cls stays null and the plain base fragment is returned.
		EventUIEditor editor = BaseApplication.sharedApplication().getEventUICreator();
		Class cls = editor == null ? null : editor.getEventClass(eventType, info);
		if (cls != null) {
			try {
				// newInstance needs a public no-argument constructor; when it fails, the exception
				// is printed and the code falls through to the base fragment.
				return (EventBaseFragment) cls.newInstance();
			} catch (java.lang.InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return new EventBaseFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A Bundle from one of the factories or createArguments is a precondition; every read
		// below dereferences it.
		Bundle args = getArguments();
		// A missing key gives 0, as in a batch.
		mBabyId = args.getInt(ARG_KEY_BABY_ID);
		mBabies = args.getIntArray(ARG_KEY_BABIES);
		mBabiesTitle = args.getString(ARG_KEY_BABIES_TITLE);
		mBatchEvent = mBabies != null;
		// -1 when no type was stored.
		mEventType = ItofooProtocol.BabyEvent.valueOf(args.getInt(ARG_KEY_EVENT_TYPE, -1));
		mEventInfo = args.getParcelable(ARG_KEY_EVENT_INFO);
		mEventDate = (GregorianCalendar) args.getSerializable(ARG_KEY_EVENT_DATE);
		if (mEventDate == null) {
			// Fallback order: the argument date, then the event's own date, then
			// BabyEvent.getIntDate of now.
			mEventDate = mEventInfo != null ? mEventInfo.getEventDate() : BabyEvent.getIntDate(new GregorianCalendar(), true);
		}
		mSearchResult = args.getBoolean(ARG_KEY_SEARCH_RESULT);
		mKeyEntry = args.getBoolean(ARG_KEY_KEY_ENTRY);
		String babyObj = args.getString(ARG_KEY_BABY_OBJ);
		// Used only by getBabyNameNotNull, for a child that is not found in the local BabyList.
		mBabyObj = babyObj == null ? null : Network.parseJSONObject(babyObj);
		// Runs last because it reads mEventInfo and the arguments set above.
		setEventEditable();
	}

	/**
	 * A new event is editable; an existing one as EventOperation allows (its recorder, a unit
	 * manager, a draft; not past 72 hours). setUnableEdit makes any event read-only.
	 */
	protected void setEventEditable() {
		// The read-only flag wins over everything else, because setUnableEdit may have stored it
		// in the arguments before onCreate ran.
		if (getArguments() != null && getArguments().getBoolean(ARG_KEY_UNABLE_EDIT)) {
			mEventEditable = false;
		} else if (mEventInfo == null || mEventInfo._eventId == 0) {
			mEventEditable = true;
		} else {
			mEventEditable = EventOperation.canEditable(mEventInfo);
		}
	}

	/** Opens the event read-only, whoever recorded it. Call before the fragment is shown. */
	public void setUnableEdit() {
		// Creates the Bundle when none is set, so the flag still reaches setEventEditable in a
		// later onCreate; setting mEventEditable directly also covers a call after onCreate.
		Bundle args = getArguments();
		if (args == null) {
			args = new Bundle();
			setArguments(args);
		}
		args.putBoolean(ARG_KEY_UNABLE_EDIT, true);
		mEventEditable = false;
	}

	/**
	 * The event is written back into the arguments, so a fragment rebuilt from them starts from the
	 * loaded or saved event.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// For a new event mEventInfo stays null, because getEventInformation builds a fresh object
		// on each call, so nothing is written back.
		if (mEventInfo != null && getArguments() != null) {
			getArguments().putParcelable(ARG_KEY_EVENT_INFO, mEventInfo);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		super.setBackButton();
		super.setRightTextButton(R.string.save, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickSave();
			}
		});
		// Disabled for a read-only event; onClickSave checks mEventEditable again in case it is
		// called directly.
		super.enableRightTextButton(mEventEditable);

		// The type's title; a batch shows "group - type".
		final int titleRes = Event.getEventObjectByTypeNonNull(mEventType).getPrimaryTitle();
		// A type without a title gives 0: it shows as empty text inside a batch title and leaves
		// the default title otherwise.
		String title = titleRes != 0 ? getString(titleRes) : "";
		if (mBatchEvent && !TextUtils.isEmpty(mBabiesTitle)) {
			// The group title and the type title are the two format arguments of
			// R.string.batch_event_title, e.g. "Class A" and "Meal".
			super.setCustomTitle(getString(R.string.batch_event_title, mBabiesTitle, title));
		} else if (titleRes != 0) {
			super.setCustomTitle(titleRes);
		}
	}

	/**
	 * The event to save. An existing event is changed in place; a new one is made of the type, at
	 * the current time of mEventDate's day. Subclasses fill _time and _event.
	 */
	public EventInformation getEventInformation() {
		if (mEventInfo != null) {
			return mEventInfo;
		}
		// Built fresh on every call while mEventInfo is null, so changes made to one returned
		// object are not seen by the next call.
		EventInformation info = new EventInformation();
		info._type = mEventType.getEvent();
		// The current hour and minute on mEventDate's day, with seconds zero.
		info._time = generateCalendarByEventDate(mEventDate);
		info._event = new JSONObject();
		return info;
	}

	/** A TextWatcher that only hears the text after each change. */
	public abstract static class AfterTextWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}

	/**
	 * Shows on picker the event's time, or the current time of mEventDate's day for a new event,
	 * hands what is picked to listener and keeps a read-only event's time; returns the time shown.
	 */
	protected GregorianCalendar showEventTime(NumberTimePicker picker, NumberTimePicker.OnValueChangeListener listener) {
		// The clone keeps the picker from sharing mEventInfo._time, so the listener must write a
		// picked time back itself.
		GregorianCalendar time = (mEventInfo != null) ? (GregorianCalendar) mEventInfo._time.clone()
				: generateCalendarByEventDate(mEventDate);
		picker.setCalendar(time);
		picker.setOnValueChangeListener(listener);
		if (!mEventEditable) {
			// Only disables; for an editable event the picker's enabled state is left as it was.
			picker.setEnabled(false);
		}
		return time;
	}

	/**
	 * Saves the event: a batch is added for every child; a new event for one child is stored and
	 * sent (it stays in the list as unsent if the network fails); an edit waits for the server.
	 * With a result callback (setFragmentResult) the caller is told and the screen closes.
	 */
	public void onClickSave() {
		// Returns silently when the event is read-only, the user is logged out, or no event is
		// produced; a subclass can return null from getEventInformation to stop a save.
		if (!mEventEditable) {
			return;
		}
		if (!Network.getInstance().isLoginOK()) {
			return;
		}
		final EventInformation info = getEventInformation();
		if (info == null) {
			return;
		}
		if (mBatchEvent) {
			// Batch: each child gets its own copy through sendBabiesEvent, and the screen closes
			// without waiting for the network.
			sendBabiesEvent(info);
			onEventSuccess();
			sendFragmentResult();
			popSelfFragment();
		} else if (mEventInfo == null || mEventInfo._eventId == 0) {
			// New single event: addEvent stores it, the target hears of info at once, and the
			// screen closes.
			BabyEvent.sInstance.addEvent(mBabyId, info);
			onEventModifyed(mBabyId, info);
			onEventSuccess();
			sendFragmentResult();
			popSelfFragment();
		} else {
			// Edit: a progress dialog stays up until the server answers, because the change is
			// reported to the target only after error 0.
			ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), TAG_SUBMIT_PROGRESS, false);
			BabyEvent.sInstance.submitEditEvent(mBabyId, info, mKeyEntry, new Network.OnOpResult() {
				@Override
				public void onOpResult(long requestId, String command, JSONObject result, final int error) {
					// The answer is handed to runOnResume, and the dialogs and popSelfFragment run
					// from its doIt.
					runOnResume(new BaseFragment.DoItOnResume() {
						@Override
						public void doIt() {
							ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), TAG_SUBMIT_PROGRESS);
							// Any non-zero error keeps the screen open with the message from
							// showSaveError, so the user can save again.
							if (error == 0) {
								onEventModifyed(mBabyId, info);
								onEventSuccess();
								sendFragmentResult();
								popSelfFragment();
							} else {
								showSaveError(error);
							}
						}
					});
				}
			});
		}
	}

	/** The server's refusal as a message: busy, modified by someone else, text too long, ... */
	protected void showSaveError(int error) {
		// The general message is used for any code not listed; each listed code,
		// Network.RC_AUTHENTICATION included, picks its own string.
		int failMsg = R.string.event_send_fail_tips;
		switch (error) {
			case -6:
				failMsg = R.string.send_failure_system_busy;
				break;
			case 1071:
				failMsg = R.string.event_modify_1071;
				break;
			case Network.RC_AUTHENTICATION:
				failMsg = R.string.event_modify_1075;
				break;
			case 1076:
				failMsg = R.string.event_modify_1076;
				break;
			case 1079:
				failMsg = R.string.event_text_length_outrange;
				break;
		}
		ZDialogFragment.ZAlertViewFragment.newInstance(failMsg).show(getFragmentManager(), TAG_SUBMIT_FAIL);
	}

	/**
	 * The same event for every child of the batch; each child gets its own copy, stored and sent.
	 */
	public void sendBabiesEvent(EventInformation info) {
		// A missing or empty list adds nothing.
		if (mBabies == null || mBabies.length == 0) {
			return;
		}
		final EventInformation[] infos = new EventInformation[mBabies.length];
		for (int i = 0; i < mBabies.length; i++) {
			// One separate clone per child, in the same order as mBabies, so addMultiEvent does
			// not get one object shared by all children.
			infos[i] = (EventInformation) info.clone();
		}
		BabyEvent.sInstance.addMultiEvent(mBabies, infos);
	}

	/**
	 * A batch event carries a "key" shared by every child's copy, by which they are read back
	 * together (receipts, payments). The key is made once per screen.
	 */
	public void checkSetBatchEvent(JSONObject event) {
		// Only a batch gets a key; the event of a single child is left unchanged.
		if (mBabies == null) {
			return;
		}
		// Reusing the stored key means that a repeated call on this screen puts the same key on
		// every copy.
		String key = getArguments().getString(ARG_KEY_BATCH_KEY);
		if (key == null) {
			// A random UUID string, different for every screen that creates one.
			key = UUID.randomUUID().toString();
			getArguments().putString(ARG_KEY_BATCH_KEY, key);
		}
		try {
			event.put("key", key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** The target (the list the editor was opened from) hears of the saved event. */
	public void onEventModifyed(int babyId, EventInformation info) {
		final Fragment target = getTargetFragment();
		// Only a target that implements BabyEvent.EventModifyedContextDelegate is told; any other
		// target, or none, is ignored.
		if (target instanceof BabyEvent.EventModifyedContextDelegate) {
			((BabyEvent.EventModifyedContextDelegate) target).onEventModifyed(babyId, info);
		}
	}

	/** The target refreshes the next time it is shown. */
	public void onEventSuccess() {
		// Called after onEventModifyed when one child's event is saved, and alone for a batch.
		final Fragment target = getTargetFragment();
		if (target instanceof BabyEvent.EventModifyedContextDelegate) {
			((BabyEvent.EventModifyedContextDelegate) target).onEventSuccess();
		}
	}

	/** The callback hears requestCode with RESULT_OK once the event was saved. */
	public void setFragmentResult(BaseFragment.Callback callback, int requestCode) {
		// Must be set before the save; a second call replaces the first callback.
		mResultCallback = callback;
		mResultRequestCode = requestCode;
	}

	private void sendFragmentResult() {
		if (mResultCallback != null) {
			// An empty Intent: the receiver learns only that the save succeeded, not which event
			// was saved.
			mResultCallback.onFragmentResult(mResultRequestCode, android.app.Activity.RESULT_OK, new Intent());
		}
	}

	/** The child's name from the local list, else from the child object passed in, else "". */
	public String getBabyNameNotNull() {
		// A missing BabyList is treated the same as a child that is not found.
		BabyInformation baby = BabyList.getInstance() == null ? null : BabyList.getInstance().getBabyById(mBabyId);
		if (baby != null && baby._name != null) {
			return baby._name;
		}
		if (mBabyObj != null) {
			// The "" default keeps the result non-null when the child object has no name.
			return Network.parseStringValue(mBabyObj, "name", "");
		}
		return "";
	}

	/* ********** calendars ********** */

	/**
	 * The current time of day on eventDate's day (now when eventDate is null), to the minute.
	 */
	public static GregorianCalendar generateCalendarByEventDate(GregorianCalendar eventDate) {
		// Example: at 14:37:52 now, with an eventDate three days back, the result is 14:37:00.000
		// three days back.
		GregorianCalendar now = new GregorianCalendar();
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);
		if (eventDate != null) {
			// Only the year, month and day are copied, so eventDate's own time of day is ignored.
			now.set(eventDate.get(Calendar.YEAR), eventDate.get(Calendar.MONTH), eventDate.get(Calendar.DAY_OF_MONTH));
		}
		return now;
	}

	/** Sets the hour and minute of calendar; its day stays. */
	public static void setCalendarWithTime(GregorianCalendar calendar, int hourOfDay, int minute) {
		// Seconds and milliseconds keep their old values.
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minute);
	}

	/** Sets the time of day of calendar to time's; its day stays. A null time leaves it. */
	public static void setCalendarWithTime(GregorianCalendar calendar, GregorianCalendar time) {
		if (time == null) {
			return;
		}
		setCalendarWithTime(calendar, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
		// Unlike the int overload, this one also copies the seconds; milliseconds are kept.
		calendar.set(Calendar.SECOND, time.get(Calendar.SECOND));
	}

	/** A JSON array of numbers under key; missing or non-numeric entries are left out. */
	public static ArrayList<Double> parseDoubleArrayValue(JSONObject obj, String key) {
		ArrayList<Double> result = new ArrayList<Double>();
		JSONArray array = Network.parseJSONArrayValue(obj, key);
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				// optDouble gives NaN for an entry that is missing or not a number, which the
				// check below drops; e.g. [1, "x", 2.5] gives [1.0, 2.5].
				double value = array.optDouble(i);
				if (!Double.isNaN(value)) {
					result.add(value);
				}
			}
		}
		return result;
	}

	/* ********** segments (RadioGroups of RadioButtons) ********** */

	/** The position of the button with checkedId among the group's buttons, -1 if none. */
	public static int getSegmentCheckedIdIndex(RadioGroup group, int checkedId) {
		// index counts only RadioButtons, so other views in the group do not shift positions; e.g.
		// button, divider, button gives the second button index 1.
		int index = 0;
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof RadioButton) {
				if (child.getId() == checkedId) {
					return index;
				}
				index++;
			}
		}
		return -1;
	}

	/** The text of the checked button, null when none is checked. */
	public static String getSegmentSelectedItemText(RadioGroup group) {
		// With no button checked the id is -1 (View.NO_ID), findViewById finds nothing, and the
		// result is null.
		View checked = group.findViewById(group.getCheckedRadioButtonId());
		if (checked instanceof RadioButton) {
			return ((RadioButton) checked).getText().toString();
		}
		return null;
	}

	/** Checks the index-th button of the group; an index out of range clears the check. */
	public void segmentSelectItem(RadioGroup group, int index) {
		// Counts RadioButtons the same way as getSegmentCheckedIdIndex, so an index from one
		// selects the same button in the other.
		int n = 0;
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof RadioButton) {
				if (n == index) {
					group.check(child.getId());
					return;
				}
				n++;
			}
		}
		group.clearCheck();
	}

	/* ********** editable and read-only text ********** */

	/**
	 * The text can still be scrolled but not changed; the keyboard does not open.
	 */
	public static void applyEditTextReadOnly(EditText editText, int babyId) {
		// A null key listener stops typing, and with focus gone the keyboard has no field to open
		// for.
		editText.setKeyListener(null);
		editText.setCursorVisible(false);
		editText.setFocusable(false);
		editText.setFocusableInTouchMode(false);
	}

	/** Undoes applyEditTextReadOnly: the text takes keys from keyListener again. */
	public static void applyEditTextFromReadOnlyToEditable(EditText editText, BaseKeyListener keyListener) {
		// The caller supplies the listener, because applyEditTextReadOnly dropped the old one.
		editText.setKeyListener(keyListener);
		editText.setCursorVisible(true);
		editText.setFocusable(true);
		editText.setFocusableInTouchMode(true);
	}

	/**
	 * A long text inside a ScrollView: it scrolls by itself, and the outer view does not take its
	 * touches while it does.
	 */
	public static void applyTextViewInScrollViewStyle(EditText editText) {
		editText.setVerticalScrollBarEnabled(true);
		editText.setMovementMethod(ScrollingMovementMethod.getInstance());
		editText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, android.view.MotionEvent event) {
				// Only a text that can scroll holds the touch; the hold lasts through the gesture
				// and is released on up or cancel, so the outer ScrollView can intercept again.
				if (v.canScrollVertically(1) || v.canScrollVertically(-1)) {
					v.getParent().requestDisallowInterceptTouchEvent(
							event.getActionMasked() != android.view.MotionEvent.ACTION_UP
							&& event.getActionMasked() != android.view.MotionEvent.ACTION_CANCEL);
				}
				// false lets the EditText handle the touch as well, so its own scrolling still
				// runs.
				return false;
			}
		});
	}

	/**
	 * Shows str in the picker's text field, which the user cannot type into. Works on the first
	 * EditText child only.
	 */
	public static void applyNumberPickerEditTextStyle(NumberPicker numberPicker, String str) {
		for (int i = 0; i < numberPicker.getChildCount(); i++) {
			View view = numberPicker.getChildAt(i);
			if (view instanceof EditText) {
				EditText editText = (EditText) view;
				editText.setFocusable(false);
				// An empty filter list lets str through, whatever filters the picker had set on
				// the field.
				editText.setFilters(new InputFilter[0]);
				editText.setText(str);
				return;
			}
		}
	}

	/* ********** helpers of subclasses ********** */

	/**
	 * The options of the event type (kinds of drink, clothes, ...), kept by the data Options;
	 * onOptionChanged is called when a query brought new ones.
	 */
	public abstract class EventHasOptions {
		private final Options.OnOptionsChangedListener mListener = new Options.OnOptionsChangedListener() {
			@Override
			public void onOptionsChanged(ItofooProtocol.BabyEvent event) {
				// The listener hears the options of every type; this check keeps the answers to
				// other types' queries from reaching this editor.
				if (event == mEventType) {
					dismissQueryProgress();
					onOptionChanged(getOptions());
				}
			}
		};

		public abstract void onOptionChanged(ArrayList<CoreDataOption> options);

		/** Null until the options of the type were read. */
		public ArrayList<CoreDataOption> getOptions() {
			Options options = Options.getInstance();
			return options == null ? null : options.getEventTypeOptions(mEventType);
		}

		/**
		 * Pair with unregisterOptionEvent, so that answers stop reaching a closed screen.
		 */
		public void registerOptionEvent() {
			Options.addOnOptionsChangedListener(mListener);
		}

		public void unregisterOptionEvent() {
			Options.removeOnOptionsChangedListener(mListener);
		}

		/** Asks the server again; a progress shows while none are known yet. */
		public void queryOptions() {
			Options options = Options.getInstance();
			if (options == null) {
				return;
			}
			// The progress shows only while no options are known; a refresh of known options runs
			// without it, and the listener hides it when they arrive.
			if (getOptions() == null) {
				ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), TAG_QUERY_OPTIONS, true);
			}
			options.queryOptions(mEventType);
		}

		/** Asks the server only when the options are not known yet. */
		public void checkOptions2() {
			if (getOptions() == null) {
				queryOptions();
			}
		}

		public void dismissQueryProgress() {
			// getFragmentManager is null once the fragment is detached, so the hide is skipped
			// then.
			if (getFragmentManager() != null) {
				ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), TAG_QUERY_OPTIONS);
			}
		}
	}

	/**
	 * An editor of which a child has at most one event a day (arrival, leave): the day's event is
	 * looked up among the child's events, and asked from the server when it is not known.
	 */
	public abstract class EventSingleton {
		/**
		 * The list of the query in flight; it is replaced by each new query and cleared when its
		 * own answer arrives.
		 */
		private EventList mQueryList;

		/** The child's latest event of the type on mEventDate's day, null if there is none. */
		public EventInformation getSingletonEvent() {
			// A list covering one day is built, read and destroyed within this call.
			EventList list = BabyEvent.sInstance.createEventListWithQueryRange(mBabyId, mEventDate, mEventDate);
			EventInformation info = list.getEventOfDay(mEventDate, mEventType.getEvent());
			BabyEvent.destroyEventListWithQueryRange(list);
			return info;
		}

		/** mEventInfo becomes the day's event as known now. */
		public void updateSingleton() {
			mEventInfo = getSingletonEvent();
			// Called whether or not an event was found; a null mEventInfo means the day has none,
			// and the screen then works as for a new event.
			onEventUpdated();
		}

		/** Asks the server for the child's events of the day, then updates from them. */
		public void queryBabyEvent() {
			ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), TAG_QUERY_PROGRESS, true);
			// An earlier query's list is destroyed before the new one replaces it, so each editor
			// keeps at most one open list.
			BabyEvent.destroyEventListWithQueryRange(mQueryList);
			final EventList list = BabyEvent.sInstance.createEventListWithQueryRange(mBabyId, mEventDate, mEventDate);
			mQueryList = list;
			list.addDelegate(new QueryDayDelegate() {
				@Override
				public void onQueryRange(final int errorCode, ArrayList<EventInformation> events, int[] eventIds) {
					// The list is destroyed inside its own answer; mQueryList is cleared only if
					// no newer query has replaced it.
					BabyEvent.destroyEventListWithQueryRange(list);
					if (mQueryList == list) {
						mQueryList = null;
					}
					runOnResume(new BaseFragment.DoItOnResume() {
						@Override
						public void doIt() {
							if (errorCode == 0) {
								// On success the progress is left for onEventUpdated to hide; only
								// a failure hides it here.
								updateSingleton();
							} else {
								dismissQueryProgress();
							}
						}
					});
				}
			});
			// Starts the query; the answer comes back through onQueryRange above.
			list.getDataByDate(mEventDate);
		}

		public abstract void onEventUpdated();

		public void dismissQueryProgress() {
			if (getFragmentManager() != null) {
				ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), TAG_QUERY_PROGRESS);
			}
		}
	}

	/** Hears only the end of a day's query. */
	private abstract static class QueryDayDelegate implements EventList.EventListContextDelegate {
		/**
		 * The empty bodies let the anonymous class in queryBabyEvent override only onQueryRange.
		 */
		@Override
		public void onEventAdd(EventInformation info) {
		}

		@Override
		public void onEventEdit(EventInformation oldInfo, EventInformation newInfo) {
		}

		@Override
		public void onEventDelete(int errorCode, EventInformation info) {
		}

		@Override
		public void onEventModified(EventInformation info) {
		}

		@Override
		public void onEventNewed(int errorCode, EventInformation info) {
		}

		@Override
		public void onEventStateChange(int errorCode, EventInformation info) {
		}

		@Override
		public void onListChanged() {
		}

		@Override
		public void onQueryV2(int errorCode, int count, int updateCount, boolean history, boolean updateHistory, BabyEvent.RangeDate rangeDate) {
		}
	}
}
