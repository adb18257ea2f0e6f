/*
 * Shows the localized names of RelationShipNames as a single-choice list and keeps the tapped
 * index in mChecked. On OK that index is mapped back to the stored relation string for the
 * listener. Cancel calls doNegativeClick, and the listener is attached directly to the instance.
 */
package com.velvivex.itofoolibrary.event;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.util.BabyUtility;

import java.util.Arrays;

/**
 * Chooses who picks the child up among the guardian relations (RelationShipNames, shown in the
 * app's language); OK hands the chosen relation to the listener.
 */
public class ChooseGuardian extends DialogFragment {
	private static final String ARG_RELATION = "relation";

	/** The relations as the server keeps them; the first is the default of a new event. */
	public static final String[] RelationShipNames = {"father", "mother", "grandfather", "grandmother"};

	public interface OnChooseGuardianFinishedListener {
		void doNegativeClick();

		void doPositiveClick(String relationship);
	}

	private OnChooseGuardianFinishedListener mListener;
	/**
	 * This is an index into RelationShipNames, which is the same order as the shown names.
	 */
	private int mChecked;

	public static ChooseGuardian newInstance(String relation, OnChooseGuardianFinishedListener listener) {
		ChooseGuardian dialog = new ChooseGuardian();
		Bundle args = new Bundle();
		args.putString(ARG_RELATION, relation);
		dialog.setArguments(args);
		// The listener is a plain field, not part of the arguments, so a recreated dialog has none
		// and its buttons tell no one.
		dialog.mListener = listener;
		return dialog;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String[] names = new String[RelationShipNames.length];
		for (int i = 0; i < names.length; i++) {
			// The labels are built in RelationShipNames' order, so a list position is also an
			// index into that array.
			names[i] = BabyUtility.getGuardianRelation(requireContext(), RelationShipNames[i]);
		}
		// indexOf gives -1 for a null or unknown relation, and max turns that into 0, the first
		// relation, "father".
		mChecked = Math.max(0, Arrays.asList(RelationShipNames).indexOf(requireArguments().getString(ARG_RELATION)));
		return new AlertDialog.Builder(requireContext())
				.setSingleChoiceItems(names, mChecked, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A tap only records the choice. Nothing is reported until OK.
						mChecked = which;
					}
				})
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mListener != null) {
							// The listener gets the stored string, not the localized label.
							mListener.doPositiveClick(RelationShipNames[mChecked]);
						}
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mListener != null) {
							mListener.doNegativeClick();
						}
					}
				})
				.create();
	}
}
