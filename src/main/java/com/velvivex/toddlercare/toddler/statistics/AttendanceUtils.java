/*
 * Builds the attendance summary GET for one user over a date range and sends it through the shared
 * network layer. It returns that layer's command number, which the caller compares with the number
 * passed to the asynchronous reply.
 */
package com.velvivex.toddlercare.toddler.statistics;

import android.util.Pair;

import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.network.Network;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Locale;

public class AttendanceUtils {
    public static long querySummary(int communityId, int keeperId,
                                    GregorianCalendar start, GregorianCalendar end,
                                    Network.OnJsonResult listener) {
        String url = Network.getInstance().getDomainSSLService()
                + "/v1/teacher/attendance/summary/";
        ArrayList<Pair<String, Object>> params = new ArrayList<>();

        // Locale.US keeps the year-month-day digits in ASCII whatever the device locale is.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        params.add(new Pair<>("start", sdf.format(start.getTime())));
        params.add(new Pair<>("end", sdf.format(end.getTime())));
        params.add(new Pair<>("community_id", communityId));
        // The single id is sent as a string under user_ids.
        params.add(new Pair<>("user_ids", String.valueOf(keeperId)));
        // The community given to the request call comes from BabyList, not from the communityId
        // argument, which goes only into the query parameters.
        return Network.getInstance().jsonCommunityAppGet(
                BabyList.getInstance().getCommunityId(),
                url, params, listener);
    }
}
