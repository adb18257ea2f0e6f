/*
 * Lists which of a given set of children on one school-bus vehicle have an absence or leave event
 * for a date range built from the current time. The fragment gets the vehicle JSON and the allowed
 * child ids as arguments. A delayed pull-to-refresh then triggers queryBusInfo, which reloads the
 * vehicle's children and sends two separate queries, one for absences and one for leave. Each
 * reply fills its own map keyed by child id, keeping the earliest event per child, and rebuilds
 * the visible rows from both maps together. The adapter draws a header with both counts, followed
 * by one row per child.
 */
package com.velvivex.toddlercare.schoolbus;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.schoolbus.SchoolBus;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.toddlercare.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SBAbsenceChildrenFragment extends ZFragment {

	/**
	 * Bundle keys under which newInstance stores the vehicle as an encoded JSON string and the
	 * list of allowed child ids.
	 */
	private static final String ARG_KEY_VEHICLE = "arg_key_vehicle";
	private static final String ARG_KEY_BABIES = "arg_key_babies";

	/**
	 * Replaced by the vehicle object from each successful bus-info reply, so later refreshes query
	 * the vehicle id of the latest copy.
	 */
	JSONObject mJsonVehicle;
	/**
	 * Only vehicle children whose id appears here are kept; it is read from the arguments and
	 * never changed in this class.
	 */
	ArrayList<Integer> mBabies;

	private PullToRefreshListView mPullToRefreshListView;
	private ListView mListView;
	private SBAbsenceChildrenAdapter mAdapter;
	
	/**
	 * Vehicle children kept after filtering by mBabies, rebuilt on each bus-info reply; their ids
	 * form the body of both the absence and the leave query.
	 */
	private List<BabyInformation> mAllBabies = new ArrayList<BabyInformation>();
	/**
	 * Holds the BabyList entry for each kept child, not the object built from the vehicle, so a
	 * value is null when BabyList does not know that id.
	 */
	private SparseArray<BabyInformation> mMapBabies = new SparseArray<BabyInformation>();

	/**
	 * Rows shown below the header; replaced by updateAbsenceBabies and pruned by
	 * resetAbsenceBabies.
	 */
	private List<BabyInformation> mAbsenceBabies = new ArrayList<BabyInformation>();
	/**
	 * Both maps hold at most one event per child id and are cleared only on a successful reply, so
	 * each reflects its latest successful query.
	 */
	private SparseArray<JSONObject> absenceArray = new SparseArray<JSONObject>(); //key: babyid, value: absence-json
	private SparseArray<JSONObject> askforleaveArray = new SparseArray<JSONObject>(); //key: babyid, value: askforleave-json

	/**
	 * The vehicle travels as a string because a Bundle has no slot for a JSONObject.
	 */
	public static SBAbsenceChildrenFragment newInstance(JSONObject jsonVehicle, ArrayList<Integer> babies) {
		Bundle bundle = new Bundle();
		bundle.putString(ARG_KEY_VEHICLE, Network.encodeJSONObject(jsonVehicle));
		bundle.putIntegerArrayList(ARG_KEY_BABIES, babies);

		SBAbsenceChildrenFragment fragment = new SBAbsenceChildrenFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getArguments() is dereferenced directly, so the fragment must have arguments set, as
		// newInstance does.
		String strJson = getArguments().getString(ARG_KEY_VEHICLE);
		if (strJson != null) {
			mJsonVehicle = Network.parseJSONObject(strJson);
		} else {
			mJsonVehicle = null;
		}
		mBabies = getArguments().getIntegerArrayList(ARG_KEY_BABIES);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_schoolbus_children_list, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		super.setBackButton();
		super.setCustomTitle(R.string.school_bus_absence_children_title);

		mPullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pullToRefreshListView);
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		// The proxy for the start side only is configured, matching the pull-from-start mode set
		// just above.
		ILoadingLayout startLabels = mPullToRefreshListView.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel(getString(R.string.main_dragforupdating));
		startLabels.setReleaseLabel(getString(R.string.main_droptoloading));
		startLabels.setRefreshingLabel(getString(R.string.main_loading));
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> r) {
				// Every refresh, including the one started by refresh(), ends up in this listener;
				// when offline it completes the refresh at once so the spinner does not remain.
				if (!Network.isNetworkConnected()) {
					Toast.makeText(getActivity(), R.string.network_error_not_connected, Toast.LENGTH_SHORT).show();
					mPullToRefreshListView.onRefreshComplete();
					return;
				}
				queryBusInfo();
			}
		});
		mListView = mPullToRefreshListView.getRefreshableView();
		mAdapter = new SBAbsenceChildrenAdapter();
		mListView.setAdapter(mAdapter);
		// Loading starts only after the adapter is attached, so replies always have a list to
		// update.
		refresh();
	}

	@Override
	public void onDestroyView() {

		super.onDestroyView();
	}

	/**
	 * Waits 500 ms, then puts the list into refreshing state, which calls the listener above and
	 * so issues the first queryBusInfo. When offline it only shows a toast and nothing is loaded.
	 */
	private void refresh() {
		mPullToRefreshListView.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (mPullToRefreshListView == null) {
					return;
				}
				if (!Network.isNetworkConnected()) {
					Toast.makeText(getActivity(), R.string.network_error_not_connected, Toast.LENGTH_SHORT).show();
					return;
				}
				mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				mPullToRefreshListView.setRefreshing(true);
			}
		}, 500);
	}

	/**
	 * Checks connectivity itself as well, and handles the reply inside runOnResume from the base
	 * fragment rather than directly in the network callback.
	 */
	private void queryBusInfo() {

		if (!Network.isNetworkConnected()) {
			if (mPullToRefreshListView != null) {
				mPullToRefreshListView.onRefreshComplete();
			}
			Toast.makeText(getActivity(), R.string.network_error_not_connected, Toast.LENGTH_SHORT).show();
			return;
		}

		// The vehicle id comes from the current mJsonVehicle, which each successful reply
		// replaces.
		SchoolBus.queryBusInfo(BabyList.getInstance().getCommunityId(), SchoolBus.getVehicleId(mJsonVehicle), new Network.OnJsonResult() {

			@Override
			public void onJsonResult(long idRequest, final String jsonResult, final int rescode) {
				runOnResume(new BaseFragment.DoItOnResume() {

					@Override
					public void doIt() {

						// The refresh indicator is closed whatever the outcome; on a nonzero code
						// all lists keep their previous contents.
						setRefreshComplete(rescode);
						if (rescode != 0) {
							return;
						}

						JSONObject jsonData = Network.parseJSONObject(jsonResult);

						//更新本fragment的数据
						mAllBabies.clear();
						mMapBabies.clear();
						// The stored vehicle is overwritten with the server's copy before its
						// children are read.
						mJsonVehicle = (JSONObject) jsonData.opt("vehicle");
						JSONArray jsonChildren = SchoolBus.getVehicleChildren(mJsonVehicle);
						for (int i = 0; i < jsonChildren.length(); i++) {
							JSONObject jsonChild = (JSONObject) jsonChildren.opt(i);
							int babyId = SchoolBus.getChildId(jsonChild);
							// The int is boxed, so contains compares child ids as values. Example:
							// mBabies [3, 7] and vehicle children 3, 5, 7 keep children 3 and 7.
							if (mBabies.contains(babyId)) {
								BabyInformation baby = new BabyInformation(babyId);
								baby.updateBabyInfo(jsonChild);
								baby._photo = jsonChild.optString("logo");

								// Department fields are only available from BabyList, so they are
								// copied onto the vehicle-built object whenever BabyList knows the
								// child.
								BabyInformation information = BabyList.getInstance().getBabyById(babyId);
								if (information != null) {
									baby._departmentId = information._departmentId;
									baby._departmentName = information._departmentName;
								}

								mAllBabies.add(baby);
								// The BabyList object goes into the map, not the one just built; a
								// null here later makes resetAbsenceBabies drop that child.
								mMapBabies.put(babyId, information);
							}
						}

						// Prunes the old rows to children still present, so the list stays
						// consistent until the new absence and leave replies arrive and rebuild
						// it.
						resetAbsenceBabies();

						//查询缺席和请假信息
						queryAbsence(new GregorianCalendar(), mAllBabies);
						queryAskforleave(new GregorianCalendar(), mAllBabies);

						if (mAdapter != null) {
							mAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		});
	}

	/**
	 * Keeps only earlier rows whose child id still maps to a non-null BabyList entry, swapping
	 * each row for that BabyList object. Example: rows for ids 3 and 9, with only id 3 in the new
	 * map, leave a single row for 3.
	 */
	private void resetAbsenceBabies() {
		ArrayList<BabyInformation> temp = new ArrayList<BabyInformation>();
		for (BabyInformation babyAbsence : mAbsenceBabies) {
			BabyInformation information = mMapBabies.get(babyAbsence._babyid);
			if (information != null) {
				temp.add(information);
			}
		}
		mAbsenceBabies.clear();
		mAbsenceBabies.addAll(temp);
	}
	
	/**
	 * Rows become every child of mAllBabies, in vehicle order, that has an entry in either map; a
	 * child with both an absence and a leave event still appears once. Whichever reply comes
	 * second therefore produces the complete list.
	 */
	private void updateAbsenceBabies() {
		ArrayList<BabyInformation> temp = new ArrayList<BabyInformation>();
		for (BabyInformation babyAll : mAllBabies) {
			if (absenceArray.get(babyAll._babyid) != null || askforleaveArray.get(babyAll._babyid) != null) {
				temp.add(babyAll);
			}
		}
		mAbsenceBabies.clear();
		mAbsenceBabies.addAll(temp);
	}

	/**
	 * Sends the child ids and a range whose date1 and date2 come from getIntDate on the same
	 * moment with true and false. A JSONException is only logged, and the request still goes out
	 * with whatever the body holds.
	 */
	private void queryAbsence(GregorianCalendar nowDate, List<BabyInformation> listAllBabies) {
		JSONObject jsonBody = new JSONObject();
		try {
			JSONArray jsonBabies = new JSONArray();
			for (BabyInformation baby : listAllBabies) {
				jsonBabies.put(baby._babyid);
			}
			jsonBody.put("babyid", jsonBabies);
			JSONObject jsonRange = new JSONObject();
			jsonRange.put("date1", BabyEvent.createJSONObject(BabyEvent.getIntDate(nowDate, true)));
			jsonRange.put("date2", BabyEvent.createJSONObject(BabyEvent.getIntDate(nowDate, false)));
			jsonBody.put("range", jsonRange);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Network.getInstance().postCommunityTask(ItofooProtocol.RequestCommand.QUERYABSENCE.getCommand(), "kidsrun/service",
				jsonBody, BabyList.getInstance().getCommunityId(), new Network.OnOpResult() {

					@Override
					public void onOpResult(long taskId, String cmd, final JSONObject response, final int error) {

						runOnResume(new BaseFragment.DoItOnResume() {

							@Override
							public void doIt() {

								// On failure the previous absence map is kept as it was, and the
								// adapter is still told to redraw.
								if (error == 0) {
									absenceArray.clear();
									JSONArray arrayEvents = Network.parseJSONArrayValue(response, "events");
									if (arrayEvents != null && arrayEvents.length() > 0) {
										for (int i = 0; i < arrayEvents.length(); i++) {
											JSONObject jsonEvent = arrayEvents.optJSONObject(i);
											JSONObject jsonBaby = Network.parseJSONObjectValue(jsonEvent, "baby");
											// When no babyid is found, the fallback 0 becomes the
											// key; such an entry matches no row but still counts
											// toward the header total.
											int babyId = Network.parseIntValue(jsonBaby, "babyid", 0);
											JSONObject jsonExist = absenceArray.get(babyId);
											if (jsonExist == null) {
												absenceArray.put(babyId, jsonEvent);
											} else {
												//只取最早签到时间
												GregorianCalendar calExist = BabyEvent.parseDateTimeValue(jsonExist.optJSONObject("time"));
												GregorianCalendar calNew = BabyEvent.parseDateTimeValue(jsonEvent.optJSONObject("time"));
												// Keeps the earliest event per child: for events at
												// 08:10 and 07:55, the 07:55 one stays. When the
												// times are equal, the event seen first is kept.
												if (calNew.before(calExist)) {
													absenceArray.put(babyId, jsonEvent);
												}
											}
										}
									}

									updateAbsenceBabies();
								}
								mAdapter.notifyDataSetChanged();
							}
						});
					}
				});
	}

	/**
	 * Same request body, reply handling and earliest-event merge as queryAbsence, with the leave
	 * command and with cancelled requests skipped.
	 */
	private void queryAskforleave(GregorianCalendar nowDate, List<BabyInformation> listAllBabies) {

		JSONObject jsonBody = new JSONObject();
		try {
			JSONArray jsonBabies = new JSONArray();
			for (BabyInformation baby : listAllBabies) {
				jsonBabies.put(baby._babyid);
			}
			jsonBody.put("babyid", jsonBabies);
			JSONObject jsonRange = new JSONObject();
			jsonRange.put("date1", BabyEvent.createJSONObject(BabyEvent.getIntDate(nowDate, true)));
			jsonRange.put("date2", BabyEvent.createJSONObject(BabyEvent.getIntDate(nowDate, false)));
			jsonBody.put("range", jsonRange);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Network.getInstance().postCommunityTask(ItofooProtocol.RequestCommand.QUERYASKFORLEAVE.getCommand(), "kidsrun/service", jsonBody,
				BabyList.getInstance().getCommunityId(), new Network.OnOpResult() {

					@Override
					public void onOpResult(long taskId, String cmd, final JSONObject response, final int error) {

						runOnResume(new BaseFragment.DoItOnResume() {

							@Override
							public void doIt() {

								if (error == 0) {
									askforleaveArray.clear();
									JSONArray arrayEvents = Network.parseJSONArrayValue(response, "events");
									if (arrayEvents != null && arrayEvents.length() > 0) {
										for (int i = 0; i < arrayEvents.length(); i++) {
											JSONObject jsonEvent = arrayEvents.optJSONObject(i);
											JSONObject jsonBaby = Network.parseJSONObjectValue(jsonEvent, "baby");
											int babyId = Network.parseIntValue(jsonBaby, "babyid", 0);
											// 忽略取消请假单
											JSONObject jsonEventAskforleave = Network.parseJSONObjectValue(jsonEvent, "event");
											if (jsonEventAskforleave != null) {
												JSONObject jsonCancel = jsonEventAskforleave.optJSONObject("canceled");
												// A leave event whose canceled object has an id is
												// treated as withdrawn, so it is neither stored nor
												// counted in the header.
												if (jsonCancel != null && jsonCancel.has("id")) {
													continue;
												}
											}
											JSONObject jsonExist = askforleaveArray.get(babyId);
											if (jsonExist == null) {
												askforleaveArray.put(babyId, jsonEvent);
											} else {
												//只取最早签到时间
												GregorianCalendar calExist = BabyEvent.parseDateTimeValue(jsonExist.optJSONObject("time"));
												GregorianCalendar calNew = BabyEvent.parseDateTimeValue(jsonEvent.optJSONObject("time"));
												if (calNew.before(calExist)) {
													askforleaveArray.put(babyId, jsonEvent);
												}
											}
										}
									}

									updateAbsenceBabies();
								}
								mAdapter.notifyDataSetChanged();
							}
						});
					}
				});
	}

	/**
	 * Result code -5 still shows the normal end label; only other nonzero codes show the failure
	 * text. Completion is delayed 800 ms so the label stays visible briefly.
	 */
	private void setRefreshComplete(int rescode) {

		String str = getString(R.string.main_refreshend);

		if (rescode != 0 && rescode != -5) {
			str = getString(R.string.main_refresh_failed);
		}

		ILoadingLayout startLabels = mPullToRefreshListView.getLoadingLayoutProxy(true, false);
		startLabels.setImmediateLabel(str);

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
	 * Position 0 is always the header and later positions map onto mAbsenceBabies shifted by one.
	 */
	private class SBAbsenceChildrenAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Adds one position for the header, so three listed children give a count of 4.
			return mAbsenceBabies.size() + 1;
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
			if (position == 0) {
				return createHeaderView(convertView);
			} else {
				return createItemView(position - 1, convertView);
			}
		}

		private View createHeaderView(View convertView) {
			final ViewHolderHeader holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.listitem_bus_absence_header, null);

				holder = new ViewHolderHeader();

				holder.tv_askforleave = (TextView) convertView.findViewById(R.id.tv_askforleave);
				holder.tv_absence = (TextView) convertView.findViewById(R.id.tv_absence);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolderHeader) convertView.getTag();
			}

			// Header totals are the map sizes, so they count stored events per child id rather
			// than the rows shown.
			holder.tv_askforleave.setText(String.format(getString(R.string.scholl_bus_absence_askforleave_title), askforleaveArray.size()));
			holder.tv_absence.setText(String.format(getString(R.string.scholl_bus_absence_absence_title), absenceArray.size()));

			return convertView;
		}

		private View createItemView(int position, View convertView) {
			final ViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.listitem_bus_absence_item, null);

				holder = new ViewHolder();

				holder.image = (WebImageView) convertView.findViewById(R.id.image);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.tv_left = (TextView) convertView.findViewById(R.id.tv_left);
				holder.tv_right = (TextView) convertView.findViewById(R.id.tv_right);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			convertView.setBackgroundColor(getResources().getColor(R.color.white));

			BabyInformation baby = mAbsenceBabies.get(position);

			// 设置名称
			String name = baby._name.length() <= 10 ? baby._name : baby._name.substring(0, 10) + "...";
			holder.name.setText(name);

			// 小孩头像
			BabyUtility.displayBabyImageView(baby, holder.image);

			//请假
			JSONObject jsonAskforleave = askforleaveArray.get(baby._babyid);
			if (jsonAskforleave != null) {
				showBabyAskForLeaveTime(jsonAskforleave, holder.tv_left);
			} else {
				holder.tv_left.setText(null);
			}
			//缺席
			JSONObject jsonAbsence = absenceArray.get(baby._babyid);
			if (jsonAbsence != null) {
				showBabyAbsenceTime(jsonAbsence, holder.tv_right);
			} else {
				holder.tv_right.setText(null);
			}

			return convertView;
		}

		// 显示请假信息
		private void showBabyAskForLeaveTime(JSONObject jsonAskforleave, TextView tv_askforleave) {

			JSONObject jsonAskforleaveEvent = Network.parseJSONObjectValue(jsonAskforleave, "event");

			String time = null;
			// Whole-day leave shows a fixed label; otherwise time1 and time2 are formatted as a
			// range by getTimeRange.
			if (Network.parseBooleanExValue(jsonAskforleaveEvent, "wholeday", false)) {
				time = getString(R.string.askforleave_wholeday);
			} else {
				JSONObject jsonTime1 = Network.parseJSONObjectValue(jsonAskforleaveEvent, "time1");
				JSONObject jsonTime2 = Network.parseJSONObjectValue(jsonAskforleaveEvent, "time2");
				GregorianCalendar calTime1 = BabyEvent.parseDateTimeValue(jsonTime1);
				GregorianCalendar calTime2 = BabyEvent.parseDateTimeValue(jsonTime2);
				time = getTimeRange(calTime1, calTime2);
			}

			tv_askforleave.setText(time);
		}

		// 显示缺席信息
		private void showBabyAbsenceTime(JSONObject jsonAbsence, TextView tv_absence) {

			JSONObject jsonEvent = Network.parseJSONObjectValue(jsonAbsence, "event");
			JSONArray jsonAbsenceTime = Network.parseJSONArrayValue(jsonEvent, "time");

			String time = "";
			// Absence time must be a two-element array of start and end; any other shape, or no
			// array, shows an empty string.
			if (jsonAbsenceTime != null && jsonAbsenceTime.length() == 2) {
				JSONObject jsonData = jsonAbsenceTime.optJSONObject(0);
				GregorianCalendar calTime1 = BabyEvent.parseDateTimeValue(jsonData);
				jsonData = jsonAbsenceTime.optJSONObject(1);
				GregorianCalendar calTime2 = BabyEvent.parseDateTimeValue(jsonData);
				time = getTimeRange(calTime1, calTime2);
			}

			tv_absence.setText(time);
		}

		public final class ViewHolderHeader {

			TextView tv_askforleave;
			TextView tv_absence;
		}

		public final class ViewHolder {

			WebImageView image;
			TextView name;
			TextView tv_left;
			TextView tv_right;
		}
	}

	/**
	 * Picks the shortest pattern that still tells the two times apart. The same year, month and
	 * day give HH:mm, e.g. "08:00 ~ 11:30". The same year with a different month or day gives
	 * MM-dd HH:mm. Different years add the year. The formatter uses the default locale and time
	 * zone.
	 */
	public static String getTimeRange(GregorianCalendar calTime1, GregorianCalendar calTime2) {
		SimpleDateFormat df = null;
		if (calTime1.get(GregorianCalendar.YEAR) == calTime2.get(GregorianCalendar.YEAR)) {
			if (calTime1.get(GregorianCalendar.MONTH) == calTime2.get(GregorianCalendar.MONTH)) {
				if (calTime1.get(GregorianCalendar.DATE) == calTime2.get(GregorianCalendar.DATE)) {
					df = new SimpleDateFormat("HH:mm");
				} else {
					df = new SimpleDateFormat("MM-dd HH:mm");
				}
			} else {
				df = new SimpleDateFormat("MM-dd HH:mm");
			}
		} else {
			df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		}

		StringBuilder sb = new StringBuilder(df.format(calTime1.getTime()));
		sb.append(" ~ ").append(df.format(calTime2.getTime()));

		return sb.toString();
	}
}
