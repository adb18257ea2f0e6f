/*
 * Shows a live map for a school bus trip. On the bus owner's device, its own location fixes become
 * the vehicle marker; other viewers see their own position plus the bus position pushed through
 * the group channel. onCreate reads the vehicle and teacher data and checks whether the trip has
 * run past three hours. onViewCreated wires the buttons and asks for the map asynchronously. Only
 * after onMapReady and a granted location permission does afterMapReady register this fragment as
 * a location and group delegate and start location services, which onDestroyView undoes. The
 * fields mCameraMoved, mLocationVehicle, mSelfLocation and mMarkerVehicle are shared by every
 * location path and decide camera framing and marker animation.
 */
package com.velvivex.toddlercare.schoolbus;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velvivex.itofoogooglemap.MapUtility;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.BaseReflectActivity;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.CommunityPermission;
import com.velvivex.itofoolibrary.im.GroupList;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.schoolbus.LocationOnResume;
import com.velvivex.itofoolibrary.schoolbus.SchoolBus;
import com.velvivex.itofoolibrary.schoolbus.fragment.BaseDelegateFragment;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.PermissionUtility;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.data.event.EventOperation;
import com.velvivex.toddlercare.schoolbus.group.GroupChatFragment;

import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives three kinds of callbacks: vehicle location fixes through SchoolBus.ILocationDelegate,
 * group bus positions and web socket state changes through the GroupList interfaces, and map
 * readiness through OnMapReadyCallback.
 */
public class SBMapFragment extends BaseDelegateFragment implements SchoolBus.ILocationDelegate, GroupList.IGroupLocationDelegate, GroupList.IWsApplicationDelegate, OnMapReadyCallback
{
    /**
     * Display values resolved once in onCreate and bound to the header views in onViewCreated; the
     * three teacher values stay null when no teacher entry matches the keeper id.
     */
    private String mIconOfBus;
    private String mNameOfBus;
    private String mIconOfTeacher;
    private String mNameOfTeacher;
    private String mAccountOfTeacher;

    WebImageView mBusIcon;
    TextView mBusName;
    WebImageView mTeacherIcon;
    TextView mTeacherName;

    /**
     * Set when the group start time lies more than three hours in the past; a successful close
     * then goes to the route screen instead of the roll book or arrive/leave handling.
     */
    private boolean isOutTimeClose = false;
    /**
     * Starts true and is overwritten in onViewCreated from the community roll-call permission;
     * doCloseVehicle reads it later to pick the follow-up screen.
     */
    boolean isRollCall = true;

    MapView mMapView;
    GoogleMap mGoogleMap;
    /**
     * False until the camera has been placed once. While false, moveMapCamera jumps straight to
     * zoom 15; once true it only pans with animation. onDestroyView resets it so a new view frames
     * again.
     */
    boolean mCameraMoved;

    /**
     * Remembers the permission outcome so onDestroyView stops the location service only when
     * afterMapReady actually started it.
     */
    boolean mPermissionGranted;

    /**
     * Each holds its own Location copy, created with new Location(location) and then refreshed
     * with set(), so later updates from callers do not alias it. For the owner only the vehicle
     * copy is filled; other users get the self copy from device fixes and the vehicle copy from
     * group messages.
     */
    Location mSelfLocation;
    Location mLocationVehicle;
    Marker mMarkerVehicle;

    /**
     * Pending resume jobs that carry only the newest location. When a newer fix arrives, the older
     * job is removed from mDoItOnResumeJobs, so a stale position never runs after a fresher one.
     */
    protected LocationOnResume mDoGroupLocationChangedOnResume;
    private BaseFragment.DoItOnResume mDoLocationChangedOnResume;

    /**
     * The arguments bundle given here is later handed unchanged to the roll book, guardian sign
     * and single notify screens.
     */
    public static SBMapFragment newInstance(Bundle args)
    {
        SBMapFragment f = new SBMapFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        JSONObject vehicle = getVehicle();
        mIconOfBus = com.velvivex.toddlercare.data.SchoolBus.getVehicleLogo(vehicle);
        mNameOfBus = com.velvivex.toddlercare.data.SchoolBus.getVehicleName(vehicle);

        JSONObject group = getVehicleGroup();

        // Linear scan of the vehicle's teacher array; the first entry whose "user" equals the
        // keeper id supplies logo, nickname and account, and the loop stops there.
        int userId = getKeeperId();
        String icon = null;
        String name = null;
        String account = null;
        JSONArray teachers = com.velvivex.toddlercare.data.SchoolBus.getVehicleTeachers(vehicle);
        if (teachers != null)
        {
            for (int i = 0; i < teachers.length(); ++i)
            {
                JSONObject teacher = teachers.optJSONObject(i);
                if (teacher.optInt("user") == userId)
                {
                    icon = teacher.optString("logo");
                    name = teacher.optString("nickname");
                    account = teacher.optString("account");
                    break;
                }
            }
        }
        mIconOfTeacher = icon;
        mNameOfTeacher = name;
        mAccountOfTeacher = account;

        // Example: a starttime of 07:00 plus three hours gives 10:00; at 10:30 that is before now,
        // so the trip counts as overdue and the non-cancelable close prompt appears at once.
        GregorianCalendar startTime = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(group, "starttime"));
        // Only when the group carries no parseable start time is the server asked through
        // checkQueryVehicle, which applies the same three-hour test to the group it returns.
        if (startTime != null)
        {
            // 決定車子是不是超出回家時間三個小時還沒結束
            startTime.add(GregorianCalendar.HOUR_OF_DAY, 3);
            GregorianCalendar now = new GregorianCalendar();
            if (startTime.before(now))
            {
                isOutTimeClose = true;
                showOutTimeDialog();
            }
        }
        else
            checkQueryVehicle();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        MapsInitializer.initialize(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.school_bus_map_fragment, null);
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        super.setBackButton();

        super.setCustomTitle(R.string.school_bus_entry_title);
        // Only the owner or a unit manager gets a header action. Direction 0 shows a plain close
        // text button; any other direction shows a more menu holding close and guardian sign.
        if (isSelfOwner() || EventOperation.isUnitManager())
        {
	        if (getDirection() == 0)
	        {
	            super.setRightTextButton(R.string.school_bus_map_close, new View.OnClickListener()
	            {
	                @Override
	                public void onClick(View v)
	                {
	                    onClickClose();
	                }
	            });
	        }
	        else
	        {
	            super.setImageButton(R.layout.btn_more, new View.OnClickListener()
	            {
	                @SuppressWarnings("deprecation")
	                @Override
	                public void onClick(View v)
	                {
	                    showMoreMenu();
	                }
	            });
	        }
        }

        mBusIcon = (WebImageView) view.findViewById(R.id.bus_icon);
        mBusName = (TextView) view.findViewById(R.id.bus_name);
        mTeacherIcon = (WebImageView) view.findViewById(R.id.teacher_icon);
        mTeacherName = (TextView) view.findViewById(R.id.teacher_name);
        // Both helpers find their views through getView(), so they rely on the view already being
        // attached to the fragment, which holds inside onViewCreated.
        setTestSwitch();
        setTestWsText();

        // The school bus drawable serves both as placeholder and as fallback when the logo URL
        // cannot be loaded.
        mBusIcon.setImageURL(BabyUtility.formatPhotoUrl(mIconOfBus), R.drawable.schoolbus, R.drawable.schoolbus);
        mBusName.setText(mNameOfBus);
        mTeacherIcon.setRound(true);
        BabyUtility.displayToddlerLogoView(mIconOfTeacher, mTeacherIcon);
        mTeacherName.setText(com.velvivex.toddlercare.data.SchoolBus.formatTeacherShowName(getActivity(), mAccountOfTeacher, mNameOfTeacher));

        mMapView = (MapView) view.findViewById(R.id.mapView);
        // MapView needs onCreate with the saved state before getMapAsync; the later lifecycle
        // overrides forward every other MapView callback.
        mMapView.onCreate(savedInstanceState);

        Button single = (Button) view.findViewById(R.id.single_notify);
        single.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onClickSingle();
            }
        });
        Button group = (Button) view.findViewById(R.id.group_notify);
        group.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onClickGroup();
            }
        });

        Button btnRoll = (Button) view.findViewById(R.id.on_call_roll);
        int communityId = BabyData.getInstance().getCommunityId();
        isRollCall = CommunityPermission.getInstance().isRollCallPermit(communityId);
        // The roll button shows only when all three hold: the community permits roll call,
        // direction is 0, and the user is owner or unit manager. Example: a unit manager on
        // direction 1 never sees it.
        if (!isRollCall || getDirection() != 0 || !(isSelfOwner() || EventOperation.isUnitManager()))
            btnRoll.setVisibility(View.GONE);
        else
            btnRoll.setVisibility(View.VISIBLE);

        btnRoll.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //检查网络
                if (!Network.isNetworkConnected())
                {
                    Toast.makeText(getActivity(), R.string.network_error_not_connected, Toast.LENGTH_SHORT).show();
                    return;
                }

                SBUpRollBookFragment sbUpRollBookFragment = SBUpRollBookFragment.newInstance();
                // The same arguments bundle is reused for the roll book screen, so it reads the
                // vehicle data this screen was opened with.
                Bundle args = getArguments();
                sbUpRollBookFragment.setArguments(args);
                pushZFragment(sbUpRollBookFragment);
            }
        });

        /*
         * 一定是MapsInitializer.initialize发生在MapView.onCreate之前
         */
        if (!isServiceAvailable())
            return;

        mMapView.getMapAsync(this);
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. Otherwise it shows the Play services error
     * dialog, whose dismissal finishes the hosting activity, and returns false. If getErrorDialog
     * gives null, nothing is shown and the result is still false.
     */
    @SuppressWarnings("deprecation")
    private boolean isServiceAvailable()
    {
        /*
         *  Check if Google Play Services are available.
         */
        int resultCode = GooglePlayServicesUtil
            .isGooglePlayServicesAvailable(getActionBarBaseActivity());
        if (resultCode == ConnectionResult.SUCCESS)
        {
            return true;
        }

        ConnectionResult connectionResult = new ConnectionResult(resultCode, null);

        Dialog dialog =
            GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), getActionBarBaseActivity(), 0);
        if (dialog != null)
        {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                // User pressed BACK or touched outside the dialog.
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    // Go back to previous activity if google play services not available.
                    getActionBarBaseActivity().finish();
                }
            });
            dialog.show();
        }

        return false;
    }

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        // The map is stored before the permission request; onDestroyView treats a non-null map as
        // the sign that teardown may be needed.
        mGoogleMap = googleMap;

        requestLocationPermission(new PermissionUtility.IPermissionCallback2()
        {
            @Override
            public void onGranted()
            {
                mPermissionGranted = true;

                // Only a granted permission runs afterMapReady. For owners on Android Q and later,
                // a missing background-location permission then triggers an explanatory prompt,
                // since only owners start background group location in afterMapReady.
                afterMapReady();

                if (isSelfOwner())
                {
                    //特别过滤Android Q 之前版本
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    {
                        if (!hasPermissionsGranted(PermissionUtility.BACKGROUND_LOCATION_PERMISSIONS))
                        {
                            showBackgroundLocationDialog();
                        }
                    }
                }

            }

            @Override
            public void onDenied()
            {
                // Denial leaves the screen at once, so the map never gets delegates or location
                // updates.
                mPermissionGranted = false;

                //do exit
                popSelfFragment();
            }
        });
    }

    //后台定位
    private void showBackgroundLocationDialog()
    {
        // The positive button requests the background permission. Both outcomes are left unhandled
        // here, and nothing else in this screen reads them; the negative button does nothing.
        ZDialogFragment.OnDialogButtonClickListener listener = new ZDialogFragment.OnDialogButtonClickListener()
        {
            @Override
            public void doPositiveClick()
            {
                requestBackgroundLocationPermission(new PermissionUtility.IPermissionCallback2()
                {
                    @Override
                    public void onGranted()
                    {

                    }

                    @Override
                    public void onDenied()
                    {

                    }
                });

            }

            @Override
            public void doNegativeClick()
            {
            }
        };

        ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name, R.string.runtime_permission_type_background_location_msg, listener)
                              .show(getFragmentManager(), "showBackgroundLocationDialog");
    }

    /**
     * Order matters. Map settings are applied first, then both delegates are registered, then the
     * location service starts. For the owner, background group location starts unless it is
     * already listening for this group id. The camera is placed last.
     */
    private void afterMapReady()
    {
        initGoogleMap();

        GroupList.sInstance.addDelegate(this);

        com.velvivex.toddlercare.data.SchoolBus.getInstance().addDelegate(this);
        com.velvivex.toddlercare.data.SchoolBus.getInstance().startLocationService(getActivity());

        //是否需要启动后台定位
        int vehicleId = com.velvivex.toddlercare.data.SchoolBus.getVehicleId(getVehicle());
        String groupId = com.velvivex.toddlercare.data.SchoolBus.getGroupId(getVehicleGroup());
        if (isSelfOwner() && !com.velvivex.toddlercare.data.SchoolBus.getInstance().isGroupBackgroundLocationListening(groupId))
        {
            //启动后台定位服务
            com.velvivex.toddlercare.data.SchoolBus.getInstance().startGroupBackgroundLocation(getActivity(), vehicleId, groupId);
        }

        // Initial placement uses the last known fix. The owner treats it as the vehicle, centres
        // on it and drops the car marker. Others treat it as their own position and move only if
        // the camera hasn't moved yet.
        Location currLocation = com.velvivex.toddlercare.data.SchoolBus.getInstance().getCurrentLocation();
        if (currLocation != null)
        {
            if (isSelfOwner())
            {
                setLocationVehicle(currLocation, true);

                setMarkVehicle();
            }
            else
                setSelfLocation(currLocation, !mCameraMoved);
        }
        else
        {
            // Without any fix the camera goes to the default location; with mCameraMoved still
            // false this is a jump at zoom 15, and the flag stays false so the first real fix
            // recentres.
            Location defaultLocation = com.velvivex.toddlercare.data.SchoolBus.getDefaultLocation();

            moveMapCamera(defaultLocation.getLatitude(), defaultLocation.getLongitude());
        }
    }

    /**
     * 初始化google地图
     * */
    private void initGoogleMap()
    {
        GoogleMap map = mGoogleMap;

        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        map.setBuildingsEnabled(true);
        map.setIndoorEnabled(true);

        // The my-location layer is enabled only for non-owners; an owner's position is drawn as
        // the car marker instead.
        map.setMyLocationEnabled(!isSelfOwner());

        UiSettings uiSetings = map.getUiSettings();

        uiSetings.setAllGesturesEnabled(true);

        uiSetings.setCompassEnabled(true);
        uiSetings.setMyLocationButtonEnabled(true);
        uiSetings.setZoomControlsEnabled(true);
    }

    @Override
    public void onDestroyView()
    {
        // Teardown is guarded by the map because delegates and the location service are only set
        // up after onMapReady.
        if (mGoogleMap != null)
        {
            if (mPermissionGranted)
                com.velvivex.toddlercare.data.SchoolBus.getInstance().stopLocationService(getActivity());

            com.velvivex.toddlercare.data.SchoolBus.getInstance().delDelegate(this);
            GroupList.sInstance.delDelegate(this);

            // clear() removes every map overlay; dropping the marker reference makes
            // setMarkVehicle build a fresh marker next time.
            if (mMarkerVehicle != null)
            {
                mGoogleMap.clear();
                mMarkerVehicle = null;
            }
        }
        // Reset so that a recreated view starts with no positions and frames the camera from
        // scratch.
        mSelfLocation = null;
        mLocationVehicle = null;
        mCameraMoved = false;

        super.onDestroyView();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (mMapView != null)
            mMapView.onResume();

        // On return, the location listener is rechecked only while the service still runs and
        // location access is still permitted.
        if (com.velvivex.toddlercare.data.SchoolBus.getInstance().isLocationServiceRunning() &&
            PermissionUtility.canAccessLocation(getActivity()))
        {
            com.velvivex.toddlercare.data.SchoolBus.getInstance().checkLocationListener(getActivity());
        }
    }

    @Override
    public void onPause()
    {
        if (mMapView != null)
        {
        	// Nulling the handler token stops any running animateMarker loop at its next frame,
        	// because each frame compares its own handler with this field.
        	mAnimateMarkerHandler = null;
            if (mGoogleMap != null)
                mGoogleMap.stopAnimation();
            mMapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (mMapView != null)
            mMapView.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (mMapView != null)
            mMapView.onStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (mMapView != null)
            mMapView.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        if (mMapView != null)
            mMapView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (mMapView != null)
            mMapView.onSaveInstanceState(outState);
    }

    /**
     * The first call creates a non-draggable car marker at the vehicle position. Later calls
     * animate the existing marker to the new position, unless the move is too small to matter.
     */
    private void setMarkVehicle()
    {
    	if (mLocationVehicle == null)
    		return;

        Marker mark = mMarkerVehicle;
        if (mark == null)
        {
            MarkerOptions option = new MarkerOptions();
            option.draggable(false);
            option.position(new LatLng(mLocationVehicle.getLatitude(), mLocationVehicle.getLongitude()))
            		.icon(BitmapDescriptorFactory.fromResource(R.drawable.car));
            mark = mGoogleMap.addMarker(option);
            mMarkerVehicle = mark;
        }
        else
        {
        	LatLng oldPos = mark.getPosition();
        	if (oldPos != null)
        	{
	        	double diffLat = oldPos.latitude - mLocationVehicle.getLatitude();
	        	double diffLng = oldPos.longitude - mLocationVehicle.getLongitude();
				// 0.00002f is a float literal widened to double, so delta is close to but not
				// exactly 0.00002. Example: old latitude 25.03300 and new 25.03301 differ by
				// 0.00001 with longitude unchanged, so both differences are under delta. The move
				// is skipped and any running animation is cancelled.
				double delta = 0.00002f;
	        	if (Math.abs(diffLat) < delta && Math.abs(diffLng) < delta)
	        	{
	        		mAnimateMarkerHandler = null;
	        		return;
	        	}
        	}
        	animateMarker(mark, new LatLng(mLocationVehicle.getLatitude(), mLocationVehicle.getLongitude()), false);
        }

    }

    /**
     * Stores a copy of the fix as the vehicle position; with moveCamera true it also centres the
     * camera there and marks the camera as moved.
     */
    private void setLocationVehicle(Location location, boolean moveCamera)
    {
        if (mLocationVehicle == null)
            mLocationVehicle = new Location(location);
        else
            mLocationVehicle.set(location);

        double latitude = location.getLatitude();
        double longitude = location.getLongitude();

        if (moveCamera)
        {
            moveMapCamera(latitude, longitude);

            mCameraMoved = true;
        }
    }

    /**
     * Same pattern as setLocationVehicle, but for this device's own position on non-owner screens.
     */
    private void setSelfLocation(Location location, boolean moveCamera)
    {
        if (mSelfLocation == null)
            mSelfLocation = new Location(location);
        else
            mSelfLocation.set(location);

        double latitude = location.getLatitude();
        double longitude = location.getLongitude();

        if (moveCamera)
        {
            moveMapCamera(latitude, longitude);

            mCameraMoved = true;
        }
    }

    /**
     * Reads mCameraMoved but does not set it; callers set the flag afterwards. The first call
     * jumps to zoom 15, and later calls pan with animation while keeping the current zoom, logging
     * the elapsed time when the pan finishes.
     */
    private void moveMapCamera(double latitude, double longitude)
    {
        GoogleMap googleMap = mGoogleMap;
        LatLng pos = new LatLng(latitude, longitude);
        if (!mCameraMoved)
        {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 15));//zoom 1base 1~21
        }
        else
        {
            final long startTime = System.currentTimeMillis();
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(pos), new GoogleMap.CancelableCallback()
            {
                @Override
                public void onFinish()
                {
                    Log.d("Location", "animateCamera cost: " + (System.currentTimeMillis() - startTime));
                }

                @Override
                public void onCancel()
                {
                }
            });
        }
    }

	// 實作marker移動的方法
    Handler mAnimateMarkerHandler;
    /**
     * Each call creates a new Handler and stores it in mAnimateMarkerHandler. Frames from earlier
     * calls then see a different handler and stop, so only the newest animation moves the marker.
     * setMarkVehicle always passes hideMarker false, which leaves the marker visible at the end.
     */
    public void animateMarker(final Marker marker, final LatLng toPosition,
        final boolean hideMarker) {

        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = mGoogleMap.getProjection();
        Point startPoint = proj.toScreenLocation(marker.getPosition());
        // The start point is the marker position converted to a screen point and back, so it is
        // snapped to the pixel grid of the current projection.
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final long duration = 500;
        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
            	if (handler != mAnimateMarkerHandler)
            		return;

            	long elapsed = SystemClock.uptimeMillis() - start;
                // Linear timing over 500 ms. At 250 ms elapsed, t is 0.5 and the marker sits
                // midway between start and target. A frame is posted every 33 ms until t reaches
                // 1, which gives roughly sixteen frames per move.
                float t = interpolator.getInterpolation((float) elapsed/ duration);
                double lng = t * toPosition.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * toPosition.latitude + (1 - t) * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));
                if (t < 1.0) {
                    // Post again 33ms later.
                    handler.postDelayed(this, 33);
                } else {
                    if (hideMarker) {
                        marker.setVisible(false);
                    } else {
                        marker.setVisible(true);
                    }
                }
            }
        });
        // Assigned after post(), but post() only queues the Runnable, so the first frame runs
        // after this method returns and already finds its handler stored.
        mAnimateMarkerHandler = handler;
    }

    //检查车子的状态，菲被关闭还要查下一状态
    private void checkQueryVehicle()
    {
        // Asks the server for this vehicle's state. The reply is applied through runOnResume, so
        // dialogs and navigation happen only while the fragment is resumed.
        int communityId = BabyData.getInstance().getCommunityId();
        com.velvivex.toddlercare.data.SchoolBus.queryBusVehicle(communityId, com.velvivex.toddlercare.data.SchoolBus.getVehicleId(getVehicle()), null, new Network.OnJsonResult()
        {
            @Override
            public void onJsonResult(long requestId, final String json, final int error)
            {
                runOnResume(new BaseFragment.DoItOnResume()
                {
                    @Override
                    public void doIt()
                    {
                        //Code 1081 means needn't do again.
                        if (error == 0)
                        {
                            JSONObject resultJson = Network.parseJSONObject(json);
                            //成功的时候 code = 0 只能说newGroup
                            //既存的Group 情報为该用户没有车子 code = 1080
                            //既存的Group 情報如果有该用户车子 code = 0
                            int code = resultJson.optInt("code");
                            // Codes 0 and 1080 both may carry a group, and its start time gets the
                            // same three-hour overdue check as in onCreate. Code 1081 shows a
                            // toast and leaves the screen. A non-zero network error or any other
                            // code is ignored.
                            if (code == 0 || code == 1080)
                            {
                                if (resultJson.has("group"))
                                {
                                    JSONObject group = resultJson.optJSONObject("group");

                                    GregorianCalendar startTime = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(group, "starttime"));
                                    if (startTime != null)
                                    {
                                        // 決定車子是不是超出回家時間三個小時還沒結束
                                        startTime.add(GregorianCalendar.HOUR_OF_DAY, 3);
                                        GregorianCalendar now = new GregorianCalendar();
                                        if (startTime.before(now))
                                        {
                                            isOutTimeClose = true;
                                            showOutTimeDialog();
                                        }
                                    }
                                }
                            }
                            else if (code == 1081)
                            {
                                Toast.makeText(getActivity(), R.string.event_vehicle_query_group_err_1081, Toast.LENGTH_SHORT).show();

                                //退出
                                popSelfFragment();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * The prompt cannot be cancelled, so the user must choose. Confirming closes the vehicle, and
     * declining leaves the trip open. It shares its tag with the manual close prompt.
     */
    private void showOutTimeDialog()
    {
        ZDialogFragment.OnDialogButtonClickListener listener = new ZDialogFragment.OnDialogButtonClickListener()
        {
            public void doPositiveClick()
            {
                doCloseVehicle();
            }

            public void doNegativeClick()
            {
            }
        };

        ZDialogFragment.ZAlertOkCancelFragment alertFragment = ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name,
            R.string.school_bus_outtime_tips, listener);
        alertFragment.setCancelable(false);
        alertFragment.show(getFragmentManager(), TAG_CLOSE_TIP_ALERT);
    }

    private static final String TAG_CLOSE_TIP_ALERT = "tag_close_alert";
    /**
     * The confirmation for a manual close; only the positive button reaches doCloseVehicle.
     */
    private void onClickClose()
    {
        ZDialogFragment.OnDialogButtonClickListener listener = new ZDialogFragment.OnDialogButtonClickListener()
        {
            public void doPositiveClick()
            {
                doCloseVehicle();
            }

            public void doNegativeClick()
            {
            }
        };

        ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name, R.string.school_bus_map_close_alert, listener).show(getFragmentManager(), TAG_CLOSE_TIP_ALERT);
    }

    private static final String TAG_CLOSE_PROGRESS = "tag_progress_close";
    /**
     * The group vehicle is marked closed before the request goes out, and the mark is reverted if
     * the server call fails. A progress dialog covers the request and is hidden once the reply is
     * applied on resume.
     */
    private void doCloseVehicle()
    {
    	//通知车子已经delete，防止断线重连
    	setGroupVehicleClosed();

        ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, TAG_CLOSE_PROGRESS, false, 100);

        com.velvivex.toddlercare.data.SchoolBus.closeBusVehicle(com.velvivex.toddlercare.data.SchoolBus.getVehicleId(getVehicle()),
            com.velvivex.toddlercare.data.SchoolBus.getGroupId(getVehicleGroup()), new Network.OnJsonResult()
        {
            @Override
            public void onJsonResult(long requestId, final String json, final int error)
            {
                runOnResume(new BaseFragment.DoItOnResume()
                {
                    @Override
                    public void doIt()
                    {
                        ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(), TAG_CLOSE_PROGRESS);

                        // An error of 404 is handled the same as success, so a vehicle the server
                        // no longer knows still completes the close flow.
                        if (error == 0 || error == 404)
                        {
                            int vehicleId = com.velvivex.toddlercare.data.SchoolBus.getVehicleId(getVehicle());
                            String groupId = com.velvivex.toddlercare.data.SchoolBus.getGroupId(getVehicleGroup());

                            //是否需要关闭后台定位
                            if (isSelfOwner() && com.velvivex.toddlercare.data.SchoolBus.getInstance().isGroupBackgroundLocationListening(groupId))
                                com.velvivex.toddlercare.data.SchoolBus.getInstance().stopGroupBackgroundLocation(getActivity(), vehicleId, groupId);

                            //超时关闭
                            if (isOutTimeClose)
                            {
                                popSelfFragment();

                                //go in SBRouteFragment
                                pushZFragment(SBRouteFragment.newInstance(getVehicle()));

                            }
                            else
                            {
                                // Reads the arrive or leave time for this direction from the close
                                // reply; it may be null.
                                GregorianCalendar date = SBArriveLeaveEvent.getEventtime(json, getDirection());
                                // With roll call on and direction 0, the screen is replaced by the
                                // drop-off roll book. The arrival time is stored into this
                                // screen's own arguments bundle before that bundle is handed on.
                                if ((isRollCall && getDirection() == 0) && !isOutTimeClose)
                                {
                                    popSelfFragment();

                                    //go in SBDownRollBookFragment
                                    SBDownRollBookFragment downRollBookFragment = SBDownRollBookFragment.newInstance();
                                    Bundle args = getArguments();
                                    args.putSerializable("key_arrive_leave_time", date);
                                    downRollBookFragment.setArguments(args);
                                    pushZFragment(downRollBookFragment);
                                }
                                else
                                {
                                    // Without a time the screen simply closes; with one, the
                                    // arrive/leave dialog is shown over this screen.
                                    if (isOutTimeClose || date == null)
                                    {
                                        popSelfFragment();
                                    }
                                    else
                                        SBArriveLeaveEvent.showArriveLeaveDialog(SBMapFragment.this, getDirection(), date);
                                }
                            }
                        }
                        else
                        {
                        	// Reverts the closed mark set at the start, so the group is treated as
                        	// open again after the failed request.
                        	resetGroupVehicleClosed();

                            Toast.makeText(getActivity(),
                            		R.string.school_bus_map_close_error,
                            		Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    private static final String ON_MORE_MENU_TAG = "on_more_menu_tag";
    private void showMoreMenu()
    {
        ZDialogFragment.OnMenuClickListener listener = new ZDialogFragment.OnMenuClickListener()
        {
            @Override
            public void onClickItem(DialogInterface dialog, int which)
            {
                // Index 0 of the menu closes the vehicle; any other index opens guardian sign.
                if (which == 0)
                    onClickClose();
                else
                    onClickGuardianSign();
            }
        };

        ZDialogFragment.MenuDialogFragment.newInstance(0, R.array.menu_school_bus_more, listener).show(getFragmentManager(), ON_MORE_MENU_TAG);
    }

    private void onClickGuardianSign()
    {
        // Each entry point checks connectivity first, shows a toast and returns, so no screen
        // opens offline.
        if (!Network.isNetworkConnected())
        {
            Toast.makeText(getActivity(), R.string.network_error_not_connected, Toast.LENGTH_SHORT).show();
            return;
        }

        Bundle args = getArguments();

        BaseReflectActivity.ReflectData inData = new BaseReflectActivity.ReflectData();
        inData.args = args;
        inData.clz = SBGuardianSign.class;
        inData.tag = inData.clz.getName();

        final int _GUARDIAN_SIGN_ = 1001;
        // Opens the guardian sign screen in a reflect activity with request code 1001 and this
        // screen's arguments.
        BaseReflectActivity.startReflectActivityForResult(this, _GUARDIAN_SIGN_, inData);
    }

    private void onClickSingle()
    {
        if (!Network.isNetworkConnected())
        {
            Toast.makeText(getActivity(), R.string.network_error_not_connected, Toast.LENGTH_SHORT).show();
            return;
        }

        Bundle args = getArguments();
        BaseReflectActivity.ReflectData data = new BaseReflectActivity.ReflectData();
        data.args = args;
        data.clz = SBSingleNotifyFragment.class;
        data.tag = data.clz.getName();

        final int _SINGLE_NOTIFY_ = 1002;
        // Opens the single notify screen with request code 1002, passing the same arguments
        // bundle.
        BaseReflectActivity.startReflectActivityForResult(this, _SINGLE_NOTIFY_, data);
    }

    private void onClickGroup()
    {
        if (!Network.isNetworkConnected())
        {
            Toast.makeText(getActivity(), R.string.network_error_not_connected, Toast.LENGTH_SHORT).show();
            return;
        }

        BaseReflectActivity.ReflectData inData = new BaseReflectActivity.ReflectData();
        // Group chat gets a freshly built argument bundle from keeper id, direction, event key,
        // vehicle and group, and opens with request code 1003.
        inData.args = GroupChatFragment.createArgument(getKeeperId(), getDirection(), getEventKey(), getVehicle(), getVehicleGroup());
        inData.clz = GroupChatFragment.class;
        inData.tag = inData.clz.getName();

        final int _GROUP_CHAT_ = 1003;
        BaseReflectActivity.startReflectActivityForResult(this, _GROUP_CHAT_, inData);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only guardian sign (1001) and single notify (1002) results reach _delegateTemplate;
        // group chat results (1003) stop at the base class.
        if (requestCode == 1001 || requestCode == 1002)
            _delegateTemplate.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onLocationChanged(Location location)
    {
        // While resumed, a fix is applied at once. Otherwise only the newest fix is kept as a
        // resume job, with any earlier pending job removed first.
        if (isResumed())
            onResumeLocationChanged(location);
        else
        {
            if (mDoLocationChangedOnResume != null)
                mDoItOnResumeJobs.remove(mDoLocationChangedOnResume);

            mDoLocationChangedOnResume = new LocationOnResume(location)
            {
                @Override
                public void doIt()
                {
                    mDoLocationChangedOnResume = null;

                    onResumeLocationChanged(_location);
                }
            };

            addDoItOnResumeJob(mDoLocationChangedOnResume);
        }
    }

    /**
     * Owner: each fix moves the vehicle, recentres the camera and animates the car marker.
     * Non-owner: the first own fix frames both points when the bus position is already known.
     * Later fixes only update the stored position and move the camera if it has never moved.
     */
    private void onResumeLocationChanged(Location location)
    {
        if (isSelfOwner())
        {
            setLocationVehicle(location, true);

            setMarkVehicle();
        }
        else if (mSelfLocation == null)
        {
            if (mLocationVehicle == null)
                setSelfLocation(location, !mCameraMoved);
            else
            {
                setSelfLocation(location, false);

                final LatLngBounds area = MapUtility.createBoundsWithMinDiagonal(mSelfLocation, mLocationVehicle);

                int minSize = Math.min(getResources().getDisplayMetrics().widthPixels,
                    getResources().getDisplayMetrics().heightPixels);
                // Example: on a 1080x1920 display, minSize is 1080 and padding is 432 px. The
                // bounds are fitted into the full display size rather than the map view's size.
                int padding = (int) (minSize * 0.4);
                int mapWidth = getResources().getDisplayMetrics().widthPixels;
                int mapHeight = getResources().getDisplayMetrics().heightPixels;
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(area, mapWidth, mapHeight, padding), new GoogleMap.CancelableCallback()
                {
                    @Override
                    public void onFinish()
                    {
                        // When the two points are close, the fitted zoom can exceed 15; the
                        // follow-up animation caps it by zooming out to 15 around the bounds
                        // centre.
                        if (mGoogleMap.getCameraPosition().zoom > 15)
                            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(area.getCenter(), 15));
                    }

                    @Override
                    public void onCancel()
                    {
                    }
                });

                mCameraMoved = true;
            }
        }
        else
            setSelfLocation(location, !mCameraMoved);
    }

    @Override
    public void onGroupLocation(final String groupId, final Location location)
    {
        // Group ids are compared case-insensitively, and positions for other groups are dropped.
        if (!groupId.equalsIgnoreCase(com.velvivex.toddlercare.data.SchoolBus.getGroupId(getVehicleGroup())))
            return;

        // Owners ignore group positions, because their own device fixes already drive the vehicle
        // marker.
        if (isSelfOwner())
            return;

        if (isResumed())
            onResumeGroupLocation(groupId, location);
        else
        {
            if (mDoGroupLocationChangedOnResume != null)
                mDoItOnResumeJobs.remove(mDoGroupLocationChangedOnResume);

            mDoGroupLocationChangedOnResume = new LocationOnResume(location)
            {
                @Override
                public void doIt()
                {
                    mDoGroupLocationChangedOnResume = null;

                    onResumeGroupLocation(groupId, _location);
                }
            };

            addDoItOnResumeJob(mDoGroupLocationChangedOnResume);
        }
    }

    /**
     * The first bus position either centres on the bus (no own position yet) or frames both points
     * with the same padding and zoom cap as onResumeLocationChanged. Once the bus is known, later
     * positions only animate the marker and never move the camera.
     */
    private void onResumeGroupLocation(String groupId, Location location)
    {
        if (mLocationVehicle == null)
        {
            if (mSelfLocation == null)
            {
                setLocationVehicle(location, !mCameraMoved);

                setMarkVehicle();
            }
            else
            {
                setLocationVehicle(location, false);

                setMarkVehicle();

                final LatLngBounds area = MapUtility.createBoundsWithMinDiagonal(mSelfLocation, location);

                int minSize = Math.min(getResources().getDisplayMetrics().widthPixels,
                    getResources().getDisplayMetrics().heightPixels);
                int padding = (int) (minSize * 0.4);
                int mapWidth = getResources().getDisplayMetrics().widthPixels;
                int mapHeight = getResources().getDisplayMetrics().heightPixels;
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(area, mapWidth, mapHeight, padding), new GoogleMap.CancelableCallback()
                {
                    @Override
                    public void onFinish()
                    {
                        if (mGoogleMap.getCameraPosition().zoom > 15)
                            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(area.getCenter(), 15));
                    }

                    @Override
                    public void onCancel()
                    {
                    }
                });

                mCameraMoved = true;
            }
        }
        else
        {
            setLocationVehicle(location, false);
            setMarkVehicle();
        }
    }

    @Override
    public void onWebSocketOpen()
    {
        // Each web socket state change refreshes the status text, deferred through runOnResume
        // until the fragment is resumed.
        runOnResume(new BaseFragment.DoItOnResume()
        {
            @Override
            public void doIt()
            {
                setTestWsText();
            }
        });
    }

    @Override
    public void onWebSocketConnecting()
    {
        runOnResume(new BaseFragment.DoItOnResume()
        {
            @Override
            public void doIt()
            {
                setTestWsText();
            }
        });
    }

    @Override
    public void onWebSocketClose()
    {
        runOnResume(new BaseFragment.DoItOnResume()
        {
            @Override
            public void doIt()
            {
                setTestWsText();
            }
        });
    }

    private void setTestSwitch()
    {
        // The switch mirrors and sets the GroupList test status; both it and the status text are
        // visible only when logging is enabled in the application.
        Switch switchTest = (Switch) getView().findViewById(R.id.switchTest);
        switchTest.setChecked(GroupList.getTestStatus());
        switchTest.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                GroupList.setTestStatus(isChecked);
            }
        });
        switchTest.setVisibility(BaseApplication.sharedApplication().getEnableLog() ? View.VISIBLE : View.GONE);
    }

    private void setTestWsText()
    {
        TextView wsStatus = (TextView) getView().findViewById(R.id.wsStatus);
        wsStatus.setText(GroupList.getTestWsStatus());
        // The text and its colour both come from GroupList, so this view only reflects the state
        // held there.
        wsStatus.setTextColor(getResources().getColor(GroupList.getTestWsStatusColor()));
        wsStatus.setVisibility(BaseApplication.sharedApplication().getEnableLog() ? View.VISIBLE : View.GONE);
    }

}
