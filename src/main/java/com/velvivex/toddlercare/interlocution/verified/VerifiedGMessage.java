/*
 * Fetches a group's pending messages from the server in time windows of at most mMaxCount and
 * reports each batch to an IVerifiedMsgCallback. Two markers track what has been loaded: mTagA is
 * the oldest loaded time, or mTagZero once no older page exists, and mTagB is the newest. While a
 * marker is still null, the call that needs it runs get_Init over the full time range, which sets
 * both markers. Later calls ask only for the range above mTagB or below mTagA. Every query is
 * asynchronous, and the markers change only inside the response callbacks.
 */
package com.velvivex.toddlercare.interlocution.verified;

import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class VerifiedGMessage {

    protected String mGroupId;
    protected String mContentType;
    /**
     * Page size. A page that reaches it is taken to mean more messages may lie beyond that page's
     * edge.
     */
    protected int mMaxCount;
    /**
     * Null until an initial fetch returns messages. Being the mTagZero object itself (tested with
     * ==) means the history is fully loaded.
     */
    protected GregorianCalendar mTagA;
    protected GregorianCalendar mTagB;

    /**
     * Open bounds at millisecond 0 and Long.MAX_VALUE, used as the two ends of the full time
     * range.
     */
    protected GregorianCalendar mTagZero;
    protected GregorianCalendar mTagMax;

    /**
     * msgList may be null on error or when no older history remains; loadHistory tells the
     * receiver which path produced the batch.
     */
    public interface IVerifiedMsgCallback {
        void onMsgQuery(ArrayList<VerifiedGChatData> msgList, int errorCode, boolean loadHistory);
    }

    public VerifiedGMessage(String gid, String contentType) {
        mGroupId = gid;
        mContentType = contentType;
        mMaxCount = 100;

        mTagA = null;
        mTagB = null;

        mTagZero = new GregorianCalendar();
        mTagZero.setTimeInMillis(0L);

        mTagMax = new GregorianCalendar();
        mTagMax.setTimeInMillis(Long.MAX_VALUE);
    }

    public void getNewest(final IVerifiedMsgCallback callback) {
        if (mTagB == null) {
            get_Init(callback, false);
        } else {
            getNewest_Continue(callback, new ArrayList<VerifiedGChatData>(), mTagMax);
        }
    }

    /**
     * Expects an object with a "message" array; any other response yields an empty list, never
     * null.
     */
    static ArrayList<VerifiedGChatData> parseMsgArrayByJson(String message) {
        JSONObject mjo = Network.parseJSONObject(message);
        if (mjo != null) {
            JSONArray mja = Network.parseJSONArrayValue(mjo, "message");
            if (mja != null)
                return VerifiedGChatData.parseMsgArray(mja);
        }
        return new ArrayList<>();
    }

    // 用于重新填充 新旧区分点. 并且加入新消息.
    private void get_Init(final IVerifiedMsgCallback callback, final boolean loadHistory) {
        GregorianCalendar now = new GregorianCalendar();

        VerifiedGMessageList.queryGroupMessage(mGroupId, mTagZero,
                mTagMax,
                mContentType, mMaxCount, false,
                null, true, new Network.OnJsonResult() {
                    @Override
                    public void onJsonResult(long requestId, String response, int errorCode) {
                        if (errorCode == 0) {
                            ArrayList<VerifiedGChatData> msgList = parseMsgArrayByJson(response);
                            VerifiedGChatData.sortMsgList(msgList);
                            // The list is sorted with the oldest message first. Example: 100
                            // results with a page size of 100 set mTagA to the first message's
                            // time, while 40 results set mTagZero, so later history calls return
                            // at once. An empty result leaves both markers null, so the next call
                            // runs this full fetch again.
                            if (!msgList.isEmpty()) {
                                if (msgList.size() >= mMaxCount)
                                    mTagA = msgList.get(0).getMsgTime();
                                else
                                    mTagA = mTagZero;
                                mTagB = msgList.get(msgList.size() - 1).getMsgTime();
                            }
                            callback.onMsgQuery(msgList, 0, loadHistory);
                        } else {
                            callback.onMsgQuery(null, errorCode, loadHistory);
                        }
                    }
                });
    }

    /**
     * Unlike the initial fetch, this response is read as a bare JSON array.
     */
    static ArrayList<VerifiedGChatData> parseMessageArrayByJson(String message) {
        JSONArray mja = Network.parseJSONArray(message);
        return VerifiedGChatData.parseMsgArray(mja);
    }

    private void getNewest_Continue(final IVerifiedMsgCallback callback, final ArrayList<VerifiedGChatData> allMsgList, final GregorianCalendar toTime) {
        VerifiedGMessageList.queryGroupMessage(mGroupId, mTagB,
                toTime,
                mContentType, mMaxCount, false, null, false, new Network.OnJsonResult() {
                    @Override
                    public void onJsonResult(long requestId, String response, int errorCode) {
                        if (errorCode == 0) {
                            ArrayList<VerifiedGChatData> aMsgList = parseMessageArrayByJson(response);
                            VerifiedGChatData.sortMsgList(aMsgList);

                            VerifiedGChatData.insertToEndWithMerge(allMsgList, aMsgList);

                            // A full page triggers another request from mTagB up to the oldest
                            // time in that page, accumulating into allMsgList. With pages of
                            // 100, 250 new messages take three requests and one callback.
                            if (aMsgList.size() >= mMaxCount) {
                                getNewest_Continue(callback, allMsgList, aMsgList.get(0).getMsgTime());
                            } else {
                                VerifiedGChatData.sortMsgList(allMsgList);
                                // mTagB stays as it was when nothing new arrived; otherwise it
                                // moves to the newest merged time.
                                mTagB = allMsgList.isEmpty() ? mTagB : allMsgList.get(allMsgList.size() - 1).getMsgTime();
                                callback.onMsgQuery(allMsgList, 0, false);
                            }
                        } else {
                            // Messages gathered by earlier pages are still delivered together with
                            // the error code, and mTagB is not moved.
                            callback.onMsgQuery(allMsgList, errorCode, false);
                        }
                    }
                });
    }

    public void getOldHistory(final IVerifiedMsgCallback callback) {
        if (mTagA == null) {
            get_Init(callback, true);
        } else if (mTagA == mTagZero) {
            // History is exhausted, so the callback gets a null list with code 0 and no request is
            // made.
            callback.onMsgQuery(null, 0, true);
        } else {
            // The copy is sent as the request bound, so the request does not use the stored marker
            // object itself.
            GregorianCalendar toTime = (GregorianCalendar) mTagA.clone();
            VerifiedGMessageList.queryGroupMessage(mGroupId, mTagZero,
                    toTime,
                    mContentType, mMaxCount, false, null, false, new Network.OnJsonResult() {
                        @Override
                        public void onJsonResult(long requestId, String response, int errorCode) {
                            if (errorCode == 0) {
                                ArrayList<VerifiedGChatData> msgList = parseMessageArrayByJson(response);
                                VerifiedGChatData.sortMsgList(msgList);

                                if (msgList.size() >= mMaxCount)
                                    mTagA = msgList.get(0).getMsgTime();
                                else
                                    mTagA = mTagZero;

                                callback.onMsgQuery(msgList, 0, true);
                            } else {
                                callback.onMsgQuery(null, errorCode, true);
                            }
                        }
                    });
        }
    }

    public boolean isUpdated() {
        if (mTagB != null) {
            return true;
        }
        return false;
    }
}
