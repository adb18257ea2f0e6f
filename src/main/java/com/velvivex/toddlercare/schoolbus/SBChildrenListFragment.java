/*
 * Shows the children assigned to one school-bus vehicle as a pull-to-refresh list and lets unit
 * managers remove a child from the bus or open a screen to add more. The vehicle JSON arrives
 * through the fragment arguments and is held in mJsonVehicle; each refresh runs queryBusInfo,
 * which rebuilds the child list from the server's vehicle object. It then starts two further
 * queries that fill per-child absence and leave maps, which the adapter reads to show a marker
 * icon. Removing a child sends an edited copy of the vehicle through modifyBusInfo, and on success
 * that copy replaces mJsonVehicle, is written into the shared SchoolBus cache and triggers a new
 * refresh. The fragment registers with SchoolBus as a delegate in onViewCreated and unregisters in
 * onDestroyView, so a vehicle removed elsewhere changes where the back button leads.
 */
package com.velvivex.toddlercare.schoolbus;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.FloatHandle;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.im.group.GroupChatFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.schoolbus.SchoolBus;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.data.event.EventOperation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SBChildrenListFragment extends ZFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, SchoolBus.IVehicleDelegate
{
    private static final String ARG_KEY_VEHICLE = "arg_key_vehicle";

	private PullToRefreshListView mPullToRefreshListView;
	private ListView mListView;
	private SBChildrenListAdapter mAdapter;
	/**
	 * Set only by onVehicleRemove when the removed vehicle has this screen's vehicle id; once
	 * true, the back button and jump2Fragment lead back to the entry screen instead of popping
	 * just this fragment.
	 */
	private boolean isVehicleRemove = false;
	/**
	 * Created in onViewCreated and cleared in onDestroyView; the float-handle show and hide calls
	 * pass or depend on it only while the view exists.
	 */
	private AddMenuHandleListener mAddMenuHandle;
	
	/**
	 * Starts as the vehicle passed to newInstance and is replaced by the server's "vehicle" object
	 * on every successful query. The long-click removal sends an edited copy of this object, which
	 * replaces it once the server accepts the change.
	 */
	JSONObject mJsonVehicle;
	/**
	 * Rows of the adapter, in the order of the server's children array; it is cleared and rebuilt
	 * on each successful queryBusInfo.
	 */
	private List<BabyInformation> list = new ArrayList<BabyInformation>();
	/**
	 * Maps a child id to that child's earliest absence event for the queried range; a child with
	 * no entry shows no marker unless askforleaveArray has one.
	 */
	private SparseArray<JSONObject> absenceArray = new SparseArray<JSONObject>();
	/**
	 * Maps a child id to that child's earliest leave request that is not canceled; filled by
	 * queryAskforleave.
	 */
	private SparseArray<JSONObject> askforleaveArray = new SparseArray<JSONObject>();

    /**
     * Stores the vehicle as an encoded string in the arguments so onCreate can parse it back,
     * which also lets it survive fragment re-creation.
     */
    public static SBChildrenListFragment newInstance(JSONObject jsonVehicle)
    {
        Bundle args = new Bundle();
        SBChildrenListFragment instance = new SBChildrenListFragment();
        args.putString(ARG_KEY_VEHICLE, Network.encodeJSONObject(jsonVehicle));
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onVehicleRemove(JSONObject jsonVehicle)
    {
    	// Vehicles are matched by id, since the delegate may pass a different JSON object for the
    	// same vehicle.
    	if (mJsonVehicle != null && SchoolBus.getVehicleId(mJsonVehicle) == SchoolBus.getVehicleId(jsonVehicle)) {
    		isVehicleRemove = true;
    	}
    }
    @Override
    public void onVehicleClose(JSONObject jsonVehicle) {}
    @Override
    public void onVehicleOpen(JSONObject jsonVehicle) {}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    	// A missing argument string leaves mJsonVehicle null, which onVehicleRemove checks before
    	// comparing ids.
    	String strJsonVehicle = getArguments().getString(ARG_KEY_VEHICLE);
    	if( strJsonVehicle != null ) {
            mJsonVehicle = Network.parseJSONObject(strJsonVehicle);
        } else {
    	    mJsonVehicle = null;
    	}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_schoolbus_children_list, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        super.setBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// After the vehicle has been removed, plain popping would return to a screen that
            	// still lists it, so the back stack is unwound further by jump2Fragment.
            	if (isVehicleRemove) {
            		jump2Fragment();
            	} else {
            		popSelfFragment();
            	}
            }
        });
        this.setCustomTitle(R.string.title_toobar_schoolbus_children);

        mAddMenuHandle = new AddMenuHandleListener();

        // Only unit managers get the info button, the float handle and long-click removal; other
        // users see a read-only list.
        if (EventOperation.isUnitManager()) {
        	super.setImageButton(R.layout.btn_info, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                	ZDialogFragment.ZAlertDialogFragment.newInstance(R.string.info_schoolbus_children_list, 
                			new ZDialogFragment.OnDialogButtonClickListener() {
								@Override
								public void doNegativeClick() {
								}
								@Override
								public void doPositiveClick() {
								}
                	}).show(getFragmentManager(), "schoolbus_children_dialog");
                }
            });
        }

        if (EventOperation.isUnitManager()) {
            showFloatHandler();
        } else {
            hideFloatHandler();
        }

        // Paired with delPelegate-free cleanup in onDestroyView; without the removal there,
        // SchoolBus would keep calling a fragment whose view is gone.
        SchoolBus.getInstance().addDelegate(this);

		mPullToRefreshListView = (PullToRefreshListView)view.findViewById(R.id.pullToRefreshListView);
		// Only the pull from the top is enabled, so the list can be refreshed but has no load-more
		// gesture at the bottom.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		ILoadingLayout startLabels = mPullToRefreshListView.getLoadingLayoutProxy(true, false);    
		startLabels.setPullLabel(getString(R.string.main_dragforupdating));
		startLabels.setReleaseLabel(getString(R.string.main_droptoloading));
		startLabels.setRefreshingLabel(getString(R.string.main_loading));

		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // With no connection the spinner is closed at once, otherwise the header would
                // stay in its refreshing state with no request to end it.
                if (!Network.isNetworkConnected()) {
                    Toast.makeText(getActivity(), R.string.network_error_not_connected, Toast.LENGTH_SHORT).show();
                    mPullToRefreshListView.onRefreshComplete();
                    return;
                }

                queryBusInfo();
            }
        });

        mListView = mPullToRefreshListView.getRefreshableView();
        mListView.setOnItemClickListener(this);
        // The long-click listener is attached only for unit managers, so other users cannot reach
        // the removal dialog.
        if (EventOperation.isUnitManager()) {
        	mListView.setOnItemLongClickListener(this);
        }

		mAdapter = new SBChildrenListAdapter();
        mListView.setAdapter(mAdapter);

        // The first load goes through the same pull-to-refresh path as a manual pull instead of
        // calling queryBusInfo directly, so the header animation shows.
        refresh();
    }
    
    @Override
    public void onHiddenChanged(boolean hidden) {
        // Hiding this fragment behind another must also hide the activity-level float handle, or
        // the add button would float over the other screen.
        super.onHiddenChanged(hidden);
        if( hidden ) {
            hideFloatHandler();
        } else {
            showFloatHandler();
        }
    }
    
    /**
     * The float handle belongs to the hosting activity, so it must be shown and hidden explicitly
     * as this fragment becomes visible or not.
     */
    public void showFloatHandler() {
        if (EventOperation.isUnitManager()) {
            getActionBarBaseActivity().showFloatHandle(mAddMenuHandle);
        }
    }
    
    public void hideFloatHandler() {
        if (EventOperation.isUnitManager()) {
            getActionBarBaseActivity().hideFloatHandle();
        }
    }

	@Override
	public void onResume() {
		super.onResume();
        // A fragment that is hidden while resumed must not show the handle, so both lifecycle
        // hooks check isAdded and isHidden.
        if (isAdded() && !isHidden()) {
            showFloatHandler();
        }
	}

	@Override
	public void onPause() {
		super.onPause();
        if (isAdded() && !isHidden()) {
            hideFloatHandler();
        }
	}

    @Override
	public void onDestroyView() {
		// Unregistering before super.onDestroyView stops SchoolBus callbacks reaching this
		// fragment once its view is destroyed.
		SchoolBus.getInstance().delDelegate(this);
		hideFloatHandler();
		mAddMenuHandle = null;
		super.onDestroyView();
	}

	/**
	 * Sets the list into its refreshing state after a 500 ms delay; with this pull-to-refresh
	 * library that fires the OnRefreshListener, which runs queryBusInfo.
	 */
	private void refresh(){
    	mPullToRefreshListView.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if( mPullToRefreshListView == null ){
					return;
				}
		    	if (!Network.isNetworkConnected()) {
	                Toast.makeText(getActivity(), R.string.network_error_not_connected, Toast.LENGTH_SHORT).show();
	                return;
	            }
				// The mode is reset before refreshing, so the programmatic refresh uses the top
				// header just like a manual pull.
				mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				mPullToRefreshListView.setRefreshing(true);
			}
		}, 500);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
    }

    /**
     * Long-press opens a confirmation, and a positive answer sends the vehicle back to the server
     * without the pressed child. Returning true consumes the press so no item click follows it.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
    	ZDialogFragment.ZConfirmDialogFragment.newInstance(R.string.delete_children_title_dialog, new ZDialogFragment.OnDialogButtonClickListener() {
			@Override
			public void doPositiveClick() {
				try {
					// The ListView position is one above the adapter index, so position 1 maps to
					// list element 0.
					BabyInformation babyInfo = list.get(position-1);
					// Round-tripping through toString makes a deep copy, so editing the children
					// below cannot touch mJsonVehicle.
					JSONObject jsonVehicleCopy = new JSONObject(mJsonVehicle.toString());
					JSONObject jsonVehicle = (JSONObject)jsonVehicleCopy.opt("data");
					JSONArray jsonChildren = jsonVehicle.optJSONArray("children");
					List<Object> jsonList = new ArrayList<Object>();
					for (int i = 0; i < jsonChildren.length(); i++) {
						// Every child entry with the pressed child's id is dropped, so duplicate
						// entries for one child are all removed together.
						if (SchoolBus.getChildId((JSONObject)jsonChildren.opt(i)) != babyInfo._babyid) {
							jsonList.add(jsonChildren.opt(i));
						}
					}
					// This rewrites the children of a copy, so mJsonVehicle keeps the server's
					// children until the server accepts the change.
					jsonVehicle.putOpt("children", new JSONArray(jsonList));
					modifyBusInfo(jsonVehicleCopy);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void doNegativeClick() {
			}

    	}).show(getFragmentManager(), "confirm_schoolbus_children_dialog");
		return true;
    }
    
    /**
     * Fetches the vehicle for the current community and vehicle id, then rebuilds list and the
     * title from it. The refresh header is always closed through setRefreshComplete before the
     * error code is checked, so a failed request does not leave the spinner running.
     */
    private void queryBusInfo() {
    	if (!Network.isNetworkConnected()) {
            if (mPullToRefreshListView != null) {
                mPullToRefreshListView.onRefreshComplete();
            }
            Toast.makeText(getActivity(), R.string.network_error_not_connected, Toast.LENGTH_SHORT).show();
            return;
        }

        SchoolBus.queryBusInfo(BabyList.getInstance().getCommunityId(), SchoolBus.getVehicleId(mJsonVehicle), new Network.OnJsonResult() {
			@Override
			public void onJsonResult(long opId, final String jsonString, final int errcode) {
				runOnResume(new BaseFragment.DoItOnResume() {
					@Override
					public void doIt()
					{
						setRefreshComplete(errcode);

						if (errcode != 0) {
							return;
						}

						JSONObject retJson = Network.parseJSONObject(jsonString);
						// list is cleared only after a successful reply, so a failed refresh keeps
						// the previous rows on screen.
						list.clear();
						
						mJsonVehicle = (JSONObject)retJson.opt("vehicle");
						JSONArray jsonChildren = SchoolBus.getVehicleChildren(mJsonVehicle);
						String str = getResources().getString(R.string.title_toobar_schoolbus_children);
						// The child count is appended in full-width parentheses, so three children
						// give the base title followed by "（3）".
						setCustomTitle(str + "（" + jsonChildren.length() + "）");
						for (int i = 0; i < jsonChildren.length(); i++) {
							JSONObject childJson = (JSONObject)jsonChildren.opt(i);
							int childId = SchoolBus.getChildId(childJson);
							BabyInformation babyInfo = new BabyInformation(childId);
							babyInfo.updateBabyInfo(childJson);
							babyInfo._photo = childJson.optString("logo");
							
							// Department id and name come from the locally cached baby with the
							// same id, since only that cache is read for them; children missing
							// from it keep whatever updateBabyInfo set.
							BabyInformation baby = BabyList.getInstance().getBabyById(childId);
							if (baby != null) {
								babyInfo._departmentId = baby._departmentId;
								babyInfo._departmentName = baby._departmentName;
							}
							
							list.add(babyInfo);
						}
						
						// Both follow-up queries use the same moment, so the absence and leave
						// results cover the same range.
						GregorianCalendar now = new GregorianCalendar();
						queryAbsence(now, list);
						queryAskforleave(now, list);
						
						if (mAdapter != null) {
							mAdapter.notifyDataSetChanged();
						}
					}
				});
			}
        });
    }
    
    /**
     * Asks the server for absence events of every listed child in a range built from now, then
     * keeps one event per child in absenceArray. The adapter is notified even on failure, in which
     * case the old map is left as it was.
     */
    private void queryAbsence(GregorianCalendar now, List<BabyInformation> list) {
    	JSONObject jsonData = new JSONObject();
        try {
            JSONArray babyid = new JSONArray();
            for (BabyInformation baby : list) {
            	babyid.put(baby._babyid);
            }
        	jsonData.put("babyid", babyid);
        	
        	JSONObject jsonObject = new JSONObject();
        	// date1 and date2 are both built from the same now, passed to getIntDate with true and
        	// false respectively.
        	jsonObject.put("date1", BabyEvent.createJSONObject(BabyEvent.getIntDate(now, true)));
            jsonObject.put("date2", BabyEvent.createJSONObject(BabyEvent.getIntDate(now, false)));
            jsonData.put("range", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        Network.getInstance().postCommunityTask(ItofooProtocol.RequestCommand.QUERYABSENCE.getCommand(), "kidsrun/service", jsonData, BabyList.getInstance().getCommunityId(), new Network.OnOpResult() {
            @Override
            public void onOpResult(long id, final String op, final JSONObject result, final int errCode) {
                runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        if (errCode == 0) {
                        	absenceArray.clear();
                        	
                        	JSONArray eventsArray = Network.parseJSONArrayValue(result, "events");

                        	if (eventsArray != null && eventsArray.length() > 0) {
                        		for (int i = 0; i < eventsArray.length(); i++) {
									JSONObject absenceObj = eventsArray.optJSONObject(i);
									JSONObject babyObj = Network.parseJSONObjectValue(absenceObj, "baby");
									// An event whose baby object has no babyid is filed under id
									// 0.
									int babyid = Network.parseIntValue(babyObj, "babyid", 0);

									JSONObject absence = absenceArray.get(babyid);
									if (absence == null) {
										absenceArray.put(babyid, absenceObj);
										continue;
									}

									// keep the earliest event per child
									JSONObject timeObj1 = absence.optJSONObject("time");
									GregorianCalendar time1 = BabyEvent.parseDateTimeValue(timeObj1);
									JSONObject timeObj2 = absenceObj.optJSONObject("time");
									GregorianCalendar time2 = BabyEvent.parseDateTimeValue(timeObj2);
									// A later duplicate replaces the stored one only when its time
									// is strictly earlier; with equal times the first event
									// received stays.
									if (time2.before(time1)) {
										absenceArray.put(babyid, absenceObj);
									}
                        		}
                        	}
                        }

                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }
    
    /**
     * Works like queryAbsence but for leave requests, and it skips any request that has been
     * canceled before keeping the earliest remaining one per child in askforleaveArray.
     */
    private void queryAskforleave(GregorianCalendar now, List<BabyInformation> list) {
    	JSONObject jsonData = new JSONObject();
        try {
            JSONArray babyid = new JSONArray();
            for (BabyInformation baby : list) {
                babyid.put(baby._babyid);
            }
        	jsonData.put("babyid", babyid);

        	JSONObject jsonObject = new JSONObject();
        	jsonObject.put("date1", BabyEvent.createJSONObject(BabyEvent.getIntDate(now, true)));
            jsonObject.put("date2", BabyEvent.createJSONObject(BabyEvent.getIntDate(now, false)));
            jsonData.put("range", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        Network.getInstance().postCommunityTask(ItofooProtocol.RequestCommand.QUERYASKFORLEAVE.getCommand(), "kidsrun/service", jsonData, BabyList.getInstance().getCommunityId(), new Network.OnOpResult() {
            @Override
            public void onOpResult(long id, final String op, final JSONObject result, final int errCode) {
                runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        if (errCode == 0) {
                        	askforleaveArray.clear();
                        	
                        	JSONArray eventsArray = Network.parseJSONArrayValue(result, "events");

                        	if (eventsArray != null && eventsArray.length() > 0) {
                        		for (int i = 0; i < eventsArray.length(); i++) {
									JSONObject askforleaveObj = eventsArray.optJSONObject(i);
									JSONObject babyObj = Network.parseJSONObjectValue(askforleaveObj, "baby");
									int babyid = Network.parseIntValue(babyObj, "babyid", 0);
									
									JSONObject eventObj = Network.parseJSONObjectValue(askforleaveObj, "event");
									if (eventObj != null) {
										JSONObject canceledObj = eventObj.optJSONObject("canceled");
										// A request counts as canceled only when event.canceled is
										// an object that has an "id" key; a request with no event
										// object is never skipped.
										boolean iscanceled = (canceledObj == null || !canceledObj.has("id")) ? false : true;
										if (iscanceled) {
											continue;
										}
									}

									JSONObject askforleave = askforleaveArray.get(babyid);
									if (askforleave == null) {
										askforleaveArray.put(babyid, askforleaveObj);
										continue;
									}

									// keep the earliest event per child
									JSONObject timeObj1 = askforleave.optJSONObject("time");
									GregorianCalendar time1 = BabyEvent.parseDateTimeValue(timeObj1);
									JSONObject timeObj2 = askforleaveObj.optJSONObject("time");
									GregorianCalendar time2 = BabyEvent.parseDateTimeValue(timeObj2);
									if (time2.before(time1)) {
										askforleaveArray.put(babyid, askforleaveObj);
									}
                        		}
                        	}

                        }

                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Sends the edited vehicle to the server, using the id and name of the current mJsonVehicle,
     * while a progress dialog blocks the screen. The network check comes first so the dialog is
     * never shown for a request that is not sent.
     */
    private void modifyBusInfo(final JSONObject jsonVehicle) {
    	if (!Network.isNetworkConnected()) {
    		Toast.makeText(getActivity(), R.string.network_error_not_connected, Toast.LENGTH_SHORT).show();
    		return;
    	}
    	
    	ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), "SBChildrenListFragment", true);
    	
    	SchoolBus.modifyBusInfo(BabyList.getInstance().getCommunityId(), SchoolBus.getVehicleId(mJsonVehicle), SchoolBus.getVehicleName(mJsonVehicle), jsonVehicle, new Network.OnJsonResult() {
			@Override
			public void onJsonResult(long opId, final String jsonString, final int errcode) {
				runOnResume(new BaseFragment.DoItOnResume() {
					@Override
					public void doIt()
					{
						// The progress dialog is hidden before any result branch, so every
						// outcome, including unknown codes, closes it.
						ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), "SBChildrenListFragment");
						
						if (errcode == 0) {
							// The edited copy is adopted at once so the shared cache can be
							// updated; the refresh that follows replaces it again with the
							// server's vehicle object.
							mJsonVehicle = jsonVehicle;
							String msg = getString(R.string.delete_success);
							Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
							refresh();
							modifyData(jsonVehicle);
						} else if (errcode == 403) {
							Toast.makeText(getActivity(), R.string.delete_fail_no_permission, Toast.LENGTH_SHORT).show();
						} else if (errcode == 423) {
							Toast.makeText(getActivity(), R.string.delete_fail_shcool_bus_going, Toast.LENGTH_SHORT).show();
						} else if (errcode == 404) {
							Toast.makeText(getActivity(), R.string.delete_fail_shcool_bus_deleted, Toast.LENGTH_SHORT).show();
							jump2Fragment();
						} else if (errcode == 412) {
							Toast.makeText(getActivity(), R.string.delete_fail_old_data, Toast.LENGTH_SHORT).show();
						} else {
							String msg = getString(R.string.delete_fail);
							Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
    	});
    }
    
    /**
     * Updates the shared SchoolBus vehicle list so other screens see the edited vehicle. Entries
     * are matched by the vehicle id inside their "vehicle" object, entries without one are
     * skipped, and only the first match is replaced.
     */
    private void modifyData(JSONObject jsonVehicle) {
        final SchoolBus schoolBus = SchoolBus.getInstance();
        for (int i = 0; i < schoolBus.getVehicleCount(); i++) {
            JSONObject jsonData = schoolBus.getVehicleByIndex(i);
            JSONObject jsonVeh = (JSONObject)jsonData.opt("vehicle");
            if (jsonVeh == null) {
                continue;
            }
            if (SchoolBus.getVehicleId(jsonVeh) == SchoolBus.getVehicleId(jsonVehicle)) {
                try {
                    jsonData.put("vehicle", jsonVehicle);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return;
            }
        }   	
    }
    
    /**
     * Unwinds the back stack after the vehicle is gone. If the entry fragment is on the stack, its
     * "loaded" argument is set false and the stack is popped back to it, leaving it on top;
     * otherwise, if the group chat fragment exists, the whole back stack is popped; failing both,
     * only this fragment is popped.
     */
    private void jump2Fragment() {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		SBEntryFragment fragment = (SBEntryFragment)fm.findFragmentByTag(SBEntryFragment.class.getName());
        if( fragment != null ){
        	Bundle args = fragment.getArguments();
    		args.putBoolean("loaded", false);
    		fm.popBackStackImmediate(fragment.getClass().getName(), 0);
        } else {
        	GroupChatFragment chatFragment = (GroupChatFragment)fm.findFragmentByTag(GroupChatFragment.class.getName());
        	if( chatFragment != null ){
        		fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        	} else {
        		popSelfFragment();
        	}
        }
    }
    
    /**
     * Codes 0 and -5 both show the normal end label and any other code shows the failure label.
     * The header closes 800 ms later, so the label stays visible for that long.
     */
    private void setRefreshComplete(int errCode) {
        String endLabel = getString(R.string.main_refreshend);
        if (errCode != 0 && errCode != -5) {
            endLabel = getString(R.string.main_refresh_failed);
        }
        mPullToRefreshListView.getLoadingLayoutProxy(true, false).setImmediateLabel(endLabel);
        mPullToRefreshListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPullToRefreshListView == null) {
                    return;
                }
                mPullToRefreshListView.onRefreshComplete();
            }
        }, 800);
    }
    
    /**
     * Builds the text for the marker dialog, preferring the absence event when both exist: the
     * child's name, the department in full-width parentheses if present, then a time range. An
     * absence whose event.time array does not hold exactly two entries ends the method with no
     * dialog at all.
     */
    private void onClickAbsence(JSONObject absence, JSONObject askforleave) {
    	String message = "";
    	if (absence != null) {
    		JSONObject babyObj = Network.parseJSONObjectValue(absence, "baby");
    		message += Network.parseStringValue(babyObj, "babyname", "");
    		String depname = Network.parseStringValue(babyObj, "depname", "");
    		if( ! TextUtils.isEmpty(depname) ){
    			message += "（" + depname + "）";
    		}
    		
    		JSONObject eventObj = Network.parseJSONObjectValue(absence, "event");

            JSONArray jsonArray = Network.parseJSONArrayValue(eventObj,"time");
            if( jsonArray == null || jsonArray.length() != 2){ 
                return;
            }
                
            JSONObject timeObj1 = jsonArray.optJSONObject(0);
            GregorianCalendar start = BabyEvent.parseDateTimeValue(timeObj1);

            JSONObject timeObj2 = jsonArray.optJSONObject(1);
            GregorianCalendar end = BabyEvent.parseDateTimeValue(timeObj2);
            
    		message += " : " + getString(R.string.absence_today_text, getTimeRange(start, end));
    	} else if (askforleave != null) {
    		JSONObject babyObj = Network.parseJSONObjectValue(askforleave, "baby");
    		message += Network.parseStringValue(babyObj, "babyname", "");
    		String depname = Network.parseStringValue(babyObj, "depname", "");
    		if( ! TextUtils.isEmpty(depname) ){
    			message += "（" + depname + "）";
    		}
    		
    		JSONObject eventObj = Network.parseJSONObjectValue(askforleave, "event");
    		// A whole-day leave shows a fixed whole-day text in place of a time range; otherwise
    		// time1 and time2 of the event give the range.
    		if( Network.parseBooleanExValue(eventObj, "wholeday", false) ){
    			message += " : " + getString(R.string.askforleave_today_text, getString(R.string.askforleave_wholeday));
    		} else {
        		JSONObject timeObj1 = Network.parseJSONObjectValue(eventObj, "time1");
        		GregorianCalendar time1 = BabyEvent.parseDateTimeValue(timeObj1);
        		
        		JSONObject timeObj2 = Network.parseJSONObjectValue(eventObj, "time2");
        		GregorianCalendar time2 = BabyEvent.parseDateTimeValue(timeObj2);
        		
        		message += " : " + getString(R.string.askforleave_today_text, getTimeRange(time1, time2));
    		}
    	}
    	
		ZDialogFragment.ZAlertDialogFragment.newInstance(message, new ZDialogFragment.OnDialogButtonClickListener() {
			@Override
			public void doPositiveClick() {
			}

			@Override
			public void doNegativeClick() {
			}
		}).show(getFragmentManager(), "absence_time_dialog");
    }
    
    /**
     * Backs the activity's float handle; a click opens the baby selection screen for the current
     * vehicle, or shows a toast when there is no network.
     */
    private class AddMenuHandleListener implements FloatHandle.FloatHandleListener {
        @Override
        public void onClick() {
        	if (!Network.isNetworkConnected()) {
        		Toast.makeText(getActivity(), R.string.network_error_not_connected, Toast.LENGTH_SHORT).show();
        		return;
        	}

        	pushZFragment(SBSelectBabyFragment.newInstance(mJsonVehicle));
        }
    }
    
    /**
     * Caches one row's views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    private final class ViewHolder {
        TextView name;
        TextView department;
        WebImageView image;
        ImageView absence;
    }
    
    /**
     * Feeds list to the ListView and reads absenceArray and askforleaveArray for each row's
     * marker, so any change to those three collections needs notifyDataSetChanged.
     */
    private class SBChildrenListAdapter extends BaseAdapter
    {
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	ViewHolder holder;    
            if (convertView == null) {    
                convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_bus_children_item, null);    
                holder = new ViewHolder();
                holder.name = (TextView)convertView.findViewById(R.id.name);
                holder.department = (TextView)convertView.findViewById(R.id.department);
                holder.image = (WebImageView)convertView.findViewById(R.id.image);
                holder.absence = (ImageView)convertView.findViewById(R.id.absence);
                convertView.setTag(holder);
            } else {  
                holder = (ViewHolder)convertView.getTag();  
            }

            // The background is reset on every bind because convertView may be a recycled row.
            convertView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
            
            BabyInformation babyInfo = list.get(position);
            
            String babyname = "";
            // Names longer than 10 chars are cut to their first 10 chars plus "...", so a 12-char
            // name is shown as 13 chars; length counts UTF-16 units.
            if (babyInfo._name.length() <= 10) {
            	babyname = babyInfo._name;
            } else {
            	babyname = babyInfo._name.substring(0, 10) + "...";
            }
            
            holder.name.setText(babyname);
            
            BabyUtility.displayBabyImageView(babyInfo, holder.image);
            
            final JSONObject absence = absenceArray.get(babyInfo._babyid);
            final JSONObject askforleave = askforleaveArray.get(babyInfo._babyid);
            // The marker and its click listener are set only when the child has an absence or
            // leave entry; a hidden marker keeps any old listener, but it cannot be clicked while
            // gone.
            if (absence == null && askforleave == null) {
            	holder.absence.setVisibility(View.GONE);
            } else {
            	holder.absence.setVisibility(View.VISIBLE);
                holder.absence.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onClickAbsence(absence, askforleave);
					}
				});
            }

            return convertView;
        }
    }

    protected void onClickGroupMembers() {
    }
    
    /**
     * Formats both times with one pattern that drops the parts they share: different years give
     * full dates, the same year gives month-day and time, and the same year, month and day gives
     * time only. For two times on one day the result is like "09:00 ~ 17:30".
     */
    public String getTimeRange(GregorianCalendar time1, GregorianCalendar time2) {
        String pattern = "yyyy-MM-dd HH:mm";

        if (time1.get(Calendar.YEAR) == time2.get(Calendar.YEAR)) {
            pattern = "MM-dd HH:mm";
            // Only when the month also matches is the day compared, so times in different months
            // with the same day number keep the month-day pattern.
            if (time1.get(Calendar.MONTH) == time2.get(Calendar.MONTH)) {
                if (time1.get(Calendar.DATE) == time2.get(Calendar.DATE)) {
                    pattern = "HH:mm";
                }
            }
        }
        
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(time1.getTime()) + " ~ " + sdf.format(time2.getTime());
    }
}
