/*
 * Keeps a per-toddler cache of events loaded from the teacher event-list endpoint, and runs the
 * add, edit, delete, fetch, vote, broadcast-read and barcode requests whose replies update that
 * cache. The static query methods send a start/end range in seconds and pass a result handler.
 * That handler parses the reply through generateFilterGroup into an EventGroup, merges it into the
 * singleton sInstance's SparseArray, and then tells the registered delegates. The static latestDay
 * and olderDay carry the paging window between calls, so checkLatestData has to run before the
 * first getOlderData, which clones latestDay. Each task builds its URL in submit(), handles the
 * reply in onJsonResult, updates the cache on resultType 0, and then forwards the reply to the
 * caller's callback.
 */
package com.velvivex.toddlercare.data.event;

import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.EventList;
import com.velvivex.itofoolibrary.grouplist.GroupTree;
import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ToddlerEvent {
    public static final String BARCODE_SCAN_OPERATOR_ARRIVAL = "arrival";
    public static final String BARCODE_SCAN_OPERATOR_LEAVE = "departure";
    /**
     * Set to the current time by checkLatestData; it anchors the window of 30 days each side that
     * a refresh clears, and the point from which older paging starts.
     */
    public static GregorianCalendar latestDay;
    /**
     * Lower bound of the history requested so far. It stays null until the first getOlderData and
     * moves back 30 days on each older request. If that request fails, AllEventsResult moves it
     * forward 30 days again.
     */
    public static GregorianCalendar olderDay;
    /**
     * Single instance whose cache and delegate list the static result handlers and tasks update.
     */
    public static final ToddlerEvent sInstance = new ToddlerEvent();
    /**
     * Orders a day's list so that top types come first, ranked by getDayTopEventTypeOrder, and
     * everything else follows in date order. Example: a health event against a remark returns -1,
     * so health leads. Two health events both have order 0, so they fall through to
     * sComparatorDate.
     */
    public final static Comparator<ToddlerEvInfo>
            sDayTopEventComparator = new Comparator<ToddlerEvInfo>() {
        @Override
        public int compare(ToddlerEvInfo lh, ToddlerEvInfo rh) {
            // Only "health" is a top type, so this check decides whether an event is pinned.
            boolean first_lh_top = isDayTopEventType(lh);
            boolean first_rh_top = isDayTopEventType(rh);
            if (first_lh_top && !first_rh_top) {
                return -1;
            } else if (!first_lh_top && first_rh_top) {
                return 1;
            } else if (first_lh_top && first_rh_top) {
                int topLhOrder = getDayTopEventTypeOrder(lh);
                int topRhOrder = getDayTopEventTypeOrder(rh);
                if (topLhOrder < topRhOrder) return -1;
                else if (topLhOrder > topRhOrder) return 1;
            }
            // Reached when neither event is a top type, or when both are top types with equal
            // order.
            return sComparatorDate.compare(lh, rh);
        }
    };
    /**
     * Newest sort time first. At equal times, the larger positive id comes first, and events
     * without a positive id come before those with one.
     */
    final static Comparator<ToddlerEvInfo> sComparatorDate = new Comparator<ToddlerEvInfo>() {
        @Override
        public int compare(ToddlerEvInfo lh, ToddlerEvInfo rh) {
            GregorianCalendar l_time = lh.getSortTime();
            GregorianCalendar r_time = rh.getSortTime();
            // before() means lh is older, so returning 1 puts it after rh, which gives descending
            // time order.
            if (l_time.before(r_time))
                return 1;
            else if (l_time.after(r_time))
                return -1;
            else {
                // Example at equal time: ids 5 and 9 give 9 - 5 = 4, so id 5 sorts after id 9.
                if (lh.getID() > 0 && rh.getID() > 0)
                    return rh.getID() - lh.getID();
                else if (lh.getID() > 0)
                    return 1;
                else if (rh.getID() > 0)
                    return -1;
                return 0;
            }
        }
    };
    /**
     * Refreshes the window from 30 days before now to 30 days after now, with mHistory false, so
     * AllEventsResult first clears that range from the cache.
     */
    public static void checkLatestData(int communityId, int toddlerId) {
        GregorianCalendar date = new GregorianCalendar();
        // Cloned before the add below so that latestDay keeps the current time and does not move
        // back 30 days with date.
        latestDay = (GregorianCalendar) date.clone();
        date.add(Calendar.DAY_OF_MONTH, -30);
        GregorianCalendar end_date = new GregorianCalendar();
        end_date.add(Calendar.DAY_OF_MONTH, 30);
        queryEventByRangeDate(communityId, toddlerId, date, end_date,
                new AllEventsResult(communityId, toddlerId, false));
    }

    /**
     * Loads the single day holding date, using the bounds that BabyEvent.getIntDate returns for
     * true (start) and false (end), and merges the reply into the cache.
     */
    public static void checkDateData(int communityId, int toddlerId,
                              final GregorianCalendar date, final Network.OnJsonResult callback) {
        GregorianCalendar start_date = BabyEvent.getIntDate(date, true);
        GregorianCalendar end_date = BabyEvent.getIntDate(date, false);
        queryEventByRangeDate(communityId, toddlerId, start_date, end_date,
                new OneDayEventResult(communityId, toddlerId){
                    @Override
                    public void onJsonResult(long job, String result, int resultType) {
                        // The cache merge and list notification run first, so the caller's
                        // callback already sees the updated cache.
                        super.onJsonResult(job, result, resultType);
                        if(callback != null){
                            callback.onJsonResult(job, result, resultType);
                        }
                    }
                });
    }
    /**
     * Pages backward 30 days per call. With latestDay at day D, the first call covers D-30 to D
     * and sets olderDay to D-30. The next call covers D-60 to D-30 and sets olderDay to D-60.
     */
    public static void getOlderData(int communityId, int toddlerId) {
        GregorianCalendar start_date, end_date;
        if (olderDay == null) {
            start_date = (GregorianCalendar) latestDay.clone();
            start_date.add(Calendar.DAY_OF_MONTH, -30);
            GregorianCalendar t = new GregorianCalendar();
            // Rebuilds start_date as a fresh default calendar holding the same instant as the
            // shifted clone.
            t.setTimeInMillis(start_date.getTimeInMillis());
            start_date = t;
            end_date = (GregorianCalendar) latestDay.clone();

            // olderDay moves before the reply arrives. A failed reply makes AllEventsResult step
            // it forward again, so the same page is asked for next time.
            olderDay = new GregorianCalendar();
            olderDay.setTimeInMillis(start_date.getTimeInMillis());
        } else {
            start_date = (GregorianCalendar) olderDay.clone();
            start_date.add(Calendar.DAY_OF_MONTH, -30);
            GregorianCalendar t = new GregorianCalendar();
            t.setTimeInMillis(start_date.getTimeInMillis());
            start_date = t;
            end_date = (GregorianCalendar) olderDay.clone();
            // Moves the existing olderDay in place to the new lower bound.
            olderDay.setTimeInMillis(start_date.getTimeInMillis());
        }
        queryEventByRangeDate(communityId, toddlerId, start_date, end_date,
                new AllEventsResult(communityId, toddlerId, true));
    }
    /**
     * Sends the range request and returns the job id from Network. A null bound falls back to
     * today's bound from BabyEvent.getIntDate.
     */
    private static long queryEventByRangeDate(int communityId, int toddlerId,
                                              GregorianCalendar from_date, GregorianCalendar to_date, Network.OnJsonResult callback) {
        long jobid = 0;
        if (from_date == null)
            from_date = BabyEvent.getIntDate(new GregorianCalendar(), true);
        if (to_date == null)
            to_date = BabyEvent.getIntDate(new GregorianCalendar(), false);
        ArrayList<Pair> params = new ArrayList<Pair>();
        // Milliseconds are cut to whole seconds by integer division. For example, 1700000000500 ms
        // becomes 1700000000.
        params.add(new Pair<String, Long>("start_time", from_date
                .getTimeInMillis() / 1000));
        params.add(new Pair<String, Long>("end_time", to_date
                .getTimeInMillis() / 1000));
        params.add(new Pair<String, Integer>("community_id", communityId));
        // Only one toddler id is sent, as a string, even though the key is plural.
        params.add(new Pair<String, String>("user_ids", String.valueOf(toddlerId)));
        // The community used for the request comes from BabyList, while communityId above is sent
        // only as a query parameter.
        jobid = Network.getInstance().jsonCommunityAppGet(BabyList.getInstance().getCommunityId(),
                Network.getInstance().getDomainSSLService()
                + "/v1/teacher/event/list/", params, callback);
        return jobid;
    }

    /**
     * Turns a list reply into a sorted EventGroup. It returns null for an empty string or a reply
     * that does not parse as an object, and callers pass that null on to mergeEventGroup.
     */
    public static EventGroup generateFilterGroup(String result) {
        if (TextUtils.isEmpty(result)) {
            return null;
        }
        JSONObject jobject = Network.parseJSONObject(result);
        if (jobject == null)
            return null;

        EventGroup group = new EventGroup();
        // Parallel to type_keys. Entry i names the JSON array and type_keys[i] is the type given
        // to ToddlerEvInfo, so both arrays must keep the same length and order.
        String[] event_keys = {"attendances",
            "broadcasts",
            "polls",
            "remarks",
            "health"};
        String[] type_keys = {"attendance",
                "broadcast",
                "poll",
                "remark",
                "health"};

        for (int i = 0; i < event_keys.length; i++) {
            String key = event_keys[i];
            String type_key = type_keys[i];
            if (jobject.has(key)) {
                JSONArray array = jobject.optJSONArray(key);
                if (array != null && array.length() > 0) {
                    for (int a = 0; a < array.length(); a++) {
                        JSONObject obj = array.optJSONObject(a);
                        if (obj != null) {
                            // Entries that are not objects are skipped before this point.
                            ToddlerEvInfo info = new ToddlerEvInfo(type_key, obj);
                            GregorianCalendar dt = info.getSortTime();
                            int id = info.getID();
                            // Events without a sort time or without a positive id are dropped, so
                            // every filed event has a day key and an identity the comparators can
                            // use.
                            if (dt != null && id > 0) {
                                group.addEvent(dt, info);
                            }
                        }
                    }
                }
            }
        }
        // Sorting each day here gives a freshly parsed group the same order that addEvent and the
        // handlers keep.
        group.sort(sDayTopEventComparator);
        return group;
    }

    /**
     * True only for the "health" type. A null type is never a top type.
     */
    public static boolean isDayTopEventType(ToddlerEvInfo info) {
        if (info.type == null)
            return false;

        switch (info.type) {
            case "health": return true;
        }
        return false;
    }

    /**
     * Rank among top types, where a lower value sorts first. Non-top types get -1, but the
     * comparator only reads this when both events are top types.
     */
    static public int getDayTopEventTypeOrder(ToddlerEvInfo info) {
        if (info.type == null)
            return -1;
        switch (info.type) {
            case "health": return 0;
        }
        return -1;
    }

    /**
     * Cache keyed by toddler id. Each value holds that toddler's events grouped by day, plus an
     * identity map used to replace and delete them.
     */
    private final SparseArray<EventGroup> mMapToddlerGroupTree = new SparseArray<>();
    /**
     * Listeners told about query results, list changes and single-event changes. They are cleared
     * on logout.
     */
    private ArrayList<IQueryEventDelegate> mDelegates = new ArrayList<>();

    private void updateEventGroup(int id, EventGroup group) {
        mMapToddlerGroupTree.put(id, group);
    }

    /**
     * When no group exists yet, the incoming group is stored as is, which includes a null one from
     * generateFilterGroup. Otherwise each incoming event replaces any cached event with the same
     * identity.
     */
    private void mergeEventGroup(int child_id, EventGroup merge_group) {
        EventGroup the_group = mMapToddlerGroupTree.get(child_id);
        if (the_group == null) {
            mMapToddlerGroupTree.put(child_id, merge_group);
            return;
        }
        the_group.mergeGroup(merge_group);
    }

    /**
     * Returns the day-keyed tree of the cached group, or null when nothing has been loaded for
     * this toddler.
     */
    public TreeMap<GregorianCalendar, ArrayList<ToddlerEvInfo>> getEventDataTree(int toddlerId) {
        EventGroup group = mMapToddlerGroupTree.get(toddlerId);
        if (group != null)
            return group.getDataTree();
        else
            return null;
    }

    /**
     * Finds the first event of evType on one day. The list there is already sorted by
     * sDayTopEventComparator, so a top type or the newest match wins.
     */
    public ToddlerEvInfo getEventWithDateType(int toddlerId, GregorianCalendar date, Event.EventType evType) {
        TreeMap<GregorianCalendar, ArrayList<ToddlerEvInfo>> data_trees = getEventDataTree(toddlerId);
        // containsKey compares by the tree's ordering, so date has to match a day key as addEvent
        // stores it, which is BabyEvent.getIntDate(date, true).
        if (data_trees != null && data_trees.containsKey(date)) {
            ArrayList<ToddlerEvInfo> day_events = data_trees.get(date);
            if (day_events != null && !day_events.isEmpty()) {
                for (ToddlerEvInfo info : day_events) {
                    if (info.getEventType() == evType)
                        return info;
                }
            }
        }
        return null;
    }

    /**
     * Deleting by identity before adding keeps one cached copy when the same event is added again.
     * The event is filed under getEventDate, while update paths use getSortTime.
     */
    private void addEvent(int child_id, ToddlerEvInfo info) {
        EventGroup group = mMapToddlerGroupTree.get(child_id);
        if (group == null) {
            group = new EventGroup();
            mMapToddlerGroupTree.put(child_id, group);
        }
        group.deleteEvent(info);
        group.addEvent(info.getEventDate(), info);
        group.sort(sDayTopEventComparator);
    }

    /**
     * updateEvent removes the entry under the day it was filed and files it again under its
     * current sort time, so an edited time moves the event to the right day.
     */
    private void editEvent(int child_id, ToddlerEvInfo info) {
        EventGroup group = mMapToddlerGroupTree.get(child_id);
        if (group == null) {
            group = new EventGroup();
            mMapToddlerGroupTree.put(child_id, group);
        }
        group.updateEvent(info);
        group.sort(sDayTopEventComparator);
    }

    /**
     * Creates an empty group when none exists, so after a delete the toddler has an empty group
     * instead of no entry.
     */
    private void deleteEvent(int child_id, ToddlerEvInfo info) {
        EventGroup group = mMapToddlerGroupTree.get(child_id);
        if (group == null) {
            group = new EventGroup();
            mMapToddlerGroupTree.put(child_id, group);
        }
        group.deleteEvent(info);
    }

    /**
     * Re-files a fetched event under its sort time and sorts again, the same way editEvent does.
     */
    private void onGetEvent(int child_id, ToddlerEvInfo info) {
        EventGroup group = mMapToddlerGroupTree.get(child_id);
        if (group == null) {
            group = new EventGroup();
            mMapToddlerGroupTree.put(child_id, group);
        }
        group.onGetEvent(info);
        group.sort(sDayTopEventComparator);
    }

    public void addDelegate(IQueryEventDelegate delegate) {
        mDelegates.add(delegate);
    }

    public void delDelegate(IQueryEventDelegate delegate) {
        mDelegates.remove(delegate);
    }

    /**
     * Iterates over a copy so that a delegate can add or remove delegates inside the callback
     * without disturbing this loop.
     */
    private void notifyListChanged(int toddler_id) {
        ArrayList<IQueryEventDelegate> ld = (ArrayList<IQueryEventDelegate>) mDelegates.clone();
        for (IQueryEventDelegate delegate : ld) {
            delegate.onListChanged(toddler_id);
        }
    }

    private void notifyEventChanged(int toddler_id, ToddlerEvInfo info) {
        ArrayList<IQueryEventDelegate> ld = (ArrayList<IQueryEventDelegate>) mDelegates.clone();
        for (IQueryEventDelegate delegate : ld) {
            delegate.onEventChanged(toddler_id, info);
        }
    }

    /**
     * Passes along counts computed by AllEventsResult: old is events gained by history paging,
     * newep is events gained by a refresh.
     */
    private void notifyDelegate(long job, int communityId, int toddlerId, int old, int newep, boolean isOld, String result,
                                int resultType) {
        ArrayList<IQueryEventDelegate> ld = (ArrayList<IQueryEventDelegate>) mDelegates.clone();
        for (IQueryEventDelegate delegate : ld) {
            delegate.onQueryResult(job, communityId, toddlerId, old, newep, isOld, result, resultType);
        }
    }

    /**
     * Drops listeners and every toddler's cached events. The static latestDay and olderDay are
     * left as they are.
     */
    public void onLogout() {
        mDelegates.clear();
        mMapToddlerGroupTree.clear();
    }

    /**
     * Each submit method creates a task that serves as its own network callback and starts it at
     * once.
     */
    public void submitAddEvent(int toddlerId, ToddlerEvInfo evInfo, Network.OnJsonResult callback) {
        new AddEventTask(toddlerId, evInfo, callback).submit();
    }

    public void submitAddMultiEvent(int[] toddlerIds, ToddlerEvInfo evInfo,
                                    Network.OnJsonResult callback) {
        new AddMultiEventTask(toddlerIds, evInfo, callback).submit();
    }

    public void submitEditEvent(int toddlerId, ToddlerEvInfo evInfo, Network.OnJsonResult callback) {
        new EditEventTask(toddlerId, evInfo, callback).submit();
    }

    public void submitDeleteEvent(int toddlerId, ToddlerEvInfo evInfo,
                                  Network.OnJsonResult callback) {
        new DeleteEventTask(toddlerId, evInfo, callback).submit();
    }

    public void submitGetEvent(int toddlerId, ToddlerEvInfo evInfo, Network.OnJsonResult callback) {
        new GetEventTask(toddlerId, evInfo, callback).submit();
    }

    public void submitPostVote(int toddlerId, ToddlerEvInfo evInfo,JSONObject formbody, Network.OnJsonResult callback) {
        new PostVoteTask(toddlerId, evInfo, formbody, callback).submit();
    }

    public void submitPostBroadcast(int toddlerId, ToddlerEvInfo evInfo, Network.OnJsonResult callback) {
        new PostBroadcastTask(toddlerId, evInfo, callback).submit();
    }

    /**
     * Sends no event info. The operator string becomes a path segment of the attendance URL.
     */
    public void submitBarcodeScanEvent(int toddlerId, String operator, Network.OnJsonResult callback){
        new GetBarcodeScanTask(toddlerId, operator, callback).submit();
    }

    /**
     * Keeps the community and toddler ids of the request so the reply handler knows which cache
     * entry to update.
     */
    private abstract static class BaseEventsResult implements Network.OnJsonResult{
        private final int mCommunityId;
        private final int mToddlerId;

        public BaseEventsResult(int mCommunityId, int mToddlerId) {
            this.mCommunityId = mCommunityId;
            this.mToddlerId = mToddlerId;
        }

        public int getCommunityId() {
            return mCommunityId;
        }

        public int getToddlerId() {
            return mToddlerId;
        }
    }

    /**
     * Handles range replies. mHistory false means a refresh from checkLatestData, and true means
     * an older page from getOlderData.
     */
    private static class AllEventsResult extends BaseEventsResult {
        private boolean mHistory;

        public AllEventsResult(int mCommunityId, int mToddlerId, boolean mHistory) {
            super(mCommunityId, mToddlerId);
            this.mHistory = mHistory;
        }

        @Override
        public void onJsonResult(long job, String result, int resultType) {
            int olds = 0;
            int news = 0;
            // Only resultType 0 touches the cache. Any other value skips straight to notifying the
            // delegates with zero counts.
            if (resultType == 0) {
                EventGroup origin_group = sInstance.mMapToddlerGroupTree.get(getToddlerId());
                // Counted before any removal, so news and olds below are net changes in the number
                // of cached events.
                int olds_count = 0;
                if (origin_group != null)
                    olds_count = origin_group.mapEvents.size();
                if (!mHistory) {
                    // drop the cached events of the refreshed range before merging the fresh ones
                    if (origin_group != null && latestDay != null) {
                        // The window is taken from latestDay when the reply arrives, from 30 days
                        // before to 30 days after.
                        GregorianCalendar startTime = (GregorianCalendar) latestDay.clone();
                        startTime.add(Calendar.DAY_OF_MONTH, -30);
                        GregorianCalendar endTime = (GregorianCalendar) latestDay.clone();
                        endTime.add(Calendar.DAY_OF_MONTH, 30);
                        List<ToddlerEvInfo> removeList = new ArrayList<>();
                        for (Map.Entry<ToddlerEvInfo.EvIdentify, Pair<ToddlerEvInfo, GregorianCalendar>> entry : origin_group.mapEvents.entrySet()) {
                            // The bounds are strict, so an event stored exactly at a window edge
                            // is kept.
                            if (entry.getValue().second.getTimeInMillis() > startTime
                                    .getTimeInMillis()
                                    && entry.getValue().second.getTimeInMillis() < endTime
                                    .getTimeInMillis())
                                removeList.add(entry.getValue().first);
                        }
                        // Deletion happens after the scan because removing entries while iterating
                        // mapEvents would break the iteration.
                        for (ToddlerEvInfo ev : removeList) {
                            origin_group.deleteEvent(ev);
                        }
                    }
                    sInstance.mergeEventGroup(
                            getToddlerId(),
                            generateFilterGroup(result));

                    EventGroup new_group = sInstance.mMapToddlerGroupTree.get(getToddlerId());
                    if (new_group != null)
                        new_group.sort(sDayTopEventComparator);
                    // Example: with 10 cached, 4 removed from the window and 6 fetched, there are
                    // 12 afterwards, so news = 2. A shrink is clamped to 0.
                    news = (new_group != null ? new_group.mapEvents.size() : 0) - olds_count;
                    news = (news >= 0) ? news : 0;
                } else {
                    sInstance.mergeEventGroup(getToddlerId(), generateFilterGroup(result));
                    EventGroup new_group = sInstance.mMapToddlerGroupTree.get(getToddlerId());
                    if (new_group != null)
                        new_group.sort(sDayTopEventComparator);
                    // Example: with 12 cached and 5 fetched, one of which was already cached,
                    // there are 16 afterwards, so olds = 4.
                    olds = Math.abs((new_group != null ? new_group.mapEvents.size() : 0) - olds_count);
                }
                sInstance.notifyListChanged(getToddlerId());
            } else {
                // Undoes the 30-day step getOlderData made before sending, so a failed page is
                // asked for again next time.
                if (mHistory) {
                    GregorianCalendar endTime = (GregorianCalendar) olderDay.clone();
                    endTime.add(Calendar.DAY_OF_MONTH, 30);
                    olderDay.setTimeInMillis(endTime.getTimeInMillis());
                }
            }
            // Runs for success and failure alike, so delegates always learn that the job finished.
            sInstance.notifyDelegate(job, getCommunityId(), getToddlerId(), olds, news, mHistory, result,
                    resultType);
        }
    }

    /**
     * Merges a single day's reply on success and only raises onListChanged. No counts and no
     * onQueryResult are sent.
     */
    private static class OneDayEventResult extends BaseEventsResult {
        public OneDayEventResult(int mCommunityId, int mToddlerId) {
            super(mCommunityId, mToddlerId);
        }

        @Override
        public void onJsonResult(long job, String result, int resultType) {
            if (resultType == 0) {
                sInstance.mergeEventGroup(getToddlerId(), generateFilterGroup(result));
                sInstance.notifyListChanged(getToddlerId());
            }
        }
    }

    public interface EventModifyContextDelegate {
        public void onEventModified(int toddlerId, ToddlerEvInfo info);
    }

    /**
     * Implemented by screens that show a toddler's events. All three calls come through copies of
     * mDelegates.
     */
    public interface IQueryEventDelegate {
        void onQueryResult(long job, int communityId, int toddlerId, int old, int news, boolean isOld, String result,
                           int resultType);
        void onListChanged(int toddlerId);
        void onEventChanged(int toddlerId, ToddlerEvInfo info);
    }

    /**
     * Posts op=read to /v1/teacher/<type>/<id>/, with the type from the event type and the id from
     * the event JSON. The reply replaces the event JSON and the event is re-filed in the cache.
     */
    private static class PostBroadcastTask extends EventSingleCallback {
        final String format_url = "/teacher/%s/%d/";

        PostBroadcastTask(int toddlerId, ToddlerEvInfo evInfo, Network.OnJsonResult callback) {
            super(toddlerId, evInfo, callback);
        }

        @Override
        public void submit() {
            String url = Network.getInstance().getDomainSSLService() + "/v1" + String.format(
                    format_url, mEvInfo.getEventType()._EvType, mEvInfo.json.optInt("id"));
            ArrayList<Pair> params = new ArrayList<>();
            params.add(new Pair<String, String>("op", "read"));
            Network.getInstance().jsonCommunityAppPost(BabyList.getInstance().getCommunityId(),
                    null, url, params, null, this);
        }

        @Override
        public void onJsonResult(long job, String result, int resultType) {
            if (resultType == 0) {
                // The whole JSON is swapped for the reply before editEvent, so the event is filed
                // again using the reply's data.
                mEvInfo.json = Network.parseJSONObject(result);
                sInstance.editEvent(mToddlerId, mEvInfo);
                sInstance.notifyListChanged(mToddlerId);
            }
            if (mCallback != null)
                mCallback.onJsonResult(job, result, resultType);
        }
    }

    /**
     * Posts the caller's form body to /v1/teacher/<type>/vote/ and merges the reply's fields into
     * the existing event JSON.
     */
    private static class PostVoteTask extends EventSingleCallback {
        final String format_url = "/teacher/%s/vote/";
        final JSONObject _param;

        PostVoteTask(int toddlerId, ToddlerEvInfo evInfo, JSONObject param, Network.OnJsonResult callback) {
            super(toddlerId, evInfo, callback);
            _param = param;
        }

        @Override
        public void submit() {
            String url = Network.getInstance().getDomainSSLService() + "/v1" + String.format(
                    format_url, mEvInfo.getEventType()._EvType);
            Network.getInstance().jsonCommunityAppPost(BabyList.getInstance().getCommunityId(),
                    null, url, null, _param, this);
        }

        @Override
        public void onJsonResult(long job, String result, int resultType) {
            if (resultType == 0) {
                JSONObject resv = Network.parseJSONObject(result);
                // Copies the reply key by key, so fields missing from the reply stay as they were.
                // A failed put is logged, and the remaining keys are still copied.
                for (Iterator<String> keys = resv.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    try {
                        mEvInfo.json.put(key, resv.opt(key));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                sInstance.editEvent(mToddlerId, mEvInfo);
                sInstance.notifyListChanged(mToddlerId);
            }
            if (mCallback != null)
                mCallback.onJsonResult(job, result, resultType);
        }
    }

    /**
     * Fetches one event from /v1/teacher/<type>/<id>/ and refreshes it in the cache. On success it
     * notifies list listeners and then single-event listeners.
     */
    private static class GetEventTask extends EventSingleCallback {
        final String format_url = "/teacher/%s/%d/";

        GetEventTask(int toddlerId, ToddlerEvInfo evInfo, Network.OnJsonResult callback) {
            super(toddlerId, evInfo, callback);
        }

        @Override
        public void submit() {
            String url = Network.getInstance().getDomainSSLService() + "/v1" + String.format(
                    format_url, mEvInfo.getEventType()._EvType, mEvInfo.json.optInt("id"));

            Network.getInstance().jsonCommunityAppGet(BabyList.getInstance().getCommunityId(),
                    url, null, this);
        }

        @Override
        public void onJsonResult(long job, String result, int resultType) {
            if (resultType == 0) {
                mEvInfo.json = Network.parseJSONObject(result);
                sInstance.onGetEvent(mToddlerId, mEvInfo);
                sInstance.notifyListChanged(mToddlerId);
                sInstance.notifyEventChanged(mToddlerId, mEvInfo);
            }
            if (mCallback != null)
                mCallback.onJsonResult(job, result, resultType);
        }
    }

    /**
     * Sends DELETE for the event. On success it removes the event from the cache by its identity.
     */
    private static class DeleteEventTask extends EventSingleCallback {
        final String format_url = "/teacher/%s/%d/";

        DeleteEventTask(int toddlerId, ToddlerEvInfo evInfo, Network.OnJsonResult callback) {
            super(toddlerId, evInfo, callback);
        }

        @Override
        public void submit() {
            String url = Network.getInstance().getDomainSSLService() + "/v1" + String.format(
                    format_url, mEvInfo.getEventType()._EvType, mEvInfo.json.optInt("id"));

            Network.getInstance().jsonCommunityAppDelete(BabyList.getInstance().getCommunityId(),
                    url, null, null, this);
        }

        @Override
        public void onJsonResult(long job, String result, int resultType) {
            if (resultType == 0) {
                sInstance.deleteEvent(mToddlerId, mEvInfo);
                sInstance.notifyListChanged(mToddlerId);
            }
            if (mCallback != null)
                mCallback.onJsonResult(job, result, resultType);
        }
    }

    /**
     * Sends the edited event as a JSON post, or as a multipart form when generateCommitFormData
     * returns attachments.
     */
    private static class EditEventTask extends EventSingleCallback {
        final String format_url = "/teacher/%s/%d/";
        ToddlerEvInfo.CommitFormData mCommitFormData;

        EditEventTask(int toddlerId, ToddlerEvInfo evInfo, Network.OnJsonResult callback) {
            super(toddlerId, evInfo, callback);
        }

        @Override
        public void submit() {
            String url = Network.getInstance().getDomainSSLService() + "/v1" + String.format(
                    format_url, mEvInfo.getEventType()._EvType, mEvInfo.json.optInt("id"));
            // Kept in a field because onJsonResult has to know which path was taken.
            mCommitFormData = mEvInfo.generateCommitFormData();
            if (mCommitFormData.attachments.isEmpty()) {
                Network.getInstance().jsonCommunityAppPost(
                        BabyList.getInstance().getCommunityId(), null, url, null, mEvInfo.json,
                        this);
            } else {
                Network.getInstance().jsonCommunityAppFormPost(
                        BabyList.getInstance().getCommunityId(), url, null, null, mCommitFormData.parameters,
                        mCommitFormData.attachments, this);
            }
        }

        @Override
        public void onJsonResult(long job, String result, int resultType) {
            if (resultType == 0) {
                mEvInfo.json = Network.parseJSONObject(result);
                if (!mCommitFormData.attachments.isEmpty())
                    mEvInfo.onFormResponse(mEvInfo.json);
                // A toddler id of 0 leaves the cache alone, but the caller's callback still runs.
                if (mToddlerId != 0) {
                    sInstance.editEvent(mToddlerId, mEvInfo);
                    sInstance.notifyListChanged(mToddlerId);
                }
            }
            if (mCallback != null)
                mCallback.onJsonResult(job, result, resultType);
        }
    }

    /**
     * Adds the caller's callback, which every subclass calls after its own cache update, whatever
     * the result.
     */
    private abstract static class EventSingleCallback extends EventSingleTask {
        final Network.OnJsonResult mCallback;

        EventSingleCallback(int toddlerId, ToddlerEvInfo evInfo,
                            Network.OnJsonResult callback) {
            super(toddlerId, evInfo);
            mCallback = callback;
        }
    }

    /**
     * Holds the toddler and event that the request acts on. The event may be null, as with the
     * barcode task.
     */
    private abstract static class EventSingleTask extends EventBaseTask {
        final int mToddlerId;
        final ToddlerEvInfo mEvInfo;

        EventSingleTask(int toddlerId, ToddlerEvInfo evInfo) {
            mToddlerId = toddlerId;
            mEvInfo = evInfo;
        }
    }

    /**
     * Creates an event through /v1/teacher/<type>/add/, as JSON or as a multipart form depending
     * on attachments.
     */
    private static class AddEventTask extends EventSingleCallback {
        final String format_url = "/teacher/%s/add/";
        ToddlerEvInfo.CommitFormData mCommitFormData;

        AddEventTask(int toddlerId, ToddlerEvInfo evInfo,
                     Network.OnJsonResult callback) {
            super(toddlerId, evInfo, callback);
        }

        @Override
        public void submit() {
            String url = Network.getInstance().getDomainSSLService() + "/v1" + String.format(
                    format_url, mEvInfo.getEventType()._EvType);

            mCommitFormData = mEvInfo.generateCommitFormData();
            if (mCommitFormData.attachments.isEmpty()) {
                Network.getInstance().jsonCommunityAppPost(
                        BabyList.getInstance().getCommunityId(), null, url, null, mEvInfo.json,
                        this);
            } else {
                Network.getInstance().jsonCommunityAppFormPost(
                        BabyList.getInstance().getCommunityId(), url, null, null, mCommitFormData.parameters,
                        mCommitFormData.attachments, this);
            }
        }

        @Override
        public void onJsonResult(long job, String result, int resultType) {
            if (resultType == 0) {
                mEvInfo.json = Network.parseJSONObject(result);
                if (!mCommitFormData.attachments.isEmpty())
                    mEvInfo.onFormResponse(mEvInfo.json);
                // The id comes from the reply with a default of 0, so a reply without an id is not
                // cached.
                int id = Network.parseIntValue(mEvInfo.json, "id", 0);
                if (mToddlerId != 0 && id != 0) {
                    sInstance.addEvent(mToddlerId, mEvInfo);
                    sInstance.notifyListChanged(mToddlerId);
                }
            }
            if (mCallback != null)
                mCallback.onJsonResult(job, result, resultType);
        }
    }

    /**
     * GETs /v1/teacher/attendance/add/<operator>/ and only forwards the reply. The event cache is
     * not touched.
     */
    private static class GetBarcodeScanTask extends EventSingleCallback {
        final String format_url = "/teacher/attendance/add/%s/";
        final String mOperator;
        GetBarcodeScanTask(int toddlerId, String operator, Network.OnJsonResult callback) {
            super(toddlerId, null, callback);
            mOperator = operator;
        }
        @Override
        public void submit() {
            String url = Network.getInstance().getDomainSSLService() + "/v1" + String.format(
                    format_url, mOperator);
            Network.getInstance().jsonCommunityAppGet(BabyList.getInstance().getCommunityId(),
                    url, null, this);
        }

        @Override
        public void onJsonResult(long job, String result, int resultType) {
            if (mCallback != null)
                mCallback.onJsonResult(job, result, resultType);
        }
    }

    /**
     * Sends one creation request for several toddlers and, on success, files the result under each
     * of them.
     */
    private static class AddMultiEventTask extends EventMultiCallback {
        final String format_url = "/teacher/%s/add/";
        ToddlerEvInfo.CommitFormData mCommitFormData;

        AddMultiEventTask(int[] toddlerIds, ToddlerEvInfo evInfo,
                          Network.OnJsonResult callback) {
            super(toddlerIds, evInfo, callback);
        }

        @Override
        public void submit() {
            String url = Network.getInstance().getDomainSSLService() + "/v1" + String.format(
                    format_url, mEvInfo.getEventType()._EvType);

            mCommitFormData = mEvInfo.generateCommitFormData();
            if (mCommitFormData.attachments.isEmpty()) {
                Network.getInstance().jsonCommunityAppPost(
                        BabyList.getInstance().getCommunityId(), null, url, null, mEvInfo.json,
                        this);
            } else {
                Network.getInstance().jsonCommunityAppFormPost(
                        BabyList.getInstance().getCommunityId(), url, null, null, mCommitFormData.parameters,
                        mCommitFormData.attachments, this);
            }
        }

        @Override
        public void onJsonResult(long job, String result, int resultType) {
            if (resultType == 0) {
                mEvInfo.json = Network.parseJSONObject(result);
                if (!mCommitFormData.attachments.isEmpty())
                    mEvInfo.onFormResponse(mEvInfo.json);
                for (int i = 0; i < mToddlerIds.length; i++) {
                    // Each toddler's group gets the result of clone() rather than the shared
                    // mEvInfo. There is no zero-id check here, unlike AddEventTask.
                    sInstance.addEvent(mToddlerIds[i], (ToddlerEvInfo) mEvInfo.clone());
                    sInstance.notifyListChanged(mToddlerIds[i]);
                }
            }
            if (mCallback != null)
                mCallback.onJsonResult(job, result, resultType);
        }
    }

    /**
     * Multi-toddler counterpart of EventSingleCallback that carries the caller's callback.
     */
    private abstract static class EventMultiCallback extends EventMultiTask {
        final Network.OnJsonResult mCallback;

        EventMultiCallback(int[] toddlerIds, ToddlerEvInfo evInfo,
                           Network.OnJsonResult callback) {
            super(toddlerIds, evInfo);
            mCallback = callback;
        }
    }

    /**
     * Holds the toddler ids and the single event that the request is made for.
     */
    private abstract static class EventMultiTask extends EventBaseTask {
        final int[] mToddlerIds;
        final ToddlerEvInfo mEvInfo;

        EventMultiTask(int[] toddlerIds, ToddlerEvInfo evInfo) {
            mToddlerIds = toddlerIds;
            mEvInfo = evInfo;
        }
    }

    /**
     * Root of the tasks. submit() starts the request and passes the task itself as the reply
     * handler.
     */
    private abstract static class EventBaseTask implements Network.OnJsonResult {

        public abstract void submit();
    }

    /**
     * A day-keyed GroupTree plus mapEvents, which maps each identity to the event and the date it
     * was filed under.
     */
    static class EventGroup extends GroupTree<GregorianCalendar, ToddlerEvInfo> {
        /**
         * The stored date lets deleteEvent find the old day key even after the event's own time
         * has changed.
         */
        final HashMap<ToddlerEvInfo.EvIdentify, Pair<ToddlerEvInfo, GregorianCalendar>> mapEvents;

        EventGroup() {
            super(EventList.sDateComparator);
            this.mapEvents = new HashMap<>();
        }

        /**
         * The tree key is the day bound from getIntDate(eventDate, true), while mapEvents keeps
         * the exact date. Callers delete first so that each identity has one entry.
         */
        void addEvent(GregorianCalendar eventDate, ToddlerEvInfo evInfo) {
            this.put(BabyEvent.getIntDate(eventDate, true), evInfo);
            this.mapEvents.put(evInfo.getIdentify(), new Pair<>(evInfo, eventDate));
        }

        void updateEvent(ToddlerEvInfo evInfo) {
            this.deleteEvent(evInfo);
            this.addEvent(evInfo.getSortTime(), evInfo);
        }

        /**
         * Does nothing when the identity is not cached. Otherwise it removes the entry from
         * mapEvents and from the day it was filed under, not the day its current time falls on.
         */
        void deleteEvent(ToddlerEvInfo evInfo) {
            Pair<ToddlerEvInfo, GregorianCalendar> currentEv
                    = this.mapEvents.get(evInfo.getIdentify());
            if (currentEv != null) {
                this.mapEvents.remove(evInfo.getIdentify());
                this.remove(BabyEvent.getIntDate(currentEv.second,
                        true), currentEv.first);
            }
        }

        /**
         * Same steps as updateEvent: remove by identity, then file under the current sort time.
         */
        void onGetEvent(ToddlerEvInfo evInfo) {
            deleteEvent(evInfo);
            addEvent(evInfo.getSortTime(), evInfo);
        }

        /**
         * Applies each incoming event through updateEvent, replacing cached events with the same
         * identity and adding new ones. It does not sort, so callers sort afterwards where order
         * matters.
         */
        void mergeGroup(EventGroup group) {
            for (Map.Entry<ToddlerEvInfo.EvIdentify, Pair<ToddlerEvInfo, GregorianCalendar>> new_ev : group.mapEvents
                    .entrySet()) {
                this.updateEvent(new_ev.getValue().first);
            }
        }
    }

}
