/*
 * Child fragment wrapping a ChoiceDateView whose day lives in the public field dateTime. flush
 * sets the view up with dateTime and a listener. Each pick updates dateTime in place and hands a
 * clone to the parent fragment when the parent implements IChoiceDateViewCallback.
 */
package com.velvivex.itofoolibrary.event.model;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.velvivex.itofoolibrary.event.ChoiceDateView;

import java.util.GregorianCalendar;

/**
 * A day on a ChoiceDateView, as a child fragment of an event screen. The screen sets dateTime and
 * calls flush to show it; a picked day goes into dateTime and to the parent fragment when it
 * implements IChoiceDateViewCallback.
 */
public class ChoiceDateViewModel extends Fragment {

	public interface IChoiceDateViewCallback {
		void onDateChanged(GregorianCalendar calendar);
	}

	/**
	 * Starts as the current moment. If the parent sets it to null, the first pick replaces it with
	 * a fresh calendar.
	 */
	public GregorianCalendar dateTime = new GregorianCalendar();
	public ChoiceDateView choiceDateView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		choiceDateView = new ChoiceDateView(inflater.getContext());
		return choiceDateView;
	}

	/** Shows dateTime. */
	public void flush() {
		// Must run after onCreateView, since choiceDateView is created there; each call sets the
		// date and a new listener again.
		choiceDateView.initDateView(getActivity())
				.setDate(dateTime)
				.setListener(new ChoiceDateView.OnDatePickerListener() {
					@Override
					public void onDateChanged(int year, int monthOfYear, int dayOfMonth) {
						if (dateTime == null) {
							dateTime = new GregorianCalendar();
						}
						ChoiceDateView.setCalendarWithDate(dateTime, year, monthOfYear, dayOfMonth);
						// The parent gets a clone, so changing that copy does not move dateTime.
						if (getParentFragment() instanceof IChoiceDateViewCallback) {
							((IChoiceDateViewCallback) getParentFragment()).onDateChanged((GregorianCalendar) dateTime.clone());
						}
					}
				});
	}

	/** A day that can't be changed has no button. */
	public void setEditable(boolean editable) {
		// Only the view's enabled state and its button's visibility change here; dateTime is kept.
		choiceDateView.setEnabled(editable);
		choiceDateView.getImageButton().setVisibility(editable ? View.VISIBLE : View.GONE);
	}
}
