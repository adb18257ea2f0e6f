/*
 * Lists the strings of an array resource with check boxes. On the title button it collects the
 * checked ones in list order and hands them to the target fragment if that fragment implements
 * IDetailSelectionCallback. It then pops itself. The title, the items and the button text are
 * resource ids in the arguments.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.velvivex.itofoolibrary.common.ZFragment;

import java.util.ArrayList;

/**
 * Picks any number of the items of a string array; the button hands the picked ones, in the
 * array's order, to the fragment that opened it (IDetailSelectionCallback) and goes back.
 */
public class DetailSelectionFragment extends ZFragment {
	private static final String ARG_TITLE = "title";
	private static final String ARG_ITEMS = "items";
	private static final String ARG_BUTTON = "button";

	public interface IDetailSelectionCallback {
		void onDetailSelected(ArrayList<String> details);
	}

	ListView mListView;

	public static DetailSelectionFragment newInstance(int titleId, int itemsArrayId, int buttonId, Fragment callback) {
		DetailSelectionFragment fragment = new DetailSelectionFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_TITLE, titleId);
		args.putInt(ARG_ITEMS, itemsArrayId);
		args.putInt(ARG_BUTTON, buttonId);
		fragment.setArguments(args);
		// The callback is kept as the target fragment, so the fragment manager can restore the
		// link after recreation.
		fragment.setTargetFragment(callback, 0);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mListView = new ListView(inflater.getContext());
		mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		mListView.setAdapter(new ArrayAdapter<String>(inflater.getContext(), android.R.layout.simple_list_item_multiple_choice,
				getResources().getStringArray(requireArguments().getInt(ARG_ITEMS))));
		return mListView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setBackButton();
		setCustomTitle(requireArguments().getInt(ARG_TITLE));
		setRightTextButton(requireArguments().getInt(ARG_BUTTON), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<String> details = new ArrayList<String>();
				// The sparse array only has entries for positions that were touched, and get
				// returns false for the rest.
				SparseBooleanArray checked = mListView.getCheckedItemPositions();
				// Walking the positions in order keeps the result in the array's order, whatever
				// order the boxes were ticked in.
				for (int i = 0; i < mListView.getCount(); i++) {
					if (checked.get(i)) {
						details.add((String) mListView.getItemAtPosition(i));
					}
				}
				// instanceof is false for a null target, so without a callback nothing is
				// delivered, but the fragment still goes back.
				if (getTargetFragment() instanceof IDetailSelectionCallback) {
					((IDetailSelectionCallback) getTargetFragment()).onDetailSelected(details);
				}
				popSelfFragment();
			}
		});
	}
}
