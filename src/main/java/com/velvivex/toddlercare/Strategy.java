/*
 * Supplies app-specific permission and configuration answers to the shared library through
 * IStrategy. The delete checks for posts, replies and group chat messages all start from
 * CommunityAuthHelper's expiry flag. They then compare the message author with Network's current
 * user id, and for posts and replies fall back to the current user's identity as looked up in
 * UserInfoList. Community id, map favoring and profile navigation are read from or forwarded to
 * other singletons, and two members return fixed answers.
 */
package com.velvivex.toddlercare;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velvivex.itofoolibrary.IStrategy;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.InterlocutionMsg;
import com.velvivex.itofoolibrary.data.ReplyInterlocution;
import com.velvivex.itofoolibrary.data.UserInfo;
import com.velvivex.itofoolibrary.data.UserInfoList;
import com.velvivex.itofoolibrary.im.ChatMessage;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.SPUtility;
import com.velvivex.toddlercare.home.BabyProfileFragment;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthHelper;

import org.json.JSONObject;

public class Strategy implements IStrategy {
    @Override
    public void showBabyProfile(Context context, int userid) {
        // A null context returns quietly instead of failing when the activity is started.
        if (context == null)
            return;
        Intent intent = new Intent();
        intent.setClass(context, BabyProfileActivity.class);
        // The fragment arguments travel as one nested Bundle under the "args" extra rather than as
        // separate extras.
        Bundle bundle = BabyProfileFragment.createArguments(userid);
        intent.putExtra("args", bundle);
        context.startActivity(intent);
    }

    @Override
    public boolean canDelInterlocution(InterlocutionMsg msg) {
        // Once authorization has expired nobody may delete, not even the author.
        if(!CommunityAuthHelper.getInstance().isAuthExpired()){
            if (msg.getUserId() == Network.getInstance().getUserId())
                return true;
            // messages posted with identity 2 or higher may be deleted by identities 3, 4 and 5
            if (msg.getIdentity() >= 2){
                int userId = Network.getInstance().getUserId();
                UserInfo userInfo = UserInfoList.getInstance().getUserInfoById(userId);
                // A current user missing from UserInfoList gets no moderator rights, so the check
                // falls through to false.
                if (userInfo != null){
                    if(userInfo.identity == 3 || userInfo.identity == 4 || userInfo.identity == 5){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean canDelReplyInterlocution(ReplyInterlocution msg) {
        if(!CommunityAuthHelper.getInstance().isAuthExpired()){
            if (msg.user == Network.getInstance().getUserId())
                return true;
            // replies posted with identity 2 or higher may be deleted by identities 3, 4 and 5
            if (msg.identity >= 2){
                int userId = Network.getInstance().getUserId();
                UserInfo userInfo = UserInfoList.getInstance().getUserInfoById(userId);
                if (userInfo != null){
                    if(userInfo.identity == 3 || userInfo.identity == 4 || userInfo.identity == 5){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean canDelGroupInterlocution(ChatMessage msg) {
        if(!CommunityAuthHelper.getInstance().isAuthExpired()){
            // Group chat messages may be deleted only by their author; identity is not consulted
            // here.
            return msg.getUserId() == Network.getInstance().getUserId();
        }
        return false;
    }

    @Override
    public boolean canExportMessageToPDF() {
        // No authorization expiry check applies here; only the current user's identity decides.
        int userId = Network.getInstance().getUserId();
        UserInfo userInfo = UserInfoList.getInstance().getUserInfoById(userId);
        if (userInfo != null){
            if(userInfo.identity == 3 || userInfo.identity == 4 || userInfo.identity == 5){
                return true;
            }
        }
        return false;
    }

    @Override
    public String getCommunityId() {
        int communityId = BabyList.getInstance().getCommunityId();
        // Zero counts as no community. For example, if BabyList reports 0 and the stored
        // "selectedCommunityid" is 12, "12" is returned; if both are 0 the result is "0".
        if (communityId == 0) {
            communityId = SPUtility.getInt("selectedCommunityid", 0);
        }
        return String.format("%d", communityId);
    }

    @Override
    public boolean isMapFavorEnabled() {
        return MapFavorConfig.sInstance.isMapFavorEnabled();
    }

    @Override
    public JSONObject getCommunityDepartments() {
        return null;
    }

    @Override
    public boolean isEventNotificationEnabled(int type, int category) {
        return false;
    }
}
