/*
 * Provides a BaseApplication for the topic and event tests in which every host hook is empty or
 * returns null, 0 or false. Only the library's own application setup takes effect. Any code that
 * asks for the main activity class or the strategy gets null.
 */
package com.velvivex.itofoolibrary.chat;

import android.app.Activity;

import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.IStrategy;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.home.BabyProfileFragment;

import org.json.JSONObject;

import java.util.ArrayList;

/** The host's part for the topic tests while the app's own application does not build yet. */
public class TopicsTestApplication extends BaseApplication
{
	@Override protected void changeToForeground(Activity activity) { }
	@Override protected void changeToBackground(Activity activity) { }
	@Override public Class getMainActivityClass() { return null; }
	@Override public int getLaunchDrawable() { return 0; }
	@Override public IStrategy getStrategy() { return null; }
	@Override public boolean isApplicationGuardianCare() { return false; }
	@Override public void registerEventCreator() { }
	@Override public void initializeInstances() { }
	@Override public void addModuleApplication() { }
	@Override public BabyProfileFragment createBabyProfileFragment(int babyId) { return null; }
	@Override public void openEventActivity(BaseFragment fragment, JSONObject search, boolean editMode) { }
	@Override public void openKeyEventActivity(BaseFragment fragment, JSONObject search) { }
	@Override public void openWebViewApp(BaseFragment fragment, JSONObject info, ArrayList<Integer> ids) { }
	@Override public void openNativeApp(BaseFragment fragment, JSONObject info) { }
}
