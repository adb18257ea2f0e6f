/*
 * Shows the text of one poll alternative and, through the second factory, a short-answer switch.
 * create() stores the text, the flags and editability in the arguments, and sets the callback as
 * target fragment when it is a Fragment. In editable mode a save button collects the text and the
 * switch state into an "args" Bundle, pops this screen and passes the result to the target's
 * onFragmentResult. Otherwise the text cannot be typed into and the switch is disabled.
 */
package com.velvivex.itofoolibrary.event;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZFragment;

/**
 * The text of a poll alternative, typed or read; with the short-answer switch (the guardian may
 * write a message with this alternative). Saving hands {"args": {"note", "arg_key_short_answer"}}
 * to the callback.
 */
public class SurveyCustomizedTextFragment extends ZFragment {
	private static final String ARG_KEY_TEXT = "text";
	private static final String ARG_KEY_EDITABLE = "editable";
	private static final String ARG_KEY_SHOW_SHORT_ANSWER = "show_short_answer";
	static final String ARG_KEY_SHORT_ANSWER = "arg_key_short_answer";

	EditText mEditText;
	Switch mShortAnswer;

	public static SurveyCustomizedTextFragment newInstance(String text, boolean editable, BaseFragment.Callback callback) {
		// This factory hides the short-answer switch and leaves it off.
		return create(text, false, false, editable, callback);
	}

	public static SurveyCustomizedTextFragment newInstance(String text, boolean shortAnswer, boolean editable,
			BaseFragment.Callback callback) {
		return create(text, true, shortAnswer, editable, callback);
	}

	private static SurveyCustomizedTextFragment create(String text, boolean showShortAnswer, boolean shortAnswer,
			boolean editable, BaseFragment.Callback callback) {
		Bundle args = new Bundle();
		args.putString(ARG_KEY_TEXT, text);
		// Without a callback no one could receive the result, so the screen is read-only even when
		// editable is asked for.
		args.putBoolean(ARG_KEY_EDITABLE, editable && callback != null);
		args.putBoolean(ARG_KEY_SHOW_SHORT_ANSWER, showShortAnswer);
		args.putBoolean(ARG_KEY_SHORT_ANSWER, shortAnswer);
		SurveyCustomizedTextFragment fragment = new SurveyCustomizedTextFragment();
		fragment.setArguments(args);
		// Only a Fragment callback can be kept as target. Any other callback is not stored, and no
		// result reaches it.
		if (callback instanceof Fragment) {
			fragment.setTargetFragment((Fragment) callback, 0);
		}
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.survey_text_bases, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final Bundle args = getArguments();
		final boolean editable = args.getBoolean(ARG_KEY_EDITABLE);
		setBackButton();
		mEditText = (EditText) view.findViewById(R.id.editText);
		mShortAnswer = (Switch) view.findViewById(R.id.switchCheck);
		// On recreation the views keep their restored state instead of being reset from the
		// arguments.
		if (savedInstanceState == null) {
			mEditText.setText(args.getString(ARG_KEY_TEXT));
			mShortAnswer.setChecked(args.getBoolean(ARG_KEY_SHORT_ANSWER));
		}
		view.findViewById(R.id.shortAnswerLayer).setVisibility(args.getBoolean(ARG_KEY_SHOW_SHORT_ANSWER) ? View.VISIBLE : View.GONE);
		mShortAnswer.setEnabled(editable);
		if (editable) {
			setRightTextButton(R.string.save, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickSave();
				}
			});
		} else {
			// Read, not typed into.
			mEditText.setKeyListener(null);
			mEditText.setFocusable(false);
		}
	}

	void onClickSave() {
		Bundle result = new Bundle();
		result.putString("note", mEditText.getText().toString());
		result.putBoolean(ARG_KEY_SHORT_ANSWER, mShortAnswer.isChecked());
		Intent data = new Intent();
		data.putExtra("args", result);
		// The target is read before the pop. The callback then runs after this screen is popped,
		// with request code 0.
		Fragment target = getTargetFragment();
		hideSoftInput();
		popSelfFragment();
		if (target instanceof BaseFragment.Callback) {
			((BaseFragment.Callback) target).onFragmentResult(0, Activity.RESULT_OK, data);
		}
	}
}
