/*
 * The row's detail is the app version from Network.getSystemInfo, or none when that info is
 * missing, and its badge follows the shared Network.hasNewVersion flag each time the row is drawn.
 * onClick shows a progress dialog and calls checkUpdate. The result updates that flag, redraws the
 * row, calls setBageSettingTab and shows one of three alerts.
 */
package com.velvivex.itofoolibrary.setting;

import android.util.Pair;
import android.view.View;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.itofoolibrary.network.Network;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The settings row "check for update": it shows this version, with a badge while a newer one is
 * known (Network.hasNewVersion). A tap asks the server again, keeps the answer, refreshes the badges
 * (setBageSettingTab, which the app gives) and tells the user.
 */
public abstract class SItemCheckUpdate extends ZListView.ZListSingleLineBadgeItem
{
	private static final String TAG_PROGRESS = "check_update_progress";

	protected BaseFragment mFragment;

	public SItemCheckUpdate(BaseFragment fragment)
	{
		super(R.string.setting_check_update_settings);
		mFragment = fragment;
		mDetail = Network.getSystemInfo() == null ? null : Network.getSystemInfo().getAppVersion();
	}

	/**
	 * Asks GET S/v1/app/update/?platform=android&version=&lt;this version&gt;; the answer is
	 * {"update":1} when a newer version is out, {"update":0} otherwise.
	 */
	public static void checkUpdate(BaseFragment fragment, Network.OnHttpResult callback)
	{
		ArrayList<Pair<String, Object>> query = new ArrayList<Pair<String, Object>>();
		query.add(new Pair<String, Object>("platform", "android"));
		// Without system info the version is sent as an empty string.
		query.add(new Pair<String, Object>("version", Network.getSystemInfo() == null ? "" : Network.getSystemInfo().getAppVersion()));
		Network.getInstance().httpMethodGet(Network.getInstance().getDomainSSLService() + "/v1/app/update/", query, callback);
	}

	/** Refreshes the badges that tell of a new version. */
	public abstract void setBageSettingTab();

	@Override
	public void refillView(View convertView)
	{
		// The badge is set from the shared flag before drawing, so any row redrawn after a check
		// shows its result.
		setBadge(Network.getInstance().hasNewVersion);
		super.refillView(convertView);
	}

	@Override
	public void onClick()
	{
		// getParentFragmentManager throws on a fragment that is not attached, so the tap is
		// ignored then.
		if (!mFragment.isAdded())
			return;
		ZDialogFragment.ZProgressDialogFragment.showProgress(mFragment.getParentFragmentManager(), TAG_PROGRESS, true);
		checkUpdate(mFragment, new Network.OnHttpResult()
		{
			@Override
			public void onHttpResult(long requestId, final JSONObject json, final int code)
			{
				mFragment.runOnResume(new BaseFragment.DoItOnResume()
				{
					@Override
					public void doIt()
					{
						ZDialogFragment.ZProgressDialogFragment.hideProgress(mFragment.getParentFragmentManager(), TAG_PROGRESS);
						// A non-zero code or a missing body shows the failure alert and leaves
						// hasNewVersion unchanged.
						if (code != 0 || json == null)
						{
							ZDialogFragment.showAlert(mFragment, R.string.setting_check_update_failed_settings, "check_update_alert");
							return;
						}
						// A missing or non-numeric "update" reads as 0, so only an explicit 1
						// counts as a new version.
						boolean hasNew = json.optInt("update") == 1;
						Network.getInstance().hasNewVersion = hasNew;
						setBadge(hasNew);
						View row = getItemView();
						if (row != null)
							refillView(row);
						setBageSettingTab();
						ZDialogFragment.showAlert(mFragment, hasNew ? R.string.setting_check_update_new_settings
								: R.string.setting_check_update_latest_settings, "check_update_alert");
					}
				});
			}
		});
	}
}
