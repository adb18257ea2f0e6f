/*
 * The contract the app implements and registers through AppRouter.setRouterMap with
 * ToddlerCareService.class as the key. Library code fetches it with
 * AppRouter.get().service(ToddlerCareService.class) and calls these methods. Nothing here
 * implements them, and service throws if the app never registered one.
 */
package com.velvivex.itofoolibrary.router;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.velvivex.itofoolibrary.children.DevelopmentProcessFragment;
import com.velvivex.itofoolibrary.common.ZFragment;

import org.json.JSONObject;

/**
 * What the library asks of the app through AppRouter: the community licence state and dialog,
 * the user's roles, and screens that only the app can open.
 */
public interface ToddlerCareService
{
	void getCommunityAuth();
	boolean isAuthExpired();
	void showCommunityAuthDialog(FragmentActivity activity);
	void showPermissionAlert(FragmentManager fragmentManager);
	void resetAuthExpired();
	boolean isUnitHeader();
	boolean isProxyUnit();
	boolean isSelfUnit();
	boolean isManager();
	boolean isUnitManager();
	void removeOtherActivity();
	void queryMedicineEvent();
	void cancelMedicineRemind();
	DevelopmentProcessFragment createDevelopmentProcessFragment(int babyId);
	void jump2BabyProfile(ZFragment fragment, int userid);
	void surveyCopy(Activity activity, JSONObject surveyObj);
	void batchDiary(FragmentActivity activity, int babyId);
}
