/*
 * Builds the chat's arguments by joining the trip arguments of BaseDelegateFragment with the chat
 * arguments for the trip's group id and the group's JSON text. onCreate restores that group object
 * from the arguments when the parent has not set it. onViewCreated makes a title tap call
 * onClickShowDialog only when canShowUnitDialog allows it.
 */
package com.velvivex.itofoolibrary.schoolbus.group;

import android.os.Bundle;
import android.view.View;

import com.velvivex.itofoolibrary.im.group.BaseChatFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.schoolbus.SchoolBus;
import com.velvivex.itofoolibrary.schoolbus.fragment.BaseDelegateFragment;

import org.json.JSONObject;

/**
 * The group chat of a bus trip ("vehicle.map" groups). The group object travels in the arguments,
 * since a trip's group may not be in the group list yet. A tap on the title offers the unit's
 * dialog where the app allows it (canShowUnitDialog, onClickShowDialog).
 */
public abstract class GroupChatFragment extends com.velvivex.itofoolibrary.interlocution.group.GroupChatFragment
{
	public static final String ARG_KEY_GROUP_EXTRA = "arg_key_group_extra";

	/** The arguments of the chat of groupId, whose group object is group. */
	public static Bundle createArgumentWithExtra(String groupId, JSONObject group)
	{
		Bundle args = BaseChatFragment.createArgument(groupId);
		if (group != null)
			args.putString(ARG_KEY_GROUP_EXTRA, group.toString());
		return args;
	}

	/** The arguments of the chat of a running trip (see BaseDelegateFragment.createArgument). */
	public static Bundle createArgument(int keeperId, int direction, String eventKey, JSONObject vehicle, JSONObject group)
	{
		Bundle args = BaseDelegateFragment.createArgument(keeperId, direction, eventKey, vehicle, group);
		// putAll copies every chat key over the trip bundle, so a key present in both takes the
		// chat value; the group id comes from SchoolBus.getGroupId(group).
		args.putAll(createArgumentWithExtra(SchoolBus.getGroupId(group), group));
		return args;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The check runs after super.onCreate and keeps a group object already set there; the
		// arguments are parsed only when it is still null.
		if (mJsonGroupWithExtra == null && getArguments() != null)
			mJsonGroupWithExtra = Network.parseJSONObject(getArguments().getString(ARG_KEY_GROUP_EXTRA));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		TitleClick click = new TitleClick();
		// Without a title view no listener is set, and taps do nothing.
		if (getTitleBarTitle() != null)
			getTitleBarTitle().setOnClickListener(click);
	}

	private class TitleClick implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			if (canShowUnitDialog())
				onClickShowDialog();
		}
	}

	/** Whether a tap on the title offers the unit's dialog. */
	protected abstract boolean canShowUnitDialog();

	protected abstract void onClickShowDialog();
}
