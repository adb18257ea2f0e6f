/*
 * Reads the trip's settings back from the fragment arguments that createArgument builds, parsing
 * the vehicle and group JSON once and caching them in fields. setGroupVehicleClosed and
 * resetGroupVehicleClosed change the cached group and write its text back into the arguments, so a
 * screen rebuilt from those arguments sees the same flag. DelegateTemplate passes activity results
 * down to every child fragment.
 */
package com.velvivex.itofoolibrary.schoolbus.fragment;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.schoolbus.SchoolBus;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A screen of one running bus trip. Its arguments (createArgument) name the keeper who runs it,
 * the direction (0 to school, 1 home), the key of the trip's events, the vehicle and the trip's
 * group. Results of the screens it starts for the trip reach its child screens through
 * _delegateTemplate.
 */
public abstract class BaseDelegateFragment extends ZFragment
{
	public static final String ARG_KEEPER_ID = "arg_keeper_id";
	public static final String ARG_DIRECTION = "arg_direction";
	public static final String ARG_EVENT_KEY = "arg_event_key";
	public static final String ARG_VEHICLE = "arg_vehicle";
	public static final String ARG_VEHICLE_GROUP = "arg_vehicle_group";
	/** Set in the trip's group while this user closes it, so that a reconnect does not reopen it. */
	public static final String KEY_GROUP_CLOSED = "closed";

	/**
	 * Parsed on the first get and cached; edits to the returned object are kept here until they
	 * are written back to the arguments.
	 */
	private JSONObject mVehicle;
	private JSONObject mVehicleGroup;

	protected final DelegateTemplate _delegateTemplate = new DelegateTemplate();

	/** Hands activity results on to the child screens of this screen. */
	public class DelegateTemplate
	{
		public void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			// getChildFragmentManager throws when the fragment is not attached, so results that
			// arrive after detaching are dropped.
			if (!isAdded())
				return;
			for (Fragment child : getChildFragmentManager().getFragments())
				child.onActivityResult(requestCode, resultCode, data);
		}
	}

	public static Bundle createArgument(int keeperId, int direction, String eventKey, JSONObject vehicle, JSONObject group)
	{
		Bundle args = new Bundle();
		args.putInt(ARG_KEEPER_ID, keeperId);
		args.putInt(ARG_DIRECTION, direction);
		args.putString(ARG_EVENT_KEY, eventKey);
		// An absent vehicle or group leaves its key out, and the getters then return an empty
		// JSONObject.
		if (vehicle != null)
			args.putString(ARG_VEHICLE, vehicle.toString());
		if (group != null)
			args.putString(ARG_VEHICLE_GROUP, group.toString());
		return args;
	}

	private Bundle args()
	{
		Bundle args = getArguments();
		// With no arguments set, reads see the defaults (0 for ints, null for strings), and writes
		// go to a throwaway bundle that is not kept.
		return args != null ? args : new Bundle();
	}

	public int getKeeperId()
	{
		return args().getInt(ARG_KEEPER_ID);
	}

	/** 0 on the way to school, 1 on the way home. */
	public int getDirection()
	{
		return args().getInt(ARG_DIRECTION);
	}

	public String getEventKey()
	{
		return args().getString(ARG_EVENT_KEY);
	}

	public JSONObject getVehicle()
	{
		if (mVehicle == null)
		{
			mVehicle = Network.parseJSONObject(args().getString(ARG_VEHICLE));
			// A null parse result is replaced by an empty object, so callers never get null.
			if (mVehicle == null)
				mVehicle = new JSONObject();
		}
		return mVehicle;
	}

	public JSONObject getVehicleGroup()
	{
		if (mVehicleGroup == null)
		{
			mVehicleGroup = Network.parseJSONObject(args().getString(ARG_VEHICLE_GROUP));
			if (mVehicleGroup == null)
				mVehicleGroup = new JSONObject();
		}
		return mVehicleGroup;
	}

	/** The children of the vehicle; an empty array when it names none. */
	public JSONArray getVehicleChildren()
	{
		JSONArray children = SchoolBus.getVehicleChildren(getVehicle());
		return children != null ? children : new JSONArray();
	}

	/** True when this user is the keeper who runs the trip. */
	public boolean isSelfOwner()
	{
		// With no keeper id in the arguments, getKeeperId returns 0, so the comparison is made
		// against 0.
		return getKeeperId() == Network.getInstance().getUserId();
	}

	public void setGroupVehicleClosed()
	{
		Network.jsonObjectPut(getVehicleGroup(), KEY_GROUP_CLOSED, 1);
		// Writing the text back keeps the flag in the arguments, which the fragment keeps across
		// recreation, while the cached object keeps it for this instance.
		args().putString(ARG_VEHICLE_GROUP, getVehicleGroup().toString());
	}

	public void resetGroupVehicleClosed()
	{
		getVehicleGroup().remove(KEY_GROUP_CLOSED);
		args().putString(ARG_VEHICLE_GROUP, getVehicleGroup().toString());
	}
}
