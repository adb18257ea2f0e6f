/*
 * Full-screen photo viewer for a verified group chat. It takes every non-deleted image message
 * from the chat data cached in VerifiedGMessageList for the group, and opens at the one picked by
 * the arguments. A verified message is matched by its verified ID, and an unverified one by its
 * message ID. Every photo is treated as a remote URL taken from getMediaUrl. The arguments must
 * come from createArguments; if they are missing or don't fit the verified flag, the fragment pops
 * itself.
 */
package com.velvivex.toddlercare.interlocution.verified.viewphoto;

import android.os.Bundle;

import com.velvivex.itofoo.eventparse.Media;
import com.velvivex.itofoolibrary.chat.viewphoto.BaseViewPhotoFragment;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.toddlercare.interlocution.verified.VerifiedGChatData;
import com.velvivex.toddlercare.interlocution.verified.VerifiedGChatMessageData;
import com.velvivex.toddlercare.interlocution.verified.VerifiedGMessageList;

public class VerifiedGChatViewPhotoFragment extends BaseViewPhotoFragment<VerifiedGChatData> {
    
    static final String ARG_KEY_INIT_GROUP_ID = "arg_key_init_group_id";
    static final String ARG_KEY_INIT_MSG_ID = "arg_key_init_msg_id";//未通过审核的Msg
    static final String ARG_KEY_INIT_MSG_IS_VERIFIED = "arg_key_init_msg_is_verified";
    static final String ARG_KEY_INIT_MSG_VERIFIED_ID = "arg_key_init_msg_verified_id";//已通过审核的verified Id
    
    String mGroupId = null;
    String mMsgId = null;
    boolean mIsVerified = false;
    int mVerifiedId = 0;
    
    /**
     * Builds the bundle that onCreate reads. Pass msgId for an unverified message, or a non-zero
     * verifiedId for a verified one.
     */
    public static Bundle createArguments(String groupId, String msgId, boolean isVerified, int verifiedId) {
        Bundle arguments = new Bundle();
        arguments.putString(ARG_KEY_INIT_GROUP_ID, groupId);
        arguments.putString(ARG_KEY_INIT_MSG_ID, msgId);
        arguments.putBoolean(ARG_KEY_INIT_MSG_IS_VERIFIED, isVerified);
        arguments.putInt(ARG_KEY_INIT_MSG_VERIFIED_ID, verifiedId);
        return arguments;
    }
    
    public static VerifiedGChatViewPhotoFragment newInstance(Bundle arguments) {
        VerifiedGChatViewPhotoFragment fragment = new VerifiedGChatViewPhotoFragment();
        
        fragment.setArguments(arguments);
        
        return fragment;
    }

    @Override
    public boolean isPhotoItemLocal(VerifiedGChatData e) {
        return false;
    }

    @Override
    public boolean isPhotoItemUrl(VerifiedGChatData e) {
        return true;
    }

    @Override
    public String getPhotoItemContent(VerifiedGChatData e) {
        return e.getMediaUrl();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle arguments = getArguments();
        // With no arguments there is nothing to show, so the fragment removes itself.
        if (arguments == null) {
            popSelfFragment();
            return;
        }
        
        mGroupId = arguments.getString(ARG_KEY_INIT_GROUP_ID, null);
        mMsgId = arguments.getString(ARG_KEY_INIT_MSG_ID, null);
        mIsVerified = arguments.getBoolean(ARG_KEY_INIT_MSG_IS_VERIFIED, false);
        mVerifiedId = arguments.getInt(ARG_KEY_INIT_MSG_VERIFIED_ID, 0);
        
        // A verified ID of 0 counts as absent. For example, isVerified=true with verifiedId=0 pops
        // the fragment, but isVerified=false with a msgId passes.
        if (mGroupId == null || (!mIsVerified && mMsgId == null) || (mIsVerified && mVerifiedId == 0)) {
            popSelfFragment();
            return;
        }
        
        // Resets the base-class list and start position before refilling them from the cache.
        mPhotoIndex = 0;
        mPhotoItems.clear();

        VerifiedGChatMessageData chatData = VerifiedGMessageList.sInstance.getUsingChatDataByGroupId(mGroupId);
        // With no cached data for the group, the list stays empty and the index stays 0.
        if (chatData != null) {
            for (VerifiedGChatData msg : chatData.getMessages()) {
                // Deleted messages are skipped before counting, so indices cover only the visible
                // images.
                if (msg.isdeleted()) {
                    continue;
                }
                Mime mime = Mime.getMimeByType(msg.getMime());
                // Three kinds of MIME count as images: the plain image MIME, any type
                // Media.isMimeImage accepts, and the duplicate-image MIME.
                if (mime != null && (Mime.MIME_IMAGE.equals(mime) || Media.isMimeImage(mime) ||
                        Mime.MIME_DUPLICATE_IMAGE.equals(mime))) {
                    if (mIsVerified) {
                        if (msg.getVerified() && (msg.getVerifiedId() == mVerifiedId)) {
                            // Size before add() is the index this message will get. For example,
                            // the third image found gives index 2. If several messages match, the
                            // last one wins; if none match, the index stays 0.
                            mPhotoIndex = mPhotoItems.size();
                        }
                    } else {
                        // Message IDs are compared ignoring case.
                        if (!msg.getVerified() && (msg.getMessageId().equalsIgnoreCase(mMsgId))) {
                            mPhotoIndex = mPhotoItems.size();
                        }
                    }
                    mPhotoItems.add(msg);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
