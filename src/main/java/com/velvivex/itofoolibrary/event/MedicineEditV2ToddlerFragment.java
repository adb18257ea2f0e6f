/*
 * Shows the doses due at one time of a medicine authorization as checkbox rows and saves the marks
 * back into the child's event. newInstance packs the child, the event information, the
 * authorization as JSON text, the dose positions as a flat int array, the time and the zone id
 * into the arguments, and onCreate unpacks them. onCreateView resolves each position into its
 * medicine and instruction and builds the rows. The save button merges the authorization's JSON
 * into a copy of the event and submits it, and the result is handled once the fragment is resumed.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velvivex.itofoo.eventparse.MedicineAuthV2;
import com.velvivex.itofoo.eventparse.MedicineV2;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The doses due at one time of a medicine authorization, each (medicine, dose) checked as given
 * or marked not fed. Save sends the authorization with them to the server; once it took them,
 * the fragment that opened it hears the changed event (IMedicineEditCallback).
 */
public class MedicineEditV2ToddlerFragment extends ZFragment {
	/**
	 * Fragment tag of the progress dialog; save shows it and the server answer hides it, so both
	 * calls must use this same tag.
	 */
	private static final String TAG_PROGRESS = "TAG_MEDICINE_PROGRESS";
	private static final String ARG_BABY_ID = "babyid";
	private static final String ARG_BABY_NAME = "babyname";
	private static final String ARG_EVENT_INFO = "eventinfo";
	private static final String ARG_AUTH = "auth";
	private static final String ARG_DOSES = "doses";
	private static final String ARG_TIME = "time";
	private static final String ARG_TIME_ZONE = "timezone";

	/**
	 * Implemented by the target fragment, which only hears of the edited copy of the event
	 * information when the server answers with error 0.
	 */
	public interface IMedicineEditCallback {
		void onEventInformationChanged(EventInformation information);
	}

	private int mBabyId;
	private EventInformation mEventInfo;
	private MedicineAuthV2 mAuth;
	/**
	 * Each pair is (index into mAuth.explain, index into that medicine's instruction list).
	 */
	private ArrayList<Pair<Integer, Integer>> mDoses;
	/**
	 * May be null, and then the title shows only the child's name; a null mTimeZone leaves the
	 * time format in the device's zone.
	 */
	private GregorianCalendar mTime;
	private TimeZone mTimeZone;
	private String mBabyName;
	/**
	 * Parallel lists: entry i of each belongs to the i-th pair of mDoses, so they are cleared and
	 * filled together in onCreateView.
	 */
	final ArrayList<MedicineV2.Instruction> mInstructions = new ArrayList<MedicineV2.Instruction>();
	final ArrayList<CheckBox> mGiven = new ArrayList<CheckBox>();
	final ArrayList<CheckBox> mNoFeed = new ArrayList<CheckBox>();

	/** doses are the (medicine, dose) positions due at time. */
	public static MedicineEditV2ToddlerFragment newInstance(int babyId, String babyName, EventInformation info, MedicineAuthV2 auth,
			int position, GregorianCalendar time, ArrayList<Pair<Integer, Integer>> doses, GregorianCalendar eventTime,
			TimeZone timeZone, Fragment callback) {
		MedicineEditV2ToddlerFragment fragment = new MedicineEditV2ToddlerFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_BABY_ID, babyId);
		args.putString(ARG_BABY_NAME, babyName);
		args.putParcelable(ARG_EVENT_INFO, info);
		// The authorization goes into the arguments as encoded JSON text and is rebuilt from that
		// text in onCreate.
		args.putString(ARG_AUTH, Network.encodeJSONObject(auth.encodeToJSONObject()));
		// A Bundle cannot hold the pairs, so they are flattened with pair i in slots 2i and 2i+1;
		// for example [(0,1),(2,0)] becomes {0,1,2,0}.
		int[] doseArray = new int[doses.size() * 2];
		for (int i = 0; i < doses.size(); i++) {
			doseArray[i * 2] = doses.get(i).first;
			doseArray[i * 2 + 1] = doses.get(i).second;
		}
		args.putIntArray(ARG_DOSES, doseArray);
		args.putSerializable(ARG_TIME, time);
		// Only the zone id is stored; a null zone stays null and onCreate then leaves mTimeZone
		// null.
		args.putString(ARG_TIME_ZONE, timeZone == null ? null : timeZone.getID());
		fragment.setArguments(args);
		// The callback fragment becomes the target, which save looks up again when the server
		// answers.
		fragment.setTargetFragment(callback, 0);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = requireArguments();
		mBabyId = args.getInt(ARG_BABY_ID);
		mBabyName = args.getString(ARG_BABY_NAME);
		mEventInfo = args.getParcelable(ARG_EVENT_INFO);
		mAuth = MedicineAuthV2.parseByJSONObject(Network.parseJSONObject(args.getString(ARG_AUTH)));
		mDoses = new ArrayList<Pair<Integer, Integer>>();
		int[] doseArray = args.getIntArray(ARG_DOSES);
		// Reads the array two slots at a time, undoing the packing in newInstance; that packing
		// always writes an even length, so i + 1 stays in range.
		for (int i = 0; i < doseArray.length; i += 2) {
			mDoses.add(new Pair<Integer, Integer>(doseArray[i], doseArray[i + 1]));
		}
		mTime = (GregorianCalendar) args.getSerializable(ARG_TIME);
		String zone = args.getString(ARG_TIME_ZONE);
		mTimeZone = zone == null ? null : TimeZone.getTimeZone(zone);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout layout = new LinearLayout(inflater.getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		// The format follows the device's 12 or 24 hour setting and, when a zone was given, shows
		// the dose time as it reads in that zone.
		java.text.DateFormat format = android.text.format.DateFormat.getTimeFormat(inflater.getContext());
		if (mTimeZone != null) {
			format.setTimeZone(mTimeZone);
		}
		TextView title = new TextView(inflater.getContext());
		title.setTextSize(18);
		title.setText(mBabyName + " " + (mTime == null ? "" : format.format(mTime.getTime())));
		layout.addView(title);
		// onCreateView runs again each time the view is rebuilt while the fragment and its lists
		// live on, so without clearing, the lists would still hold the old view's rows.
		mInstructions.clear();
		mGiven.clear();
		mNoFeed.clear();
		for (Pair<Integer, Integer> dose : mDoses) {
			// dose.first picks the medicine in the authorization and dose.second picks that
			// medicine's instruction; a position out of range throws here.
			MedicineV2 medicine = mAuth.explain.get(dose.first);
			MedicineV2.Instruction instruction = medicine.instruction.get(dose.second);
			mInstructions.add(instruction);
			MedicineEditV2Fragment.addDoseRow(layout, medicine.name, instruction, mGiven, mNoFeed);
		}
		return layout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setBackButton();
		setRightTextButton(R.string.save, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	private void save() {
		// Runs before mAuth is encoded below; it is given instructions that belong to mAuth
		// together with their checkboxes.
		MedicineEditV2Fragment.applyDoses(mInstructions, mGiven, mNoFeed);
		// Edits go into a clone of mEventInfo, and that clone is what the target fragment receives
		// on success.
		final EventInformation info = (EventInformation) mEventInfo.clone();
		JSONObject auth = mAuth.encodeToJSONObject();
		// An event with no JSON gets an empty object so the authorization's keys can be merged
		// into it.
		if (info._event == null) {
			info._event = new JSONObject();
		}
		try {
			// Every top-level key of the encoded authorization replaces the same key in the event
			// JSON; keys found only in the event stay.
			for (Iterator<String> keys = auth.keys(); keys.hasNext(); ) {
				String key = keys.next();
				info._event.put(key, auth.get(key));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), TAG_PROGRESS, false);
		BabyEvent.sInstance.submitEditEvent(mBabyId, info, new Network.OnOpResult() {
			@Override
			public void onOpResult(long requestId, String command, JSONObject result, final int error) {
				// The answer may arrive while this fragment is covered or paused; runOnResume
				// holds the dialog and stack changes until it is resumed.
				runOnResume(new BaseFragment.DoItOnResume() {
					@Override
					public void doIt() {
						ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), TAG_PROGRESS);
						// Error 0 sends the copy to the target and closes this screen; any other
						// error shows an alert and leaves the screen open to try again.
						if (error == 0) {
							if (getTargetFragment() instanceof IMedicineEditCallback) {
								((IMedicineEditCallback) getTargetFragment()).onEventInformationChanged(info);
							}
							popSelfFragment();
						} else {
							ZDialogFragment.ZAlertViewFragment.newInstance(R.string.event_send_fail_tips).show(getFragmentManager(), "medicineFail");
						}
					}
				});
			}
		});
	}
}
