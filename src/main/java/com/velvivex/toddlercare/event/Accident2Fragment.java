/*
 * For ACCIDENT events, a timer setting is queried at creation, and saving a new event may first
 * show a confirmation. The alert appears when the current clock time, placed on the timer's date,
 * is still earlier than the timer. Both dialog buttons then save through the library method,
 * setting immediacy to 1 on the positive button and to 0 on the negative one.
 */
package com.velvivex.toddlercare.event;

import android.os.Bundle;
import android.view.View;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.EventReview;
import com.velvivex.toddlercare.R;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

public class Accident2Fragment extends com.velvivex.itofoolibrary.event.Accident2Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The query runs once per fragment creation; EventReview.mEventtimer is static and may
        // still be null when the user saves.
        if (mEventType == ItofooProtocol.BabyEvent.ACCIDENT) {
        	EventReview.queryFeatureEventtimer();
        }
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        resetUI();
    }

    @Override
    public void onClickSave() {
        if (mEventType == ItofooProtocol.BabyEvent.ACCIDENT) {
            // Only a new event (no mEventInfo) can trigger the alert; editing an existing one
            // saves directly.
            if (mEventInfo == null && isShowTimerSendAlert()) {
                showTimerSendAlert();
            } else {
                super.onClickSave();
            }
        } else {
            super.onClickSave();
        }
    }
    
    private boolean isShowTimerSendAlert() {
        if (EventReview.mEventtimer != null) {
            GregorianCalendar today = new GregorianCalendar();
            // Moves the current moment onto the timer's date and keeps the current time of day.
            // With the timer at 18:00 and now 15:20, this gives 15:20 on that day, which is before
            // 18:00, so the alert is due; at 19:00 it would not be.
            today.set(EventReview.mEventtimer.get(GregorianCalendar.YEAR), 
                    EventReview.mEventtimer.get(GregorianCalendar.MONTH), 
                    EventReview.mEventtimer.get(GregorianCalendar.DAY_OF_MONTH));
            
            if (today.before(EventReview.mEventtimer)) {
                return true;
            }
        }
        
        return false;
    }

    private void showTimerSendAlert() {
    	if (EventReview.mEventtimer != null) {
            GregorianCalendar today = new GregorianCalendar();
            today.set(EventReview.mEventtimer.get(GregorianCalendar.YEAR), 
                    EventReview.mEventtimer.get(GregorianCalendar.MONTH), 
                    EventReview.mEventtimer.get(GregorianCalendar.DAY_OF_MONTH));
            
            if (today.before(EventReview.mEventtimer)) {
            	// Shows the timer time in 24-hour form, such as 18:00.
            	SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            	final String TAG_DIALOG = "event_timer_send_alert";
		        ZDialogFragment.ZAlertOkCancelFragment dialog = ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name, R.string.event_timer_send_alert, 
		        		sdf.format(EventReview.mEventtimer.getTime()), new ZDialogFragment.OnDialogButtonClickListener() {
							@Override
							public void doPositiveClick() {
								immediacy = 1;
								// Calls the library save directly, bypassing this override so the
								// alert is not shown again.
								Accident2Fragment.super.onClickSave();
							}
							
							@Override
							public void doNegativeClick() {
								immediacy = 0;
								Accident2Fragment.super.onClickSave();
							}
						});
		        // Not cancelable, so the dialog closes only through a button and each path saves.
		        dialog.setCancelable(false);
		        dialog.show(getFragmentManager(), TAG_DIALOG);
        	}
        }
    }
}
