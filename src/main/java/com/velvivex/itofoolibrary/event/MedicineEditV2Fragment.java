/*
 * Lets the user tick each dose of one medicine as given or not fed and hands the edited medicine
 * back. newInstance packs the position, the encoded medicine and the zone ID into arguments, and
 * onCreate decodes the medicine. onCreateView builds one row per dose, filling mGiven and mNoFeed
 * in dose order, and Save applies the boxes to the doses by index before calling the target
 * fragment. addDoseRow and applyDoses are static and shared with the toddler editor, which relies
 * on the same index alignment.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velvivex.itofoo.eventparse.MedicineAuthV2;
import com.velvivex.itofoo.eventparse.MedicineV2;
import com.velvivex.itofoo.eventparse.Modifier;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The doses of one medicine of a medicine authorization: each is checked as given (signed by the
 * user, now) or marked as not fed. Save hands the medicine, at its position in the
 * authorization, to the fragment that opened it (IMedicineEditCallback); sending is left to it.
 */
public class MedicineEditV2Fragment extends ZFragment {
	private static final String ARG_POSITION = "position";
	private static final String ARG_MEDICINE = "medicine";
	private static final String ARG_TIME_ZONE = "timezone";

	/**
	 * Target fragments implement this to get the edited medicine; position lets them put it back
	 * at the same index in explain.
	 */
	public interface IMedicineEditCallback {
		void onMedicineSaved(int position, MedicineV2 medicine);
	}

	/**
	 * Decoded in onCreate from the arguments and changed in place when Save is pressed.
	 */
	MedicineV2 mMedicine;
	/**
	 * Parallel to mMedicine.instruction and mNoFeed: entry i is the box for dose i.
	 */
	final ArrayList<CheckBox> mGiven = new ArrayList<CheckBox>();
	final ArrayList<CheckBox> mNoFeed = new ArrayList<CheckBox>();

	/**
	 * medicine is the medicine as MedicineV2.encodeToString wrote it; the doses' times are shown
	 * in timeZone, the authorization's.
	 */
	public static MedicineEditV2Fragment newInstance(int babyId, EventInformation info, MedicineAuthV2 auth, int position,
			GregorianCalendar eventTime, TimeZone timeZone, String medicine, int mode, Fragment callback) {
		MedicineEditV2Fragment fragment = new MedicineEditV2Fragment();
		Bundle args = new Bundle();
		args.putInt(ARG_POSITION, position);
		args.putString(ARG_MEDICINE, medicine);
		// Only the zone ID travels in the Bundle; null leaves the dose times in the device zone.
		args.putString(ARG_TIME_ZONE, timeZone == null ? null : timeZone.getID());
		fragment.setArguments(args);
		// The caller becomes the target, so Save can reach it through getTargetFragment.
		fragment.setTargetFragment(callback, 0);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		JSONObject obj = Network.parseJSONObject(requireArguments().getString(ARG_MEDICINE));
		// Missing or unparsable text falls back to an empty object, so parse always gets an
		// object.
		mMedicine = MedicineV2.parse(obj == null ? new JSONObject() : obj);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout layout = new LinearLayout(inflater.getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView name = new TextView(inflater.getContext());
		name.setTextSize(18);
		name.setText(mMedicine.name);
		layout.addView(name);
		String zone = requireArguments().getString(ARG_TIME_ZONE);
		// Only the time of day is shown, in the authorization's zone when one was passed.
		java.text.DateFormat format = android.text.format.DateFormat.getTimeFormat(inflater.getContext());
		if (zone != null) {
			format.setTimeZone(TimeZone.getTimeZone(zone));
		}
		// Cleared so that a recreated view does not leave old boxes ahead of the new ones, which
		// would shift every index.
		mGiven.clear();
		mNoFeed.clear();
		for (MedicineV2.Instruction instruction : mMedicine.instruction) {
			// A dose without a time gets an empty label.
			addDoseRow(layout, instruction.time == null ? "" : format.format(instruction.time.getTime()), instruction, mGiven, mNoFeed);
		}
		return layout;
	}

	/** A row of a dose: its label, then the boxes given and not fed, which join given and noFeed. */
	static void addDoseRow(LinearLayout layout, String label, MedicineV2.Instruction instruction, ArrayList<CheckBox> given,
			ArrayList<CheckBox> noFeed) {
		LinearLayout row = new LinearLayout(layout.getContext());
		TextView text = new TextView(layout.getContext());
		text.setText(label);
		row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		CheckBox givenBox = new CheckBox(layout.getContext());
		givenBox.setText(R.string.medicine_given_events2);
		// Checked when the dose already has a signer; the not-fed box mirrors the dose's flag.
		givenBox.setChecked(instruction.signer != null);
		row.addView(givenBox);
		CheckBox noFeedBox = new CheckBox(layout.getContext());
		noFeedBox.setText(R.string.medicine_nofeed_events2);
		noFeedBox.setChecked(instruction.nofeed);
		row.addView(noFeedBox);
		// Both lists grow together, one entry per row in the same order, which applyDoses relies
		// on.
		given.add(givenBox);
		noFeed.add(noFeedBox);
		layout.addView(row);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setBackButton();
		setRightTextButton(R.string.save, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The doses change in place before the callback receives mMedicine.
				applyDoses(mMedicine.instruction, mGiven, mNoFeed);
				if (getTargetFragment() instanceof IMedicineEditCallback) {
					((IMedicineEditCallback) getTargetFragment()).onMedicineSaved(requireArguments().getInt(ARG_POSITION), mMedicine);
				}
				// Pops even when the target is gone or is not a callback; the edit then goes
				// nowhere.
				popSelfFragment();
			}
		});
	}

	/**
	 * A dose newly checked as given is signed by the user now; one unchecked loses its signer. A
	 * dose marked not fed is not given.
	 */
	static void applyDoses(ArrayList<MedicineV2.Instruction> doses, ArrayList<CheckBox> given, ArrayList<CheckBox> noFeed) {
		// Stops at the shorter of doses and given; noFeed must be at least as long as given, which
		// addDoseRow ensures by adding to both.
		for (int i = 0; i < doses.size() && i < given.size(); i++) {
			MedicineV2.Instruction dose = doses.get(i);
			// Not fed wins over given: with both boxes checked, nofeed becomes true and the signer
			// is cleared.
			dose.nofeed = noFeed.get(i).isChecked();
			if (given.get(i).isChecked() && !dose.nofeed) {
				// A dose that is still checked keeps its original signer and time; only newly
				// checked doses get the current user.
				if (dose.signer == null) {
					dose.signer = currentUser();
				}
			} else {
				dose.signer = null;
			}
		}
	}

	/** The user, with the nickname when there is one, now. */
	static Modifier currentUser() {
		// The id and name come from the Network singleton; the time is this device's current
		// moment in its default zone.
		Modifier user = new Modifier();
		user.id = Network.getInstance().getUserId();
		String nick = Network.getInstance().getNickName();
		user.name = TextUtils.isEmpty(nick) ? Network.getInstance().getUserName() : nick;
		user.time = new GregorianCalendar();
		return user;
	}
}
