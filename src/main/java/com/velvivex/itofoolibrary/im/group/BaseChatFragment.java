/*
 * Forms the base of a group chat screen. createArgument packs a group id into a Bundle, onCreate
 * reads it back and fetches that group's JSON from GroupList, and subclasses replace the cached
 * group through updateSelfGroupData when they learn of a newer one. It also gives subclasses an
 * alert dialog and a short toast.
 */
package com.velvivex.itofoolibrary.im.group;

import android.os.Bundle;
import android.widget.Toast;

import com.velvivex.itofoolibrary.chat.ChatIMEFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.im.GroupList;

import org.json.JSONObject;

/**
 * A chat screen of one IM group. The group id travels in the arguments; the group object (with
 * its "extra") is read from GroupList and kept up to date through updateSelfGroupData.
 */
public abstract class BaseChatFragment extends ChatIMEFragment
{
	public static final String ARG_KEY_GROUP_ID = "arg_key_group_id";
	private static final String TAG_ALERT = "base_chat_alert";

	protected String mGroupId;
	protected JSONObject mJsonGroupWithExtra;

	public static Bundle createArgument(String groupId)
	{
		Bundle args = new Bundle();
		args.putString(ARG_KEY_GROUP_ID, groupId);
		return args;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Without arguments the id stays null, and the GroupList lookup is then made with null.
		mGroupId = (args != null) ? args.getString(ARG_KEY_GROUP_ID) : null;
		mJsonGroupWithExtra = GroupList.sInstance.getIMGroupById(mGroupId);
	}

	public String getGroupId()
	{
		// Falls back to the arguments when called before onCreate has stored the id.
		if (mGroupId == null && getArguments() != null)
			mGroupId = getArguments().getString(ARG_KEY_GROUP_ID);
		return mGroupId;
	}

	public JSONObject getJsonGroupWithExtra()
	{
		return mJsonGroupWithExtra;
	}

	protected void updateSelfGroupData(JSONObject jsonGroup)
	{
		mJsonGroupWithExtra = jsonGroup;
	}

	public void showAlert(String message)
	{
		ZDialogFragment.ZAlertViewFragment.newInstance(message).show(getParentFragmentManager(), TAG_ALERT);
	}

	public void toast(String message)
	{
		// Skipped while the fragment has no activity, since a toast needs one to show in.
		if (getActivity() != null)
			Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
	}
}
