/*
 * Refreshes a baby's data: the list checks its latest events, then all of that baby's push
 * messages are cleared.
 */
package com.velvivex.toddlercare.home;

import com.velvivex.itofoolibrary.data.BabyPushMessage;
import com.velvivex.itofoolibrary.data.EventList;

public class EventUtility {

	public static void refreshData(EventList eventList, int babyId, boolean noRecord){
		eventList.checkLastEvents(noRecord);
		BabyPushMessage.sIntance.clearBabyAllPushMessage(babyId);
	}
	
}
