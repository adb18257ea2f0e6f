/*
 * Implements the library's ToddlerCareService interface by forwarding each call into this module.
 * Authorization state goes to CommunityAuthHelper and its dialog helper, role questions go to
 * EventOperation, and medicine reminders go to MedicineRemind. The remaining methods build screens
 * in one of three ways: a fragment with arguments, a push or back-stack pop inside the caller's
 * FragmentManager, or a BaseReflectActivity launch. That launch is described by a ReflectData
 * carrying the fragment class, its arguments and a tag equal to the class name. The class keeps no
 * fields, so every answer comes from those singletons and static helpers.
 */
package com.velvivex.toddlercare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.BaseReflectActivity;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.router.ToddlerCareService;
import com.velvivex.toddlercare.data.MedicineRemind;
import com.velvivex.toddlercare.data.event.EventOperation;
import com.velvivex.toddlercare.event.EventPermission;
import com.velvivex.toddlercare.event.report.ReportBatchSelectorFragment;
import com.velvivex.toddlercare.event.survey.SurveyCopySelectorFragment;
import com.velvivex.toddlercare.home.BabyProfileFragment;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthDialogUtils;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthHelper;
import com.velvivex.toddlercare.ui.children.DevelopmentProcessFragment;

import org.json.JSONObject;

public class ToddlerCareServiceImpl implements ToddlerCareService {
    @Override
    public void getCommunityAuth() {
        CommunityAuthHelper.getInstance().getCommunityAuth(null);
    }

    @Override
    public boolean isAuthExpired() {
        return CommunityAuthHelper.getInstance().isAuthExpired();
    }

    @Override
    public void showCommunityAuthDialog(FragmentActivity activity) {
        CommunityAuthDialogUtils.showCommunityAuthDialog(activity);
    }

    @Override
    public void showPermissionAlert(FragmentManager fragmentManager) {
        EventPermission.showPermissionAlert(fragmentManager);
    }

    @Override
    public void resetAuthExpired() {
        // Resets the flag through setAuthExpired(false); this is the same flag the delete checks
        // in Strategy read.
        CommunityAuthHelper.getInstance().setAuthExpired(false);
    }

    @Override
    public boolean isUnitHeader() {
        return EventOperation.isUnitHeader();
    }

    @Override
    public boolean isProxyUnit() {
        return EventOperation.isProxyUnit();
    }

    @Override
    public boolean isSelfUnit() {
        return EventOperation.isSelfUnit();
    }

    @Override
    public boolean isManager() {
        return EventOperation.isManager();
    }

    @Override
    public boolean isUnitManager() {
        return EventOperation.isUnitManager();
    }

    @Override
    public void removeOtherActivity() {
        // The activity is started from the application context rather than an Activity, so
        // FLAG_ACTIVITY_NEW_TASK is required. RESET_TASK_IF_NEEDED lets an existing task for
        // MainActivity be reset when it is brought forward.
        Intent intent = new Intent(BaseApplication.sharedApplication(),MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        BaseApplication.sharedApplication().startActivity(intent);
    }

    @Override
    public void queryMedicineEvent() {
        MedicineRemind.sInstance.queryMedicineEvent();
    }

    @Override
    public void cancelMedicineRemind() {
        MedicineRemind.sInstance.cancelAllWork();
    }

    @Override
    public DevelopmentProcessFragment createDevelopmentProcessFragment(int babyId) {
        Bundle args = new Bundle();
        // The baby id travels under the "babyid" key, which the fragment must read back under the
        // same name.
        args.putInt("babyid",babyId);
        DevelopmentProcessFragment developmentProcessFragment = new DevelopmentProcessFragment();
        developmentProcessFragment.setArguments(args);
        return developmentProcessFragment;
    }

    @Override
    public void jump2BabyProfile(ZFragment fragment, int userid) {
        // requireFragmentManager throws IllegalStateException when the fragment is not attached,
        // so this must run while it is.
        FragmentManager fragmentManager = fragment.requireFragmentManager();
        Fragment profileFragment = fragmentManager.findFragmentByTag(BabyProfileFragment.class.getName());
        // An existing profile fragment is reused. The back stack is popped down to the entry named
        // after its class, and flag 0 keeps that entry rather than popping it too.
        if (profileFragment != null){
            fragmentManager.popBackStackImmediate(profileFragment.getClass().getName(), 0);
        }else{
            // With no profile fragment present, a new one for userid is pushed from the calling
            // fragment.
            fragment.pushZFragment(BabyProfileFragment.newInstance(userid));
        }
    }

    @Override
    public void surveyCopy(Activity activity, JSONObject surveyObj) {
        Bundle args = new Bundle();
        // A Bundle cannot hold a JSONObject, so the survey is stored as an encoded string.
        // selectAll is set true for the selector fragment to read.
        args.putString("survey_event", Network.encodeJSONObject(surveyObj));
        args.putBoolean("selectAll",true);
        BaseReflectActivity.ReflectData data = new BaseReflectActivity.ReflectData();
        data.args = args;
        data.clz = SurveyCopySelectorFragment.class;
        // Using the class name as the tag matches the batchDiary launch below.
        data.tag = data.clz.getName();
        BaseReflectActivity.startReflectActivity(activity,data);
    }

    @Override
    public void batchDiary(FragmentActivity activity, int babyId) {
        BaseReflectActivity.ReflectData data = new BaseReflectActivity.ReflectData();
        // Arguments come from the fragment's own createArguments, so their keys stay defined in
        // one place.
        data.args = ReportBatchSelectorFragment.createArguments(babyId);
        data.clz = ReportBatchSelectorFragment.class;
        data.tag = data.clz.getName();
        BaseReflectActivity.startReflectActivity(activity, data);
    }

}
