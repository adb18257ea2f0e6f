/*
 * Shows the system notice list in a ListView whose adapter is backed directly by mNotices.
 * onViewCreated binds the views and the adapter, then query posts the same list request
 * SysNotification uses. The reply is applied through runOnResume, which refills mNotices,
 * refreshes the adapter and shows the empty view with either the empty or the failure text. Only
 * rc 0 counts as success, and a failed reply clears the list.
 */
package com.velvivex.itofoolibrary.sysnotification;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.network.Network;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The list of system notices (QUERYSYSNOTIFICATION {} answers {"notifications":[{"id","subject",
 * "read"}]}), newest as the server orders them; unread ones are shown in bold.
 */
public class SysNotificationListFragment extends ZFragment
{
	private final ArrayList<JSONObject> mNotices = new ArrayList<JSONObject>();
	private ArrayAdapter<JSONObject> mAdapter;
	private TextView mEmptyView;

	public static SysNotificationListFragment newInstance()
	{
		SysNotificationListFragment fragment = new SysNotificationListFragment();
		fragment.setArguments(new Bundle());
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.sysnotification_list_settings, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		setCustomTitle(R.string.sysnotification_title_settings);
		setBackButton();

		ListView listView = view.findViewById(R.id.sysnotification_list_settings);
		mEmptyView = view.findViewById(R.id.sysnotification_empty_settings);
		mAdapter = new ArrayAdapter<JSONObject>(requireContext(), R.layout.sysnotification_item_settings, mNotices)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// Reuses convertView when there is one; either way the view is cast to TextView,
				// so the item layout's root must be a TextView.
				TextView text = (TextView) (convertView != null ? convertView
						: LayoutInflater.from(parent.getContext()).inflate(R.layout.sysnotification_item_settings, parent, false));
				JSONObject notice = getItem(position);
				text.setText(Network.parseStringValue(notice, "subject", ""));
				// A notice without "read" counts as unread and is shown in bold.
				boolean read = Network.parseBooleanExValue(notice, "read", false);
				text.setTypeface(null, read ? android.graphics.Typeface.NORMAL : android.graphics.Typeface.BOLD);
				return text;
			}
		};
		listView.setAdapter(mAdapter);
		query();
	}

	private void query()
	{
		// the same list SysNotification reads
		Network.getInstance().postDataTask(null, "/v1/sysnotification/list/",
				new JSONObject(), new Network.OnOpResult()
		{
			@Override
			public void onOpResult(long requestId, String command, final JSONObject result, final int rc)
			{
				runOnResume(new BaseFragment.DoItOnResume()
				{
					@Override
					public void doIt()
					{
						// The reply can come after the view is destroyed; then the bound views are
						// stale and nothing is updated.
						if (getView() == null)
							return;
						// Each reply replaces the whole list, and entries that are not JSON
						// objects are skipped.
						mNotices.clear();
						JSONArray notices = rc == 0 ? Network.parseJSONArrayValue(result, "notifications") : null;
						if (notices != null)
						{
							for (int i = 0; i < notices.length(); i++)
							{
								if (notices.optJSONObject(i) != null)
									mNotices.add(notices.optJSONObject(i));
							}
						}
						mAdapter.notifyDataSetChanged();
						// With rc 0 but no "notifications" array the list is empty and the empty
						// text shows, not the failure text.
						mEmptyView.setText(rc == 0 ? R.string.sysnotification_empty_settings : R.string.sysnotification_failed_settings);
						mEmptyView.setVisibility(mNotices.isEmpty() ? View.VISIBLE : View.GONE);
					}
				});
			}
		});
	}
}
