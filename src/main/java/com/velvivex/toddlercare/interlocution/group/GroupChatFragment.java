/*
 * Group chat screen that adds audit handling and multi-group forwarding on top of the library's
 * group chat. When the view is created, unit managers in verified groups get an audit-check action
 * bar. Other users whose permission needs reply audit see a one-time alert, and the flag for it is
 * kept in the arguments bundle. To forward, forwardMessage stores the message in mForwardMsg and
 * opens CommunityPersonalSelectFragment with itself as listener. The selection then returns to
 * onSelectedBabyList, which has sendForwardMessages post the stored message to each chosen baby's
 * group.
 */
package com.velvivex.toddlercare.interlocution.group;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.KeeperList;
import com.velvivex.itofoolibrary.data.KeeperPermission;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.im.ChatMessage;
import com.velvivex.itofoolibrary.im.GroupList;
import com.velvivex.itofoolibrary.im.group.GroupChatDataExtra;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.common.SelectMoreBabyFragment;
import com.velvivex.toddlercare.interlocution.verified.VerifiedGChatFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GroupChatFragment extends com.velvivex.itofoolibrary.interlocution.group.GroupChatFragment implements SelectMoreBabyFragment.OnSelectedBabyListener {
    public static GroupChatFragment newInstance(String groupId) {
        GroupChatFragment chatFragment = new GroupChatFragment();
        chatFragment.setArguments(createArgument(groupId));
        return chatFragment;
    }

    /**
     * The flag lives in the arguments bundle, so it stays with the fragment's arguments rather
     * than in a field.
     */
    public static final String ARG_KEY_TODDLER_ONCE_AUDIT = "arg_key_toddler_once_audit";

    /**
     * Reads false until setOnceAudit has run, because getBoolean defaults to false for an absent
     * key.
     */
    public boolean getOnceAudit() {
        return getArguments().getBoolean(ARG_KEY_TODDLER_ONCE_AUDIT);
    }

    public void setOnceAudit() {
        getArguments().putBoolean(ARG_KEY_TODDLER_ONCE_AUDIT, true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // In the guardian-care application, neither the audit bar nor the alert is set up.
        if (BaseApplication.sharedApplication().isApplicationGuardianCare())
            return;

        if (isUnitManager()) {
            if (hasVerified())
                showAuditCheckBar();
        } else {
            // The permission is looked up for the current user id; a null result means no alert.
            KeeperPermission kp = KeeperList.getInstance().getPermissionById(Network.getInstance().getUserId());
            if (kp != null && kp.isInterlocutionReplyNeedsAudit()) {
                // The flag is set before the alert is shown, so a second onViewCreated on the same
                // arguments does not show it again.
                if (!getOnceAudit()) {
                    setOnceAudit();
                    showAuditAlert();
                }
            }
        }
    }

    protected boolean hasVerified() {
        // True only when the group JSON exists, has "verified", and that value is 1.
        return mJsonGroupWithExtra != null && mJsonGroupWithExtra.has("verified") && mJsonGroupWithExtra.optInt("verified") == 1;
    }

    protected void showAuditCheckBar() {
        // The left bar is restored before the audit layout replaces it, and both buttons in the
        // new layout are then wired up.
        super.restoreBarLeft();
        super.setLeftLLView(R.layout.actionbar_audit_check);

        super.getLeftLLView().findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popSelfFragment();
            }
        });
        super.getLeftLLView().findViewById(R.id.audit_check).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToAuditChat();
            }
        });

    }

    protected void showAuditAlert() {
        ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name, R.string.interlocution_review_tip, new ZDialogFragment.OnDialogButtonClickListener() {
            @Override
            public void doPositiveClick() {
                switchToAuditChat();
            }

            @Override
            public void doNegativeClick() {

            }
        }).show(requireFragmentManager(), "dlg_chat_audit_alert");
    }

    protected void switchToAuditChat() {
        // Pops first so that the verified chat for the same group id replaces this screen instead
        // of stacking above it.
        popSelfFragment();

        VerifiedGChatFragment chatFragment = VerifiedGChatFragment.newInstance(getGroupId());
        pushZFragment(chatFragment);
    }

    public GroupChatFragment() {
    }

    @Override
    public boolean canForwardMsg(ChatMessage msg) {
        //不能转发已删除
        if(msg.isdeleted() == true || msg.isLocal() == true){
            return false;
        }
        // Only non-empty plain text from a community personal group can be forwarded, and only if
        // some other baby is left to receive it.
        if (Mime.isMimePlainText(msg.getContentType())) {
            if (TextUtils.isEmpty(msg.getContent()))
                return false;
            if (!"community.personal.group.chat".equalsIgnoreCase(getJsonGroupWithExtra().optString("tag")))
                return false;
            //不转发到自己群
            int idThisBaby = getPersonalGroupBabyId(getJsonGroupWithExtra());
            // For example, babies [3,8] with this group belonging to 3 leaves [8] and returns
            // true; with only baby 3 it returns false.
            ArrayList<Integer> selectList = new ArrayList<>();
            for (int id: BabyData.getInstance().getAllBabyIds())
                if (id != idThisBaby)
                    selectList.add(id);
            return !selectList.isEmpty();
        } else if(Mime.isMimeImage(msg.getContentType())) {
            // Images, like every other content type, return false here.
            return false;
        }
        return false;
    }

    /**
     * Returns extra.basicinfo.id, or 0 when extra or basicinfo is absent; the group itself must be
     * non-null.
     */
    public static int getPersonalGroupBabyId(JSONObject group) {
        JSONObject groupExtra = group.optJSONObject("extra");
        JSONObject basicInfo = (groupExtra != null) ? groupExtra.optJSONObject("basicinfo") : null;
        return (basicInfo != null) ? basicInfo.optInt("id") : 0;
    }

    //转发给多个群发自己
    @Override
    protected void forwardMessage(ChatMessage msg) {
        // Stored here because the selection screen answers later, through onSelectedBabyList,
        // which reads this field.
        mForwardMsg = msg;

        int idThisBaby = getPersonalGroupBabyId(getJsonGroupWithExtra());
        ArrayList<Integer> selectList = new ArrayList<>();
        for (int id: BabyData.getInstance().getAllBabyIds()) {
            if (id != idThisBaby)
                selectList.add(id);
        }
        // If no other baby exists, no selection screen opens.
        if (selectList.isEmpty()) {
            return;
        }

        Bundle bundle = new Bundle();
        // The ids of every baby except this group's own are passed to the selection screen under
        // "alreadySelectList".
        bundle.putIntegerArrayList("alreadySelectList", selectList);
        // This fragment is registered as listener, so the final selection comes back to
        // onSelectedBabyList.
        CommunityPersonalSelectFragment forwardFragment = CommunityPersonalSelectFragment.newInstance(bundle, this);
        pushZFragment(forwardFragment);
    }

    ChatMessage mForwardMsg;
    @Override
    public void onSelectedBabyList(final SelectMoreBabyFragment fragment, final ArrayList<Integer> selectList) {
        // Does nothing for an empty selection or when no message was stored by forwardMessage.
        if (selectList.isEmpty() || mForwardMsg == null)
            return;

        sendForwardMessages(selectList);
    }

    protected void sendForwardMessages(ArrayList<Integer> idList) {
        // Same connectivity gate as the selection screen; on failure, nothing is sent and only the
        // error toast appears.
        if (!Network.isNetworkConnected() || GroupList.sInstance.getWsApplicatonStatus() != 2) {
            Toast.makeText(getContext(), R.string.network_error_not_connected, Toast.LENGTH_SHORT).show();
            return;
        }

        ArrayList<JSONObject> communityPersonalList = GroupList.sInstance.getIMGroupListByTag("community.personal.group.chat");
        Map<Integer, JSONObject> groupMap = new HashMap<>();
        if (communityPersonalList != null && !communityPersonalList.isEmpty()) {
            for (JSONObject group : communityPersonalList) {
                if (group == null)
                    continue;
                JSONObject groupExtra = group.optJSONObject("extra");
                JSONObject basicInfo = groupExtra != null ? groupExtra.optJSONObject("basicinfo") : null;
                if (basicInfo != null)
                    groupMap.put(basicInfo.optInt("id"), group);
            }
        }

        // Babies with no indexed group or no basicinfo get no chatDataExtra and are skipped
        // without notice.
        for (Integer id: idList) {
            JSONObject group = groupMap.get(id);
            String groupId = null;
            GroupChatDataExtra chatDataExtra = null;
            if (group != null) {
                groupId = group.optString("groupid");
                JSONObject groupExtra = group.optJSONObject("extra");
                JSONObject basicInfo = groupExtra != null ? groupExtra.optJSONObject("basicinfo") : null;
                if (basicInfo != null)
                    chatDataExtra = new GroupChatDataExtra(basicInfo.optJSONObject("data"));
            }
            if (chatDataExtra == null)
                continue;

            // Messages for the group already open are sent through this fragment's own send
            // methods; other groups get a new ChatMessage carrying that group's self extra.
            if (getGroupId().equalsIgnoreCase(groupId)) {
                if (Mime.isMimePlainText(mForwardMsg.getContentType())) {
                    sendMessage(mForwardMsg.content);
                } else if (Mime.isMimeImage(mForwardMsg.getContentType())) {
                    sendImageUrl(mForwardMsg.getMediaUrl());
                }
            } else {
                if (Mime.isMimePlainText(mForwardMsg.getContentType())) {
                    ChatMessage msg = new ChatMessage(Network.getInstance().getUserId(),
                            mForwardMsg.content,
                            mForwardMsg.contentType,
                            chatDataExtra.getSelfExtra(),
                            null);
                    GroupList.sInstance.sendGroupMessage(groupId, msg);
                } else if (Mime.isMimeImage(mForwardMsg.getContentType())) {
                    String mediaUrl = mForwardMsg.getMediaUrl();
                    // The image is re-sent by its existing media URL with empty text.
                    ChatMessage msg = ChatMessage.msgFromImage(Network.getInstance().getUserId(), "",
                            mediaUrl, chatDataExtra.getSelfExtra());
                    GroupList.sInstance.sendGroupMessage(groupId, msg);
                }
            }
        }

        // Shown once after the loop whenever the connectivity check passed, however many ids were
        // skipped.
        Toast.makeText(getContext(), R.string.forward_success, Toast.LENGTH_LONG).show();
    }
}
