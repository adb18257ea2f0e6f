/*
 * Shared state for school bus trips, reached by screens through delegates. The vehicle list comes
 * in through onBusList. Trips enter through startBusGroup and leave through stopBusGroup or when
 * their IM group closes, and running trips are saved to Setting so onLogin can take them back.
 * Device position is requested from the GPS and network providers while a screen asks for it or
 * any trip is listening. Each fix is stored, posted to every listening group and passed to the
 * location delegates.
 */
package com.velvivex.itofoolibrary.schoolbus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.velvivex.itofoolibrary.data.Setting;
import com.velvivex.itofoolibrary.im.GroupList;
import com.velvivex.itofoolibrary.network.Network;

/**
 * The school buses of the community, the trips running now and the device's position.
 * A vehicle is {"id", "name", "logo", "data":{"children":[{"baby", "name", "logo", "sex", "link",
 * "mainguardian"}], "teachers":[{"user", "logo", "nickname", "account"}]}}; a running trip is
 * {"code", "keeperid", "direction", "eventkey", "vehicle", "group":{"groupid", "name", "starttime"}}.
 * The app's subclass reads the list; this class asks for one vehicle or trip:
 * <pre>
 *   GET {service}/app/vehicle/{id}/              {"vehicle":vehicle}
 *   PUT {service}/app/vehicle/{id}/              {"name", "vehicle"}: 403, 404, 412 (stale), 423 (running)
 *   GET {service}/app/vehicle/path/group/{id}/   a running trip, or {"code":1081}
 * </pre>
 * While the user drives a trip, each position goes to its group:
 * POST {gateway}/im/group/{group}/location/ {"latitude", "longitude"}.
 */
public abstract class SchoolBus
{
	/**
	 * The Setting key under which running trips are saved as {"trips":[trip, ...]}.
	 */
	private static final String SETTING_RUNNING = "SCHOOLBUS_RUNNING";
	/**
	 * Minimum time between location updates, 10000 ms; no minimum distance is set.
	 */
	private static final long LOCATION_INTERVAL = 10000L;
	
	/**
	 * Returned by getInstance; nothing in this class assigns it.
	 */
	protected static SchoolBus sInstance;
	
	/**
	 * A marker type for delegates; the delegates helper picks out the subinterface each event is
	 * meant for.
	 */
	public interface ISchoolBusDelegate
	{
	}
	
	public interface IVehicleDelegate extends ISchoolBusDelegate
	{
		void onVehicleOpen(JSONObject vehicle);
		void onVehicleClose(JSONObject vehicle);
		void onVehicleRemove(JSONObject vehicle);
	}
	
	public interface ILocationDelegate extends ISchoolBusDelegate
	{
		void onLocationChanged(Location location);
		void onGroupLocation(String groupId, Location location);
		void onWebSocketOpen();
		void onWebSocketConnecting();
		void onWebSocketClose();
	}
	
	/**
	 * Holds no duplicates, because addDelegate checks before adding.
	 */
	protected final ArrayList<ISchoolBusDelegate> mDelegates = new ArrayList<ISchoolBusDelegate>();
	protected JSONArray mVehicleList;
	
	/**
	 * Running trips keyed by group id; the whole map is saved to Setting on every start and stop.
	 */
	private final HashMap<String, JSONObject> mRunningGroups = new HashMap<String, JSONObject>();
	/**
	 * Groups that get each new position posted to the server.
	 */
	private final HashSet<String> mListeningGroups = new HashSet<String>();
	/**
	 * Set when updates start and cleared by stopUpdates. isLocationServiceRunning tests only this,
	 * not whether any provider was enabled.
	 */
	private LocationManager mLocationManager;
	/**
	 * True while a screen has asked for position; it keeps updates running after the last group
	 * stops listening.
	 */
	private boolean mScreenLocation;
	/**
	 * The last fix from the listener, or a last-known location when no fix has been seen yet.
	 */
	private Location mCurrentLocation;
	
	private final LocationListener mLocationListener = new LocationListener()
	{
		@Override
		public void onLocationChanged(Location location)
		{
			// Stored first, so a group that starts listening later gets this fix at once.
			mCurrentLocation = location;
			for(String groupId : mListeningGroups)
				sendGroupLocation(groupId, location);
			for(ILocationDelegate delegate : delegates(ILocationDelegate.class))
				delegate.onLocationChanged(location);
		}
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}
		
		@Override
		public void onProviderEnabled(String provider)
		{
		}
		
		@Override
		public void onProviderDisabled(String provider)
		{
		}
	};
	
	private final GroupList.IGroupCloseDelegate mGroupCloseDelegate = new GroupList.IGroupCloseDelegate()
	{
		@Override
		public void onGroupClose(String groupId)
		{
			// Only the groups of running trips end a trip; other IM groups closing are ignored.
			JSONObject running = mRunningGroups.get(groupId);
			if(null != running)
				stopBusGroup(getVehicleId(running.optJSONObject("vehicle")), groupId);
		}
	};
	
	public static SchoolBus getInstance()
	{
		return sInstance;
	}
	
	/* ********** reading vehicles ********** */
	
	public static int getVehicleId(JSONObject vehicle)
	{
		// Gives 0 for a null vehicle or for one without an id, because optInt defaults to 0.
		return (null != vehicle) ? vehicle.optInt("id") : 0;
	}
	
	public static String getVehicleName(JSONObject vehicle)
	{
		return (null != vehicle) ? vehicle.optString("name", "") : "";
	}
	
	public static String getVehicleLogo(JSONObject vehicle)
	{
		return (null != vehicle) ? vehicle.optString("logo", "") : "";
	}
	
	private static JSONObject data(JSONObject vehicle)
	{
		return (null != vehicle) ? vehicle.optJSONObject("data") : null;
	}
	
	public static JSONArray getVehicleChildren(JSONObject vehicle)
	{
		JSONObject data = data(vehicle);
		// Never null: a missing list gives a fresh empty array that is not attached to the
		// vehicle, so adding to it changes nothing stored.
		return (null != data && null != data.optJSONArray("children")) ? data.optJSONArray("children") : new JSONArray();
	}
	
	public static JSONArray getVehicleTeachers(JSONObject vehicle)
	{
		JSONObject data = data(vehicle);
		return (null != data && null != data.optJSONArray("teachers")) ? data.optJSONArray("teachers") : new JSONArray();
	}
	
	public static int getChildId(JSONObject child)
	{
		return (null != child) ? child.optInt("baby") : 0;
	}
	
	public static String getChildName(JSONObject child)
	{
		return (null != child) ? child.optString("name", "") : "";
	}
	
	public static String getChildLogo(JSONObject child)
	{
		return (null != child) ? child.optString("logo", "") : "";
	}
	
	public static String getChildSex(JSONObject child)
	{
		return (null != child) ? child.optString("sex", "") : "";
	}
	
	public static String getGroupId(JSONObject group)
	{
		return (null != group) ? group.optString("groupid", "") : "";
	}
	
	public static String getGroupName(JSONObject group)
	{
		return (null != group) ? group.optString("name", "") : "";
	}
	
	/**
	 * The nickname, or the account when there is none.
	 */
	public static String formatTeacherShowName(FragmentActivity activity, String account, String nickname)
	{
		// An empty or null nickname falls back to the account, and a null account gives an empty
		// string.
		return !TextUtils.isEmpty(nickname) ? nickname : (null != account ? account : "");
	}
	
	public int getVehicleCount()
	{
		return (null != mVehicleList) ? mVehicleList.length() : 0;
	}
	
	public JSONObject getVehicleByIndex(int index)
	{
		return (null != mVehicleList) ? mVehicleList.optJSONObject(index) : null;
	}
	
	public JSONObject getVehicleById(int vehicleId)
	{
		// A linear search of the list; the first match wins, and null is returned when there is
		// none.
		for(int i = 0; i < getVehicleCount(); i++)
		{
			JSONObject vehicle = getVehicleByIndex(i);
			if(getVehicleId(vehicle) == vehicleId)
				return vehicle;
		}
		return null;
	}
	
	/**
	 * Takes the vehicle list the server sent; vehicles that are gone are removed.
	 */
	public void onBusList(JSONArray vehicles)
	{
		JSONArray old = mVehicleList;
		// The new list replaces the old one before the loop, because getVehicleById below searches
		// the new list. A null list is stored as empty, so every old vehicle then counts as
		// removed.
		mVehicleList = (null != vehicles) ? vehicles : new JSONArray();
		for(int i = 0; null != old && i < old.length(); i++)
		{
			JSONObject vehicle = old.optJSONObject(i);
			// Example: old ids 1, 2, 3 and new ids 1, 3 send onVehicleRemove for vehicle 2 only;
			// newly added vehicles raise no event.
			if(null != vehicle && null == getVehicleById(getVehicleId(vehicle)))
			{
				for(IVehicleDelegate delegate : delegates(IVehicleDelegate.class))
					delegate.onVehicleRemove(vehicle);
			}
		}
	}
	
	/**
	 * Replaces the stored copy of a vehicle (same id) by a newer one.
	 */
	public void updateVehicle(JSONObject vehicle)
	{
		// Only the first vehicle with the same id is replaced; an unknown id adds nothing.
		int vehicleId = getVehicleId(vehicle);
		for(int i = 0; i < getVehicleCount(); i++)
		{
			if(getVehicleId(getVehicleByIndex(i)) == vehicleId)
			{
				try
				{
					mVehicleList.put(i, vehicle);
				}
				catch(org.json.JSONException e)
				{
					e.printStackTrace();
				}
				return;
			}
		}
	}
	
	/* ********** delegates ********** */
	
	public void addDelegate(ISchoolBusDelegate delegate)
	{
		if(null != delegate && !mDelegates.contains(delegate))
			mDelegates.add(delegate);
	}
	
	public void delDelegate(ISchoolBusDelegate delegate)
	{
		mDelegates.remove(delegate);
	}
	
	@SuppressWarnings("unchecked")
	private <T> ArrayList<T> delegates(Class<T> type)
	{
		ArrayList<T> result = new ArrayList<T>();
		// Iterates a copy, so a delegate may add or remove delegates from inside its callback.
		for(ISchoolBusDelegate delegate : new ArrayList<ISchoolBusDelegate>(mDelegates))
		{
			if(type.isInstance(delegate))
				result.add((T)delegate);
		}
		return result;
	}
	
	/**
	 * Closing a trip's IM group ends the trip here.
	 */
	public void registerGroupDelegate()
	{
		// Pair with unregisterGroupDelegate; closing a group ends a trip only while this is
		// registered.
		GroupList.sInstance.addDelegate(mGroupCloseDelegate);
	}
	
	public void unregisterGroupDelegate()
	{
		GroupList.sInstance.delDelegate(mGroupCloseDelegate);
	}
	
	/* ********** trips ********** */
	
	/**
	 * A trip started: {"keeperid", "direction", "eventkey", "vehicle", "group"}.
	 */
	public void startBusGroup(JSONObject trip)
	{
		String groupId = getGroupId(trip.optJSONObject("group"));
		// A trip without a group id is dropped without notice; a repeated group id replaces the
		// earlier trip.
		if(groupId.isEmpty())
			return;
		mRunningGroups.put(groupId, trip);
		saveRunning();
		for(IVehicleDelegate delegate : delegates(IVehicleDelegate.class))
			delegate.onVehicleOpen(trip.optJSONObject("vehicle"));
	}
	
	public void stopBusGroup(int vehicleId, String groupId)
	{
		JSONObject trip = mRunningGroups.remove(groupId);
		// The trip also stops listening. Updates end only when no other group listens and no
		// screen has asked for position.
		mListeningGroups.remove(groupId);
		if(mListeningGroups.isEmpty() && !mScreenLocation)
			stopUpdates();
		saveRunning();
		// An unknown group falls back to the listed vehicle with that id, which may be null and is
		// passed on as it is.
		JSONObject vehicle = (null != trip) ? trip.optJSONObject("vehicle") : getVehicleById(vehicleId);
		for(IVehicleDelegate delegate : delegates(IVehicleDelegate.class))
			delegate.onVehicleClose(vehicle);
	}
	
	public JSONObject getRunningVehicleByGroup(String groupId)
	{
		return mRunningGroups.get(groupId);
	}
	
	/**
	 * The group of the trip the user drives, null when none runs.
	 */
	public String getSelfRunningGroupId()
	{
		// Finds the first running trip whose keeperid equals the signed-in user id; when several
		// match, HashMap order decides.
		int self = Network.getInstance().getUserId();
		for(String groupId : mRunningGroups.keySet())
		{
			if(mRunningGroups.get(groupId).optInt("keeperid") == self)
				return groupId;
		}
		return null;
	}
	
	private void saveRunning()
	{
		JSONArray trips = new JSONArray();
		for(JSONObject trip : mRunningGroups.values())
			trips.put(trip);
		// The whole map is written each time, so the saved trips always mirror mRunningGroups.
		Setting.sInstance.setJSONObjectSettingByKey(SETTING_RUNNING, Network.createJSONObject("trips", trips));
	}
	
	/**
	 * Takes back the trips that were running when the app last stopped.
	 */
	public void checkVehicleGroupRunningSetting()
	{
		JSONObject saved = Setting.sInstance.getJSONObjectSettingByKey(SETTING_RUNNING);
		JSONArray trips = (null != saved) ? saved.optJSONArray("trips") : null;
		for(int i = 0; null != trips && i < trips.length(); i++)
		{
			JSONObject trip = trips.optJSONObject(i);
			String groupId = (null != trip) ? getGroupId(trip.optJSONObject("group")) : "";
			// Trips already in memory win over saved ones, and saved entries without a group id
			// are skipped. Delegates are not told, and no position listening starts.
			if(!groupId.isEmpty() && !mRunningGroups.containsKey(groupId))
				mRunningGroups.put(groupId, trip);
		}
	}
	
	public void onLogin()
	{
		checkVehicleGroupRunningSetting();
	}
	
	public void onLogout()
	{
		// Delegates are cleared too, so screens must add themselves again. The trips saved in
		// Setting are left for the next onLogin.
		mRunningGroups.clear();
		mListeningGroups.clear();
		mDelegates.clear();
		stopUpdates();
		mCurrentLocation = null;
	}
	
	/* ********** position ********** */
	
	public static Location getDefaultLocation()
	{
		// A new Location carrying only the passive provider name; its coordinates are 0.
		return new Location(LocationManager.PASSIVE_PROVIDER);
	}
	
	public Location getCurrentLocation()
	{
		return mCurrentLocation;
	}
	
	public boolean isLocationServiceRunning()
	{
		return null != mLocationManager;
	}
	
	@SuppressLint("MissingPermission")
	private void requestUpdates()
	{
		// Tries GPS, then network. Disabled providers are skipped, and a failure on one is logged
		// without stopping the other.
		for(String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
		{
			try
			{
				if(!mLocationManager.isProviderEnabled(provider))
					continue;
				// Listener callbacks run on the main looper.
				mLocationManager.requestLocationUpdates(provider, LOCATION_INTERVAL, 0, mLocationListener, Looper.getMainLooper());
				Location last = mLocationManager.getLastKnownLocation(provider);
				// A last-known location only fills an empty mCurrentLocation, so the GPS one,
				// tried first, wins over the network one.
				if(null != last && null == mCurrentLocation)
					mCurrentLocation = last;
			}
			catch(SecurityException | IllegalArgumentException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	private void stopUpdates()
	{
		if(null != mLocationManager)
			mLocationManager.removeUpdates(mLocationListener);
		// Clearing the manager makes the next startLocationService build a new one and request
		// updates again.
		mLocationManager = null;
	}
	
	public void startLocationService(FragmentActivity activity)
	{
		// The flag is set even when updates already run, so a screen that joins a trip's listening
		// keeps them alive.
		mScreenLocation = true;
		// An existing manager means updates already run, so nothing is requested again;
		// checkLocationListener is the call that renews them.
		if(null != mLocationManager || null == activity)
			return;
		mLocationManager = (LocationManager)activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		if(null != mLocationManager)
			requestUpdates();
	}
	
	/**
	 * Asks for updates again, e.g. after the user allowed location.
	 */
	public void checkLocationListener(FragmentActivity activity)
	{
		if(null == mLocationManager)
			return;
		// Removes the listener before requesting, so it is not registered twice for a provider.
		mLocationManager.removeUpdates(mLocationListener);
		requestUpdates();
	}
	
	/**
	 * Stops the device position unless a trip still sends it.
	 */
	public void stopLocationService(FragmentActivity activity)
	{
		mScreenLocation = false;
		if(mListeningGroups.isEmpty())
			stopUpdates();
	}
	
	public boolean isGroupBackgroundLocationListening(String groupId)
	{
		return mListeningGroups.contains(groupId);
	}
	
	public void startGroupBackgroundLocation(FragmentActivity activity, int vehicleId, String groupId)
	{
		mListeningGroups.add(groupId);
		// startLocationService sets mScreenLocation, so the old value is restored; a trip alone
		// does not count as a screen asking for position.
		boolean screen = mScreenLocation;
		startLocationService(activity);
		mScreenLocation = screen;
		// The stored fix is sent at once, so the group gets a position before the next update
		// arrives.
		if(null != mCurrentLocation)
			sendGroupLocation(groupId, mCurrentLocation);
	}
	
	public void stopGroupBackgroundLocation(FragmentActivity activity, int vehicleId, String groupId)
	{
		mListeningGroups.remove(groupId);
		if(mListeningGroups.isEmpty() && !mScreenLocation)
			stopUpdates();
	}
	
	private static void sendGroupLocation(String groupId, Location location)
	{
		JSONObject body = new JSONObject();
		Network.jsonObjectPut(body, "latitude", location.getLatitude());
		Network.jsonObjectPut(body, "longitude", location.getLongitude());
		String url = Network.getInstance().getDomainSSLGateway() + "/im/group/" + groupId + "/location/";
		// Sent without a callback, so the result of the post is never checked.
		Network.getInstance().jsonMethodPost(null, url, null, body, null);
	}
	
	/* ********** server ********** */
	
	private static String vehicleUrl(String path, int vehicleId)
	{
		// Example: path "/app/vehicle/{id}/" with id 12 gives the service domain plus
		// "/app/vehicle/12/".
		return Network.getInstance().getDomainSSLService() + path.replace("{id}", String.valueOf(vehicleId));
	}
	
	public static void queryBusInfo(int communityId, int vehicleId, Network.OnJsonResult callback)
	{
		Network.getInstance().jsonCommunityAppGet(communityId, vehicleUrl("/app/vehicle/{id}/", vehicleId), null, callback);
	}
	
	/**
	 * The trip the vehicle is on; groupId narrows it to one trip when given.
	 */
	public static void queryBusVehicle(int communityId, int vehicleId, String groupId, Network.OnJsonResult callback)
	{
		ArrayList<android.util.Pair<String, Object>> query = null;
		// Without a group id no query is sent, and the server picks the vehicle's trip.
		if(null != groupId)
		{
			query = new ArrayList<android.util.Pair<String, Object>>();
			query.add(new android.util.Pair<String, Object>("groupid", groupId));
		}
		Network.getInstance().jsonCommunityAppGet(communityId, vehicleUrl("/app/vehicle/path/group/{id}/", vehicleId), query,
				callback);
	}
	
	public static void modifyBusInfo(int communityId, int vehicleId, String name, JSONObject vehicle, Network.OnJsonResult callback)
	{
		JSONObject body = new JSONObject();
		// Both fields go into one body; a null name or vehicle is handed to jsonObjectPut as it
		// is.
		Network.jsonObjectPut(body, "name", name);
		Network.jsonObjectPut(body, "vehicle", vehicle);
		Network.getInstance().jsonCommunityAppPut(communityId, null, vehicleUrl("/app/vehicle/{id}/", vehicleId), null, body,
				callback);
	}
}
