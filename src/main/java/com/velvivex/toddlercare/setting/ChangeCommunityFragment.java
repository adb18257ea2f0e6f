/*
 * Lets the user pick one community from a radio list and save it, either right after login, when a
 * login JSON is passed in, or from settings. queryCommunity builds the id list from the
 * communityids object, posts it, and fills mItems with the returned communities. It chooses the
 * initial selection from stored preferences and the manager id. Row clicks keep exactly one item
 * selected and update selectedCommunityid. Save writes that id to preferences, then either shows a
 * login toast or, if the community changed, logs out and back in. The adapter shares the
 * fragment's mItems list, so changes made in the callback appear after notifyDataSetChanged.
 */
package com.velvivex.toddlercare.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.UserInfoList;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.SPUtility;
import com.velvivex.toddlercare.ItofooApplication;
import com.velvivex.toddlercare.MainActivity;
import com.velvivex.toddlercare.OnlineFragment;
import com.velvivex.toddlercare.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeCommunityFragment extends ZFragment implements
		AdapterView.OnItemClickListener {

	/**
	 * Argument key for the encoded login JSON; when it is present the screen runs in post-login
	 * mode.
	 */
	public static final String ARG_KEY_LOGININFO = "logininfo";

	private ListView mListView;
	private ChangeCommunityAdapter mAdapter;
	private ArrayList<InfoItem> mItems = new ArrayList<InfoItem>();
	/**
	 * Non-null only in post-login mode; the back button, the title and Save all branch on it.
	 */
	private JSONObject jsonObj;

	private JSONObject communityidsJson;
	/**
	 * Community id read from the "manager" field of communityids, 0 when absent; it picks the
	 * default selection and chooses the head or master wording in the login toast.
	 */
	private int manager;
	/**
	 * Community currently marked in the list; Save writes it to preferences.
	 */
	private int selectedCommunityid;
	/**
	 * Stored selection as read when the list loaded, before any default is applied; Save compares
	 * against it to decide whether to log in again.
	 */
	private int currentCommunityid;

	public static class InfoItem {
		public int communityid;
		public String name;
		public String logo;
		public boolean isSelected;
	}

	public static ChangeCommunityFragment newInstance(JSONObject json) {
		Bundle args = new Bundle();
		if (json != null) {
			args.putString(ARG_KEY_LOGININFO, Network.encodeJSONObject(json));
		}
		ChangeCommunityFragment fragment = new ChangeCommunityFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String value = getArguments().getString(ARG_KEY_LOGININFO);
		if (value != null) {
			jsonObj = Network.parseJSONObject(value);
		} else {
			jsonObj = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.listview, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setBackButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In post-login mode, back logs out instead of returning to the previous screen.
				if (jsonObj != null) {
					ItofooApplication.sharedApplication().unRegisterPush();
					Network.getInstance().logout();
				} else {
					popSelfFragment();
				}
			}
		});
		setRightTextButton(R.string.save,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!Network.isNetworkConnected()) {
							Toast.makeText(getActivity(),
									R.string.network_error_not_connected,
									Toast.LENGTH_SHORT).show();
							return;
						}
						if (mItems.isEmpty()) {
							return;
						}
						// Saved before the mode check, so both branches keep the choice.
						SPUtility.putInt("selectedCommunityid",
								selectedCommunityid);
						// mItems is non-empty here. It falls back to
						// the first item when nothing is marked selected.
						InfoItem item = mItems.get(0);
						for (InfoItem infoItem : mItems) {
							if (infoItem.isSelected) {
								item = infoItem;
								break;
							}
						}
						// After either branch, MainActivity.onLoginOkChanged runs, including when
						// Save only pops the fragment.
						if (jsonObj != null) {
							String format = getString(R.string.toast_admin_login_success);
							String text = String.format(format, item.name,
									manager == item.communityid ? getString(R.string.community_head)
											: getString(R.string.community_master));
							Toast.makeText(getActivity(), text,
									Toast.LENGTH_SHORT).show();
							ItofooApplication
									.updateShortcut(requireContext());
						} else {
							// setting change community trigger login again
							if (currentCommunityid != selectedCommunityid) {
								String text = getString(R.string.toast_change_community_success);
								Toast.makeText(getActivity(), text,
										Toast.LENGTH_SHORT).show();
								OnlineFragment.onLogout();
								ItofooApplication
										.updateShortcut(requireContext());
								OnlineFragment.onLogin();
							} else {
								popSelfFragment();
							}
						}
						((MainActivity) getActionBarBaseActivity()).onLoginOkChanged();
					}
				});
		if (jsonObj == null) {
			setCustomTitle(R.string.setting_change_community);
		} else {
			setCustomTitle(R.string.select_community);
		}
		mListView = (ListView) view.findViewById(R.id.list);
		mAdapter = new ChangeCommunityAdapter(mItems);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		// Settings mode falls back to UserInfoList.communityidsJson; with neither source no query
		// is made and the list stays empty.
		communityidsJson = jsonObj;
		if (communityidsJson == null) {
			communityidsJson = UserInfoList.communityidsJson;
		}
		if (communityidsJson != null) {
			queryCommunity();
		}
	}

	private void queryCommunity() {
		ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this,
				"ChangeCommunityFragment", false, 1000);
		// The request body is "query" set to "info" plus "communityid", the supermanager array
		// with manager appended when missing; for example, manager 5 and supermanager [2, 3] give
		// [2, 3, 5].
		JSONObject postJson = new JSONObject();
		try {
			postJson.put("query", "info");
			final JSONObject communityids = Network.getInstance()
					.parseJSONObjectValue(communityidsJson, "communityids");
			if (communityids != null) {
				manager = Network.getInstance().parseIntValue(communityids,
						"manager", 0);
				// The manager id is stored under "unitCommunityid" on every query, even when it is
				// 0.
				SPUtility.putInt("unitCommunityid", manager);
				JSONArray supermanager = Network.getInstance()
						.parseJSONArrayValue(communityids, "supermanager");

				if (manager != 0) {
					List<Integer> list = new ArrayList<Integer>();
					for (int i = 0; i < supermanager.length(); i++) {
						list.add(supermanager.optInt(i));
					}
					if (!list.contains(manager)) {
						supermanager.put(manager);
					}
				}

				postJson.put("communityid", supermanager);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Network.getInstance().postDataTask(
				ItofooProtocol.RequestCommand.QUERYCOMMUNITY.getCommand(),
				"kidsrun/service", postJson, new Network.OnOpResult() {
					@Override
					public void onOpResult(long id, String action,
							JSONObject result, int error) {
						ZDialogFragment.ZProgressDialogFragment
								.hideDelayedProgress(getFragmentManager(),
										"ChangeCommunityFragment");
						if (error == 0) {
							// The list is rebuilt only on success; on any error the previous items
							// stay.
							mItems.clear();
							selectedCommunityid = SPUtility.getInt(
									"selectedCommunityid", 0);
							// The snapshot is taken before the loop, which may replace a stored 0
							// with a default.
							currentCommunityid = selectedCommunityid;
							JSONArray jsonArray = Network.getInstance()
									.parseJSONArrayValue(result, "communities");
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jsonObject = jsonArray
										.optJSONObject(i);
								JSONObject infoObject = jsonObject
										.optJSONObject("info");
								InfoItem infoItem = new InfoItem();
								infoItem.communityid = infoObject
										.optInt("communityid");
								infoItem.name = infoObject.optString("name");
								infoItem.logo = infoObject.optString("logo");
								// Selection rules: with no stored id, the manager's community is
								// chosen; with no manager either, the first community; otherwise
								// the community that matches the stored id. A stored id missing
								// from the result leaves nothing marked, and Save then takes the
								// first item for its message.
								if (infoItem.communityid == manager
										&& selectedCommunityid == 0) {
									infoItem.isSelected = true;
									selectedCommunityid = infoItem.communityid;
								} else {
									infoItem.isSelected = false;
								}
								if (manager == 0 && i == 0
										&& selectedCommunityid == 0) {
									infoItem.isSelected = true;
									selectedCommunityid = infoItem.communityid;
								}
								if (selectedCommunityid != 0
										&& infoItem.communityid == selectedCommunityid) {
									infoItem.isSelected = true;
								}
								mItems.add(infoItem);
							}
							if (mAdapter != null) {
								mAdapter.notifyDataSetChanged();
							}
						}
					}
				});
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		// Clearing every flag first keeps exactly one item selected.
		for (InfoItem infoItem : mItems) {
			infoItem.isSelected = false;
		}
		mItems.get(i).isSelected = true;
		selectedCommunityid = mItems.get(i).communityid;
		mAdapter.notifyDataSetChanged();
	}

	private class ChangeCommunityAdapter extends BaseAdapter {

		ArrayList<InfoItem> mItems;

		/**
		 * Holds the same list object as the fragment, so items cleared and added in queryCommunity
		 * show here without a new adapter.
		 */
		public ChangeCommunityAdapter(ArrayList<InfoItem> items) {
			mItems = items;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public InfoItem getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = getActionBarBaseActivity().getLayoutInflater().inflate(
						R.layout.listitem_change_community, null);
				holder = new ViewHolder();
				holder.radio = (RadioButton) convertView
						.findViewById(R.id.radio);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			InfoItem item = getItem(position);
			holder.radio.setText(item.name);
			// The radio only mirrors isSelected; onItemClick is what records the choice.
			holder.radio.setChecked(item.isSelected);
			return convertView;
		}

		private final class ViewHolder {
			RadioButton radio;
		}
	}

}
