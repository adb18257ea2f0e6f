/*
 * Tracks a RadioGroup's choice as the position of the checked RadioButton among the group's
 * RadioButton children; other child views are not counted. initWidget must run before flush, and
 * index starts at 0.
 */
package com.velvivex.itofoolibrary.event.model;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * A segmented control (a RadioGroup of RadioButtons) whose choice is told as the index of the
 * checked button. flush shows the current choice (the first button at the start) and tells it.
 */
public class SegmentControlModel {

	public interface ISegmentCheckedChanged {
		void onCheckedChanged(int index);
	}

	int index;
	RadioGroup mGroup;
	ISegmentCheckedChanged mListener;

	public void initWidget(View root, int segmentId, ISegmentCheckedChanged listener) {
		mGroup = (RadioGroup) root.findViewById(segmentId);
		mListener = listener;
		mGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// An id that matches no button, such as the -1 that clearCheck reports, is ignored
				// and leaves index unchanged.
				int checked = indexOf(checkedId);
				if (checked < 0) {
					return;
				}
				index = checked;
				if (mListener != null) {
					mListener.onCheckedChanged(index);
				}
			}
		});
	}

	/** Checks the index-th button; the listener hears it even when it was checked already. */
	public void flush() {
		// Example: with children A, a divider and B, index 1 selects B. An index past the last
		// button checks nothing and tells no one.
		int n = 0;
		for (int i = 0; i < mGroup.getChildCount(); i++) {
			View child = mGroup.getChildAt(i);
			if (child instanceof RadioButton) {
				if (n == index) {
					// Checking a button that is already checked fires no change, so the listener
					// is called directly to make flush always report; mListener must be non-null
					// on this path.
					if (mGroup.getCheckedRadioButtonId() == child.getId()) {
						mListener.onCheckedChanged(index);
					} else {
						mGroup.check(child.getId());
					}
					return;
				}
				n++;
			}
		}
	}

	private int indexOf(int checkedId) {
		int n = 0;
		for (int i = 0; i < mGroup.getChildCount(); i++) {
			View child = mGroup.getChildAt(i);
			if (child instanceof RadioButton) {
				if (child.getId() == checkedId) {
					return n;
				}
				n++;
			}
		}
		return -1;
	}
}
