/*
 * Keeps the local list of a group's messages that await verification and keeps it in step with
 * group events, server queries and the user's own send, delete and confirm requests. Once
 * registerObserver runs, GroupList and KeeperList push events into the delegate methods. Each
 * handler drops events for other groups, updates the list, then forwards a notification to the
 * single IGChatDelegate. Pages of older and newest messages come from a VerifiedGMessage created
 * on first use, and their results return through onMsgQuery. setGroupId must run before any group
 * event or query arrives, because the handlers call equalsIgnoreCase on _groupId.
 */
package com.velvivex.toddlercare.interlocution.verified;

import com.velvivex.itofoolibrary.data.KeeperList;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.im.ChatMessage;
import com.velvivex.itofoolibrary.im.GroupInterface;
import com.velvivex.itofoolibrary.im.GroupList;
import com.velvivex.itofoolibrary.im.group.GroupChatDataExtra;
import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VerifiedGChatMessageData implements GroupInterface,
        GroupList.IGroupCloseDelegate,
        GroupList.IGroupMemberDelegate,
        GroupList.IGroupListDelegate,
        GroupList.IGroupMessageDelegate,
        GroupList.IGroupRecallDelegate,
        GroupList.IGroupVerifiedMsgDelegate,
        KeeperList.ToddlerCareListDelegate,
        VerifiedGMessage.IVerifiedMsgCallback {

    /**
     * Receives every notification this class raises; each notify helper returns without doing
     * anything when no delegate is set.
     */
    public interface IGChatDelegate {

        // Member Notify
        void onGroupKickSelf();

        void onGroupListChange();

        void onToddlerListChanged(int errorCode);

        void onGroupClose();

        // Message Notify

        void onMessageListChanged(boolean asyncToTop);

        void onMessageConfirmed(VerifiedGChatData msg);

        void onMessageAdded(VerifiedGChatData msg, boolean asyncToTop);

        void onMessageRemoved(VerifiedGChatData msg, int errorCode);

        void onGroupMessage(VerifiedGChatData msg);

        void onGroupActionDeleted(ArrayList<String> delList, int requesterId);

        void onGroupActionConfirmed(ArrayList<String> delList, int requesterId);

        void onGroupActionAdded(ArrayList<String> addList, int requesterId);

        // Query Notify
        void onSyncComplete(int errorCode, int addedMsgCount, boolean loadHistory);

        // Verified Notify
        void onResponseVerified(VerifiedGChatData data, int errorCode);

        void onVerifiedMessageDelete(VerifiedGChatData data, int errorCode);

        void onVerifiedMessageConfirm(VerifiedGChatData data, int errorCode);
    }

    /**
     * Only one listener is held, and setDelegate replaces any earlier one; it may stay null.
     */
    IGChatDelegate _delegate;
    /**
     * 内部参数设置
     */
    protected String _groupId;
    /**
     * Content filter handed to VerifiedGMessage when that object is created. Changing it later has
     * no effect until clear() drops mVerifiedGMsg.
     */
    protected String _contentType = "text/plain,image/*";
    /**
     * 外部参数
     */
    public GroupChatDataExtra _dataExtra = new GroupChatDataExtra();
    /**
     * Display list in message order. sortMessages runs only after query merges, so messages added
     * by events or sends are appended at the end unsorted.
     */
    final ArrayList<VerifiedGChatData> _msgArray = new ArrayList<>();
    /**
     * Id index over _msgArray. addMessage and removeMessage change both together, so each id
     * appears at most once in the list.
     */
    final HashMap<String, VerifiedGChatData> _msgMapId = new HashMap<>();
    private boolean mIsLoaded;
    /**
     * Holds the paging position for queries. clear() sets it to null, so the next query starts
     * again from a full initial fetch.
     */
    VerifiedGMessage mVerifiedGMsg;

    public void setDelegate(IGChatDelegate delegate) {
        this._delegate = delegate;
    }

    public void setGroupId(String groupId) {
        this._groupId = groupId;
    }

    public String getGroupId() {
        return _groupId;
    }

    protected JSONObject getSelfExtra() {
        return _dataExtra.getSelfExtra();
    }

    public boolean isLoaded() {
        return mIsLoaded;
    }

    /**
     * Calls loadData only on the first call after construction or clear() and returns true only on
     * that call. loadData does nothing in this class.
     */
    public boolean checkLoadData() {
        if (mIsLoaded)
            return false;
        mIsLoaded = true;
        loadData();
        return true;
    }

    public void loadData() {

    }

    public ArrayList<VerifiedGChatData> getMessages() {
        // Returns a new list so callers cannot change the internal order, but the message objects
        // inside it are the same ones this class holds.
        return new ArrayList<>(_msgArray);
    }

    /**
     * Resets the messages, the loaded flag and the paging state; the delegate and the group id are
     * kept.
     */
    public void clear() {
        _msgArray.clear();
        _msgMapId.clear();
        mIsLoaded = false;
        mVerifiedGMsg = null;
    }

    protected VerifiedGChatData findExistMsgById(String msgId) {
        return _msgMapId.get(msgId);
    }

    protected boolean isExistMsgById(String msgId) {
        return _msgMapId.get(msgId) != null;
    }

    public VerifiedGChatData findExistMsg(ChatMessage rhs) {
        return findExistMsgById(rhs.id);
    }

    /**
     * Returns the locally known messages for the given ids, in the array's order. Ids not in the
     * map are skipped, and a null or empty array gives an empty list. An id repeated in the array
     * yields the same message twice.
     */
    public ArrayList<VerifiedGChatData> findExistMsgByIds(JSONArray msgIds) {
        ArrayList<VerifiedGChatData> found = new ArrayList<>();
        if (msgIds != null && msgIds.length() > 0) {
            for (int i = 0; i < msgIds.length(); i++) {
                String msgId = msgIds.optString(i);
                if (msgId != null) {
                    if (_msgMapId.containsKey(msgId))
                        found.add(_msgMapId.get(msgId));
                }
            }
        }
        return found;
    }

    // Init
    public void registerObserver() {
        // Must be paired with unRegisterObserver, which removes the two registrations in reverse
        // order.
        GroupList.sInstance.addDelegate(this);
        KeeperList.getInstance().addDelegate(this);
    }

    public void unRegisterObserver() {
        KeeperList.getInstance().delDelegate(this);
        GroupList.sInstance.delDelegate(this);
    }

    // ToddlerListDelegate
    @Override
    public void onEndWithError(int errorCode) {
        // KeeperList errors are passed on to the delegate as a toddler-list change that carries
        // the error code.
        notifyToddlerListChanged(errorCode);
    }

    protected void notifyToddlerListChanged(int errorCode) {
        if (_delegate == null)
            return;
        _delegate.onToddlerListChanged(errorCode);
    }

    // GroupListDelegate
    @Override
    public void onGroupListChanged() {
        if (_delegate == null)
            return;
        _delegate.onGroupListChange();
    }

    @Override
    public void onGroupListSync(int errorCode) {
    }

    @Override
    public void onGroupJoinSelf(String groupId, JSONArray members) {
        if (!_groupId.equalsIgnoreCase(groupId))
            return;
    }

    @Override
    public void onGroupKickSelf(String groupId) {
        if (!_groupId.equalsIgnoreCase(groupId))
            return;
        if (_delegate == null)
            return;
        _delegate.onGroupKickSelf();
    }

    @Override
    public void onGroupAddMember(String groupId, JSONArray members) {
        if (!_groupId.equalsIgnoreCase(groupId))
            return;
    }

    @Override
    public void onGroupRemoveMember(String groupId, JSONArray members) {
        if (!_groupId.equalsIgnoreCase(groupId))
            return;
        // The member removal only changes the extra data, but the message list is redrawn so that
        // views pick up the change.
        _dataExtra.removeMembers(members);
        notifyMessageListChanged(true);
    }

    protected void notifyMessageListChanged(boolean asyncToTop) {
        if (_delegate == null)
            return;
        _delegate.onMessageListChanged(asyncToTop);
    }

    @Override
    public void onGroupClose(String groupId) {
        if (_groupId.equalsIgnoreCase(groupId) && _delegate != null)
            _delegate.onGroupClose();
    }

    // GroupMsgDelegate
    // MessageList:
    @Override
    public void onGroupMessage(String groupId, ChatMessage msg) {
        if (!_groupId.equalsIgnoreCase(groupId))
            return;
        if (findExistMsg(msg) != null)
            return; // 防止消息重复.
        // A pushed message is appended without sorting, and the delegate hears about it through
        // onGroupMessage, not onMessageAdded.
        VerifiedGChatData aMsg = VerifiedGChatData.fromGroupMessage(msg);
        addMessage(aMsg);
        notifyMessageReceived(aMsg);
    }

    @Override
    public void onGroupRecall(String groupId, JSONArray delList, JSONObject reqExtra) {
        if (!_groupId.equalsIgnoreCase(groupId))
            return;
        ArrayList<VerifiedGChatData> delMsgList = findExistMsgByIds(delList);
        for (VerifiedGChatData oneDelMsg : delMsgList) {
            // Recalled messages stay in the list and are only flagged as deleted. Ids the list
            // does not hold are ignored.
            oneDelMsg.mData.deleted = 1;
        }
        notifyMessageListChanged(true);
    }

    @Override
    public void onGroupVerifiedMsgAdded(String groupId, JSONArray msgList, JSONObject extra) {
        if (!_groupId.equalsIgnoreCase(groupId))
            return;
        // The added ids are not fetched or stored locally; only the delegate hears of them, with
        // the "user" field of extra (0 if absent) as requester.
        if (msgList == null || msgList.length() <= 0) {
            return;
        }
        ArrayList<String> addList = new ArrayList<>();
        for (int index = 0; index < msgList.length(); ++index) {
            String msgIds = msgList.optString(index);
            if (msgIds != null) {
                addList.add(msgIds);
            }
        }
        notifyGroupActionAdded(addList, extra.optInt("user"));
    }

    /**
     * Removes the known messages and returns their ids. It returns null, not an empty list, when
     * the input is empty or none of the ids are known, and callers use that to skip notifying.
     */
    private ArrayList<String> removeVerifiedMsgIds(JSONArray msgList) {
        if (msgList == null || msgList.length() == 0)
            return null;
        ArrayList<VerifiedGChatData> delMsgList = findExistMsgByIds(msgList);
        if (delMsgList.isEmpty())
            return null;
        ArrayList<String> delIds = new ArrayList<>();
        for (VerifiedGChatData delMsg : delMsgList) {
            removeMessage(delMsg);
            delIds.add(delMsg.getMessageId());
        }
        return delIds;
    }

    @Override
    public void onGroupVerifiedMsgPassed(String groupId, JSONArray msgList, JSONObject extra) {
        if (!_groupId.equalsIgnoreCase(groupId))
            return;
        // Approved messages leave this pending list; the delegate gets a list refresh and then the
        // confirmed ids.
        ArrayList<String> delIds = removeVerifiedMsgIds(msgList);
        if (delIds != null) {
            notifyMessageListChanged(true);
            notifyGroupActionConfirmed(delIds, extra.optInt("user"));
        }
    }

    @Override
    public void onGroupVerifiedMsgDeleted(String groupId, JSONArray msgList, JSONObject extra) {
        if (!_groupId.equalsIgnoreCase(groupId))
            return;
        // Same removal as the approved case, but the delegate is told the ids were deleted.
        ArrayList<String> delIds = removeVerifiedMsgIds(msgList);
        if (delIds != null) {
            notifyMessageListChanged(true);
            notifyGroupActionDeleted(delIds, extra.optInt("user"));
        }
    }

    // 消息查询操作.

    public boolean isUpdated() {
        // True once the paging object has recorded a newest-message time, which happens only after
        // a query returns at least one message.
        if (mVerifiedGMsg != null && mVerifiedGMsg.isUpdated())
            return true;
        else
            return false;
    }

    /**
     * The result arrives later through onMsgQuery with loadHistory set to true.
     */
    public void getOldMessages() {
        if (mVerifiedGMsg == null)
            mVerifiedGMsg = new VerifiedGMessage(_groupId, _contentType);
        mVerifiedGMsg.getOldHistory(this);
    }

    public void getNewMessages() {
        if (mVerifiedGMsg == null)
            mVerifiedGMsg = new VerifiedGMessage(_groupId, _contentType);
        // The group is marked read and its push state cleared at once, before the newest-message
        // query answers.
        mVerifiedGMsg.getNewest(this);
        GroupList.sInstance.setGroupRead(_groupId);
        GroupList.sInstance.notifyGroupReadChanged(_groupId);
        GroupList.sInstance.clearGroupPushMsg(_groupId);
        GroupList.sInstance.notifyGroupPush(_groupId, null);
    }

    // @Override VerifiedMsgCallback
    @Override
    public void onMsgQuery(ArrayList<VerifiedGChatData> msgList, int errorCode, boolean loadHistory) {
        // Merges a page into the list. For an id already present, an incoming copy with a later
        // time replaces the old entry and counts as added. Example: stored at time 10 and incoming
        // at 15 is replaced, count 1; an incoming copy at 10 or 5 is skipped. On error the list is
        // null, so only onSyncComplete fires.
        int addedMsgCount = 0;
        if (msgList != null && !msgList.isEmpty()) {
            for (VerifiedGChatData aMsg : msgList) {
                VerifiedGChatData existMsg = findExistMsgById(aMsg.getMessageId());
                if (existMsg != null) {
                    Calendar existTime = existMsg.getMsgTime();
                    // 相同编号消息, 只有已经存在的消息时间早于要加入的消息时才替换.
                    if (existTime.before(aMsg.getMsgTime()))
                        removeMessage(existMsg);
                    else
                        continue;
                }
                addMessage(aMsg);
                ++addedMsgCount;
            }
            // Needed because the page can fall before messages that pushes or sends already
            // appended.
            sortMessages();
            notifyMessageListChanged(true);
        }
        notifySyncComplete(errorCode, addedMsgCount, loadHistory);
    }

    protected void notifySyncComplete(int errorCode, int addedMsgCount, boolean loadHistory) {
        if (_delegate == null)
            return;
        _delegate.onSyncComplete(errorCode, addedMsgCount, loadHistory);
    }

    // DataUtil
    protected void notifyMessageAdded(VerifiedGChatData msg) {
        if (_delegate == null) return;
        _delegate.onMessageAdded(msg, true);
    }

    protected void notifyMessageRemove(VerifiedGChatData msg, int errorCode) {
        if (_delegate == null) return;
        _delegate.onMessageRemoved(msg, errorCode);
    }

    protected void notifyMessageConfirmed(VerifiedGChatData msg) {
        if (_delegate == null) return;
        _delegate.onMessageConfirmed(msg);
    }

    protected void notifyVerifiedResponse(VerifiedGChatData data, int errorCode) {
        if (_delegate == null) return;
        _delegate.onResponseVerified(data, errorCode);
    }

    protected void notifyVerifiedMessageDelete(VerifiedGChatData data, int errorCode) {
        if (_delegate == null) return;
        _delegate.onVerifiedMessageDelete(data, errorCode);
    }

    protected void notifyVerifiedMessageConfirm(VerifiedGChatData data, int errorCode) {
        if (_delegate == null) return;
        _delegate.onVerifiedMessageConfirm(data, errorCode);
    }

    protected void notifyGroupActionAdded(ArrayList<String> addList, int requesterId) {
        if (_delegate == null) return;
        _delegate.onGroupActionAdded(addList, requesterId);
    }

    protected void notifyGroupActionConfirmed(ArrayList<String> delList, int requesterId) {
        if (_delegate == null) return;
        _delegate.onGroupActionConfirmed(delList, requesterId);
    }

    protected void notifyGroupActionDeleted(ArrayList<String> delList, int requesterId) {
        if (_delegate == null) return;
        _delegate.onGroupActionDeleted(delList, requesterId);
    }

    protected void notifyMessageReceived(VerifiedGChatData aMsg) {
        if (_delegate == null)
            return;
        _delegate.onGroupMessage(aMsg);
    }

    /**
     * The first entry for an id wins; a later add with the same id is ignored, so callers that
     * want to replace must remove first.
     */
    protected void addMessage(VerifiedGChatData msg) {
        if (_msgMapId.containsKey(msg.getMessageId()))
            return;
        _msgArray.add(msg);
        _msgMapId.put(msg.getMessageId(), msg);
    }

    protected void removeMessage(VerifiedGChatData msg) {
        // The map entry is dropped only if the list actually held the message, so the two
        // collections do not drift apart.
        if (_msgArray.remove(msg))
            _msgMapId.remove(msg.getMessageId());
    }

    protected void sortMessages() {
        VerifiedGChatData.sortMsgList(_msgArray);
    }

    // Send Msg
    public void sendMessage(String msg) {
        // Builds a plain-text message from the current user with the self extra; the network send
        // and local insert happen in sendVerifiedData.
        ChatMessage cmsg = new ChatMessage(Network.getInstance().getUserId(), msg, Mime.MIME_PLAN_TEXT.getMimeType(), getSelfExtra(), null);
        final VerifiedGChatData clientMsg = new VerifiedGChatData(cmsg);
        sendVerifiedData(getGroupId(), clientMsg);
    }

    private void sendVerifiedData(String groupId, final VerifiedGChatData clientMsg) {
        // Each send gets a fresh random id, which becomes the message's key in _msgMapId.
        clientMsg.mData.id = UUID.randomUUID().toString();
        VerifiedGMessageList.sendChatMessage(groupId, clientMsg.mData, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long requestId, String response, int errorCode) {
                // On success the server's verified id and time are applied. msgtime is in seconds
                // and setTimeInMillis needs milliseconds, so 12.5 becomes 12500.
                if (errorCode == 0) {
                    JSONObject result = Network.parseJSONObject(response);
                    if (result != null) {
                        clientMsg.verifiedId = result.optInt("verifiedid");
                        if (result.has("msgtime")) {
                            double timemSeconds = result.optDouble("msgtime");
                            timemSeconds *= 1000;
                            clientMsg.mData.time.setTimeInMillis((long) timemSeconds);
                        }
                    }
                    // The message is added only if its id is not yet in the list, so it is not
                    // inserted twice.
                    if (!isExistMsgById(clientMsg.getMessageId())) {
                        addMessage(clientMsg);
                        notifyMessageAdded(clientMsg);
                    }
                }
                // The delegate always gets the raw result code, on success and on failure.
                notifyVerifiedResponse(clientMsg, errorCode);
            }
        });
    }

    public void sendImage(final String imagePath) {
        final ChatMessage msg = ChatMessage.msgFromImage(Network.getInstance().getUserId(), "", imagePath, getSelfExtra());
        final VerifiedGChatData clientMsg = new VerifiedGChatData(msg);
        // Uploads the image first. On success the returned url is written into the message's
        // content JSON before the verified send. A failed upload is reported as -2 and nothing is
        // sent.
        GroupList.sInstance.sendGroupAccessoryWithCallback(getGroupId(), msg, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long requestId, String response, int errorCode) {
                if (errorCode == 0) {
                    JSONObject result = Network.parseJSONObject(response);
                    JSONObject resultNew = Network.parseJSONObject(msg.content);
                    try {
                        resultNew.put("url", result.optString("url"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    msg.content = Network.encodeJSONObject(resultNew);
                    sendVerifiedData(getGroupId(), clientMsg);
                } else {
                    notifyVerifiedResponse(clientMsg, -2);
                }
            }
        });
    }

    public void sendImageUrl(String imageUrl) {
        // The image is already hosted, so no upload step is needed and the verified send starts at
        // once.
        ChatMessage msg = ChatMessage.msgFromImage(Network.getInstance().getUserId(), "", imageUrl, getSelfExtra());
        final VerifiedGChatData clientMsg = new VerifiedGChatData(msg);
        sendVerifiedData(getGroupId(), clientMsg);
    }

    // 删除消息
    public void deleteMessage(final VerifiedGChatData msg) {
        // The server call uses verifiedId. The local removal and onMessageRemoved happen only on
        // success, while onVerifiedMessageDelete fires either way.
        VerifiedGMessageList.delChatMessage(getGroupId(), msg.verifiedId, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long requestId, String response, int errorCode) {
                if (errorCode == 0) {
                    removeMessage(msg);
                    notifyMessageRemove(msg, errorCode);
                }
                notifyVerifiedMessageDelete(msg, errorCode);
            }
        });
    }

    public void confirmMessage(final VerifiedGChatData msg) {
        // On success the message is taken out, its verification fields are cleared and it gets the
        // server time. It is then appended again, without sorting, if its id is now absent;
        // otherwise the group is marked read. onVerifiedMessageConfirm fires whatever the result.
        VerifiedGMessageList.verifyChatMessage(getGroupId(), msg, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long requestId, String response, int errorCode) {
                if (errorCode == 0) {
                    removeMessage(msg);
                    msg.verifiedId = 0;
                    msg.isVerified = false;
                    JSONObject result = Network.parseJSONObject(response);
                    if (result != null && result.has("msgtime")) {
                        double timemSeconds = result.optDouble("msgtime");
                        timemSeconds *= 1000;
                        msg.mData.time.setTimeInMillis((long) timemSeconds);
                    }
                    if (!isExistMsgById(msg.getMessageId()))
                        addMessage(msg);
                    else
                        GroupList.sInstance.setGroupRead(getGroupId());
                    notifyMessageConfirmed(msg);
                }
                notifyVerifiedMessageConfirm(msg, errorCode);
            }
        });
    }

    public void confirmWithEditMessage(VerifiedGChatData msg) {
        confirmMessage(msg);
    }
}
