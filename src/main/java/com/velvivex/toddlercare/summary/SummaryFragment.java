/*
 * Shows one baby's day summary: header rows for the date, arrival and leave times and the day's
 * first and last temperature, above a list of per-category counts. onCreate builds an EventList
 * queried over [date, date + 1 day). onViewCreated wires the bar buttons, builds the headers and
 * SummaryData, attaches the adapter and registers SummaryRefreshEvent as the list's delegate, then
 * triggers one refresh. When the list reports a change, the headers and SummaryData are rebuilt
 * and the adapter is notified; onQueryRange only hides the progress dialog that onClickRefresh
 * shows. The delegate is removed in onDestroyView and the list is released in onDestroy.
 */
package com.velvivex.toddlercare.summary;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.velvivex.itofoo.event.EventOperation;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.EventList;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.event.HealthFragment;
import com.velvivex.itofoolibrary.home.ProxyEventCalendarDialog;
import com.velvivex.itofoolibrary.needhelp.CommunityTrailUtils;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.summary.Summary;
import com.velvivex.itofoolibrary.summary.SummaryData;
import com.velvivex.itofoolibrary.summary.Utility;
import com.velvivex.itofoolibrary.summaryui.SummaryWeekFragment;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.event.EventPermission;
import com.velvivex.toddlercare.home.BabyProfileFragment;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthDialogUtils;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;

import org.json.JSONObject;

public class SummaryFragment extends ZFragment implements AdapterView.OnItemClickListener {
	private static final String SUMMARY_ARG_KEY_BABYID = "babyid";
	private static final String SUMMARY_ARG_KEY_COMMUNITYID = "communityid";
	private static final String SUMMARY_ARG_KEY_EVENT_DATE = "event_date";
	private static final String SUMMARY_ARG_KEY_REFRESH = "needs_refresh";

	/**
	 * The calendar is stored as a Serializable and must not be null, because onCreate clones it.
	 * The refresh flag is not set here, so it reads as false and the first onViewCreated triggers
	 * a refresh.
	 */
	public static SummaryFragment newInstance(int babyId, int communityId, GregorianCalendar calendar) {
		Bundle arguments = new Bundle();
		arguments.putInt(SUMMARY_ARG_KEY_BABYID, babyId);
		arguments.putInt(SUMMARY_ARG_KEY_COMMUNITYID, communityId);
		arguments.putSerializable(SUMMARY_ARG_KEY_EVENT_DATE, calendar);
		SummaryFragment fragment = new SummaryFragment();
		fragment.setArguments(arguments);

		return fragment;
	}

	/**
	 * Reads mSummaryData and mEventList on every call, so a rebuild followed by
	 * notifyDataSetChanged is enough to update the list. getItem and getItemId are never used for
	 * lookup; onItemClick indexes itemArray by position instead.
	 */
	private class SummaryAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mSummaryData.itemArray.size();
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
				convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_icon_text_detail, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.detail = (TextView) convertView.findViewById(R.id.detail);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Summary.SummaryItemObject summaryItem = mSummaryData.itemArray.get(position).summaryItemObject;
			holder.icon.setImageResource(summaryItem.getIcon());
			holder.title.setText(summaryItem.getTitle());
			// The count is recomputed at each bind from mEventList and the current mDate, not
			// cached in the item.
			holder.detail.setText(String.valueOf(SummaryData.getSummaryCount(mEventList, mDate, summaryItem)));

			return convertView;
		}

		final class ViewHolder {
			ImageView icon;
			TextView title;
			TextView detail;
		}
	}

	/**
	 * The base constructor inflates summary_header. HeaderViewRowWeek replaces every field it
	 * sets.
	 */
	private class HeaderViewRow {
		View mView;
		TextView mLabelTitle;
		TextView mLabelDetail;

		HeaderViewRow() {
			mView = getActivity().getLayoutInflater().inflate(R.layout.summary_header, null);
			mLabelTitle = (TextView) mView.findViewById(R.id.title);
			mLabelDetail = (TextView) mView.findViewById(R.id.detail);
		}

		public View getView() {
			return mView;
		}

		public TextView getLabelTitle() {
			return mLabelTitle;
		}

		public TextView getLabelDetail() {
			return mLabelDetail;
		}

		/**
		 * With a detail, the text becomes "str detail", and the style span covers the space and
		 * the detail. For example, "Arrival" plus "08:15" gives "Arrival 08:15" (13 chars) with
		 * the span over [7, 13). A null detail shows str unstyled.
		 */
		public void setLabel(TextView title, String str, String detail) {
			if (detail == null) {
				title.setText(str);
			} else {
				SpannableStringBuilder sb = new SpannableStringBuilder();
				sb.append(str).append(" ").append(detail);
				sb.setSpan(new TextAppearanceSpan(getActivity(), R.style.Summary_TextAppearance), str.length(), sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				title.setText(sb);
			}
		}
	}

	private class HeaderViewRowWeek extends HeaderViewRow {
		TextView mLabelDate;
		ImageView mWeekEntry;

		/**
		 * super() has already inflated summary_header. The assignments below replace mView and
		 * both labels with views from summary_header_week, so only the week layout is returned by
		 * getView.
		 */
		HeaderViewRowWeek() {
			super();
			mView = getActivity().getLayoutInflater().inflate(R.layout.summary_header_week, null);
			mLabelTitle = (TextView) mView.findViewById(R.id.title);
			mLabelDate = (TextView) mView.findViewById(R.id.date);
			mLabelDetail = (TextView) mView.findViewById(R.id.detail);
			mWeekEntry = (ImageView) mView.findViewById(R.id.weekEntry);
		}

		public ImageView getWeekEntry() {
			return mWeekEntry;
		}

		public TextView getLabelDate() {
			return mLabelDate;
		}
	}

	/**
	 * Only onListChanged and onQueryRange act; every other callback is an empty no-op.
	 */
	private class SummaryRefreshEvent implements EventList.EventListContextDelegate {
		@Override
		public void onListChanged() {
			// Rebuilds through runOnResume rather than inline. notifyDataSetChanged must follow
			// initListData, because the adapter reads the new mSummaryData.
			runOnResume(new BaseFragment.DoItOnResume() {
				@Override
				public void doIt() {
					initHeaderViews();
					initListData();
					mAdapter.notifyDataSetChanged();
				}
			});
		}

		@Override
		public void onQueryV2(int queryType, int babyId, int communityId, boolean complete, boolean modified,
				BabyEvent.RangeDate rangeDate) {
		}

		@Override
		public void onQueryRange(int babyId, ArrayList<EventInformation> eventArray, int[] eventId) {
			runOnResume(new BaseFragment.DoItOnResume() {
				@Override
				public void doIt() {
					// The "summary" tag must match the one used in onClickRefresh, or the dialog
					// stays up.
					ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), "summary");
				}
			});
		}

		@Override
		public void onEventAdd(EventInformation event) {
		}

		@Override
		public void onEventDelete(int eventId, EventInformation event) {
		}

		@Override
		public void onEventModified(EventInformation event) {
		}

		@Override
		public void onEventNewed(int eventId, EventInformation event) {
		}

		@Override
		public void onEventStateChange(int eventId, EventInformation event) {
		}

		@Override
		public void onEventEdit(EventInformation oldEvent, EventInformation newEvent) {
		}
	}

	int mBabyId;
	int mCommunityId;
	/**
	 * The shown day. It is replaced by a calendar selection, but mEventList keeps the query range
	 * built from the date in onCreate.
	 */
	GregorianCalendar mDate;
	/**
	 * Created in onCreate and set to null in onDestroy. Between the two, the view callbacks assume
	 * it is non-null.
	 */
	EventList mEventList;

	SummaryRefreshEvent mRefreshEvent;
	SummaryAdapter mAdapter;
	ListView mListView;
	LinearLayout mHeaderContainer;

	SummaryData mSummaryData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle arguments = getArguments();
		// Missing ids default to 0. A baby id of 0 skips the title lookup below.
		mBabyId = arguments.getInt(SUMMARY_ARG_KEY_BABYID, 0);
		mCommunityId = arguments.getInt(SUMMARY_ARG_KEY_COMMUNITYID, 0);
		mDate = (GregorianCalendar) arguments.getSerializable(SUMMARY_ARG_KEY_EVENT_DATE);
		// Cloned so that adding a day does not move mDate. The query covers mDate up to the next
		// day.
		GregorianCalendar nextDay = (GregorianCalendar) mDate.clone();
		nextDay.add(java.util.Calendar.DATE, 1);
		mEventList = BabyEvent.sInstance.createEventListWithQueryRange(mBabyId, mDate, nextDay);
	}

	@Override
	public void onDestroy() {
		// Pairs with createEventListWithQueryRange in onCreate. It runs after onDestroyView has
		// already removed the delegate.
		BabyEvent.destroyEventListWithQueryRange(mEventList);
		mEventList = null;
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.summary, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setBackButton();
		setCustomTitle(R.string.event_summary);

		FrameLayout barRightContainer = getActionBarBaseActivity().getBarRightContainer();
		// Clears whatever views an earlier screen left in the shared bar before adding this
		// screen's refresh and favor buttons.
		barRightContainer.removeAllViews();
		
		LinearLayout barBottomView = (LinearLayout) getActionBarBaseActivity().getLayoutInflater().inflate(R.layout.summary_bar_layer, null);
		ImageButton button_refresh = (ImageButton) barBottomView.findViewById(R.id.refresh);
		button_refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickRefresh();
			}
		});
		ImageButton button_favor = (ImageButton) barBottomView.findViewById(R.id.favor);
		button_favor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickFavor();
			}
		});
		barRightContainer.addView(barBottomView);

		// Must be assigned before initHeaderViews, which clears and fills this container.
		mHeaderContainer = (LinearLayout) view.findViewById(R.id.header);
		initHeaderViews();
		initListData();

		// The adapter is set after initListData, so mSummaryData exists when getCount first runs.
		mListView = (ListView) view.findViewById(R.id.listView);
		mListView.setOnItemClickListener(this);
		mAdapter = new SummaryAdapter();
		mListView.setAdapter(mAdapter);

		// Registered only after mAdapter exists, because onListChanged calls notifyDataSetChanged
		// on it.
		mRefreshEvent = new SummaryRefreshEvent();
		mEventList.addDelegate(mRefreshEvent);

		// When the baby is found, the generic title is replaced by the baby's title, and tapping
		// it opens the profile. The same logic is repeated in resetCustomTitle.
		if (mBabyId != 0) {
			BabyInformation babyInfo = BabyData.getInstance().getBabyById(mBabyId);
			if (babyInfo != null) {
				setCustomTitle(babyInfo.getTitle(getActivity()), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						BabyProfileFragment fragment = BabyProfileFragment.newInstance(mBabyId);
						pushZFragment(fragment);
					}
				});
			}
		}
		
		// The flag lives in the arguments Bundle and is set before refreshing. A later
		// onViewCreated on the same fragment, such as after returning from a pushed fragment,
		// therefore skips the automatic refresh.
		if (!getArguments().getBoolean(SUMMARY_ARG_KEY_REFRESH)) {
			getArguments().putBoolean(SUMMARY_ARG_KEY_REFRESH, true);
			onClickRefresh();
		}
	}
	
	@Override
	public void resetCustomTitle() {
		if (mBabyId != 0) {
			BabyInformation babyInfo = BabyData.getInstance().getBabyById(mBabyId);
			if (babyInfo != null) {
				setCustomTitle(babyInfo.getTitle(getActivity()), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						BabyProfileFragment fragment = BabyProfileFragment.newInstance(mBabyId);
						pushZFragment(fragment);
					}
				});
			}
		}
	}

	/**
	 * Returns null when info or its _event is null; setLabel then shows the label without a value.
	 * HEALTH events read temp from the nested "fever" object, and other types read temp at the top
	 * level. A missing value becomes 0.0, so the output is "0.0℃". A reading of 36.8 formats as
	 * "36.8℃".
	 */
	public static String getTemperatureByInformation(EventInformation info) {
		if (info != null && info._event != null) {
			double temp = 0.0;

			if (info._type == ItofooProtocol.BabyEvent.HEALTH.getEvent()) {
				JSONObject fever = Network.parseJSONObjectValue(info._event, "fever");
				if (fever != null) {
					temp = Network.parseDoubleValue(fever, "temp", 0.0);
				}
			} else {
				temp = Network.parseDoubleValue(info._event, "temp", 0.0);
			}

			return String.format("%.1f℃", temp);
		}

		return null;
	}

	private void initHeaderViews() {
		// Cleared first so that each rebuild from onListChanged replaces the rows instead of
		// appending to them.
		mHeaderContainer.removeAllViews();

		{
			String title = getString(R.string.event_summary_date);
			String content = Utility.getStanderDateFormatString(mDate);
			// "EEEE" gives the full weekday name in the default locale.
			String dayOfWeek = new SimpleDateFormat("EEEE").format(mDate.getTime());

			HeaderViewRow dateRow = new HeaderViewRowWeek();
			dateRow.setLabel(dateRow.getLabelTitle(), title, null);
			((HeaderViewRowWeek) dateRow).getLabelDate().setText(content);
			((HeaderViewRowWeek) dateRow).getLabelDate().setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ProxyEventCalendarDialog eventCalendar = new ProxyEventCalendarDialog(mBabyId, SummaryFragment.this, mCommunityId, "daily", "all");
					eventCalendar.showCalendar(mDate, new CalendarView.OnDateSelectedListener() {
						@Override
						public void onDateSelected(Calendar calendar, boolean isClick) {
							if (isClick) {
								// CalendarView months are 1-based and GregorianCalendar months are
								// 0-based, so month 3 from the picker becomes 2 here. Only taps
								// (isClick) change the date.
								final GregorianCalendar date = new GregorianCalendar(calendar.getYear(), calendar.getMonth() -1, calendar.getDay());
								// The date swap and refresh run 200 ms later on the view's queue,
								// so getView() must still be non-null when this callback fires.
								getView().postDelayed(new Runnable() {
									@Override
									public void run() {
										// The headers and list are not redrawn here. They update
										// only when the event list later reports a change through
										// onListChanged.
										mDate = date;
										onClickRefresh();
									}
								}, 200);
							}
						}
					});
				}
			});
			dateRow.setLabel(dateRow.getLabelDetail(), dayOfWeek, null);
			((HeaderViewRowWeek) dateRow).getWeekEntry().setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens the week view for whatever day is currently shown.
					SummaryWeekFragment fragment = SummaryWeekFragment.newInstance(mBabyId, mCommunityId, mDate);
					pushZFragment(fragment);
				}
			});

			mHeaderContainer.addView(dateRow.getView());
		}

		// earliest and latest temperature readings of the day
		EventInformation arrivalTemp = null;
		// Each stays null when no reading matches. getTemperatureByInformation then returns null,
		// and the row shows no value.
		EventInformation leaveTemp = null;
		if (mEventList != null) {
			// isFilter returns false only for events with a non-zero _communityId that are
			// TEMPERATURE events, or HEALTH events carrying a "fever" object. Every other event
			// returns true.
			ArrayList<EventInformation> eventArray = mEventList.filterEventsOfDay(mDate,
					new EventList.IEventFilter() {
						@Override
						public boolean isFilter(EventInformation info) {
							if (info._communityId == 0) {
								return true;
							}
							if (info._type == ItofooProtocol.BabyEvent.TEMPERATURE.getEvent()) {
								return false;
							}
							if (info._type == ItofooProtocol.BabyEvent.HEALTH.getEvent()) {
								JSONObject fever = Network.parseJSONObjectValue(info._event, "fever");
								if (fever != null) {
									return false;
								}
							}
							return true;
						}
					});
			if (eventArray != null && !eventArray.isEmpty()) {
				// Sorts ascending by _time. Collections.sort is stable, so readings with equal
				// times keep their list order.
				Collections.sort(eventArray, new Comparator<EventInformation>() {
					@Override
					public int compare(EventInformation lhs, EventInformation rhs) {
						if (lhs._time.before(rhs._time)) {
							return -1;
						} else if (lhs._time.after(rhs._time)) {
							return 1;
						}
						return 0;
					}
				});
				// With readings at 8:00, 12:00 and 17:00, arrival is 8:00 and leave is 17:00. With
				// a single reading, only arrival is set and leave stays null.
				arrivalTemp = eventArray.get(0);
				if (eventArray.size() > 1) {
					leaveTemp = eventArray.get(eventArray.size() - 1);
				}
			}
		}
		{
			String title = getString(R.string.event_title_arrival);
			String content = getString(R.string.event_summary_arrivetemp);

			HeaderViewRow arriveRow = new HeaderViewRow();
			arriveRow.setLabel(arriveRow.getLabelTitle(), title, null);
			arriveRow.setLabel(arriveRow.getLabelDetail(), content, null);

			// The tag holds the day's event or null. The click handlers read it to choose between
			// opening the existing event and creating a new one.
			arriveRow.getLabelTitle().setTag(null);
			arriveRow.getLabelTitle().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// An expired community authorization blocks both viewing and creating; it
					// shows the auth dialog instead.
					if (CommunityAuthHelper.getInstance().isAuthExpired()) {
						CommunityAuthDialogUtils.showCommunityAuthDialog(getActivity());
						return;
					}
					
					EventInformation summaryArrival = (EventInformation) v.getTag();
					if (summaryArrival != null) {
						pushZFragment(EventBaseFragment.newInstance(mBabyId,
								ItofooProtocol.BabyEvent.valueOf(summaryArrival._type), summaryArrival, mDate, null));
					} else {
						// Permission is checked only when creating a new event; an existing event
						// opens without the check.
						if(!EventOperation.checkEventPermission(ItofooProtocol.BabyEvent.ARRIVAL.getEvent())) {
							EventPermission.showPermissionAlert(getFragmentManager());
							return;
						}
						pushZFragment(EventBaseFragment.newInstance(mBabyId, ItofooProtocol.BabyEvent.ARRIVAL, null, mDate,
								null));
					}
				}
			});

			arriveRow.getLabelDetail().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (CommunityAuthHelper.getInstance().isAuthExpired()) {
						CommunityAuthDialogUtils.showCommunityAuthDialog(getActivity());
						return;
					}
					
					EventInformation summaryArrivalTemp = (EventInformation) v.getTag();
					if (summaryArrivalTemp != null) {
						// Temperatures recorded inside HEALTH events open in HealthFragment; plain
						// temperature events open in EventBaseFragment.
						if (summaryArrivalTemp._type == ItofooProtocol.BabyEvent.HEALTH.getEvent()) {
							pushZFragment(HealthFragment.newInstance(mBabyId, ItofooProtocol.BabyEvent.valueOf(summaryArrivalTemp._type), summaryArrivalTemp, mDate, null));
						} else {
							pushZFragment(EventBaseFragment.newInstance(mBabyId, ItofooProtocol.BabyEvent.valueOf(summaryArrivalTemp._type), summaryArrivalTemp, mDate, null));
						}
					} else {
						if(!EventOperation.checkEventPermission(ItofooProtocol.BabyEvent.TEMPERATURE.getEvent())) {
							EventPermission.showPermissionAlert(getFragmentManager());
							return;
						}
						pushZFragment(EventBaseFragment.newInstance(mBabyId,
								ItofooProtocol.BabyEvent.TEMPERATURE, null, mDate, null));
					}
				}
			});

			mHeaderContainer.addView(arriveRow.getView());

			if (mEventList != null) {
				// The time uses the device's 12/24-hour format and is appended to the title as the
				// styled detail.
				EventInformation summaryArrival = mEventList.getEventOfDay(mDate, ItofooProtocol.BabyEvent.ARRIVAL.getEvent());
				if (summaryArrival != null) {
					java.text.DateFormat format = DateFormat.getTimeFormat(getActivity());
					String strTime = format.format(summaryArrival._time.getTime());

					arriveRow.setLabel(arriveRow.getLabelTitle(), title, strTime);
					arriveRow.getLabelTitle().setTag(summaryArrival);
				}
			}

			// The detail label is rewritten even when arrivalTemp is null, which leaves the plain
			// text. The tag then decides the click path.
			arriveRow.setLabel(arriveRow.getLabelDetail(), content, getTemperatureByInformation(arrivalTemp));
			arriveRow.getLabelDetail().setTag(arrivalTemp);
		}

		{
			// Mirrors the arrival row, using LEAVE events for the title and leaveTemp for the
			// detail.
			String title = getString(R.string.event_title_leave);
			String content = getString(R.string.event_summary_leavetemp);

			HeaderViewRow leaveRow = new HeaderViewRow();
			leaveRow.setLabel(leaveRow.getLabelTitle(), title, null);
			leaveRow.setLabel(leaveRow.getLabelDetail(), content, null);

			leaveRow.getLabelTitle().setTag(null);
			leaveRow.getLabelTitle().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (CommunityAuthHelper.getInstance().isAuthExpired()) {
						CommunityAuthDialogUtils.showCommunityAuthDialog(getActivity());
						return;
					}
					
					EventInformation summaryLeave = (EventInformation) v.getTag();
					if (summaryLeave != null) {
						pushZFragment(EventBaseFragment.newInstance(mBabyId,
								ItofooProtocol.BabyEvent.valueOf(summaryLeave._type), summaryLeave, mDate, null));
					} else {
						if(!EventOperation.checkEventPermission(ItofooProtocol.BabyEvent.LEAVE.getEvent())) {
							EventPermission.showPermissionAlert(getFragmentManager());
							return;
						}
						pushZFragment(EventBaseFragment.newInstance(mBabyId, ItofooProtocol.BabyEvent.LEAVE, null, mDate,
								null));
					}
				}
			});

			leaveRow.getLabelDetail().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (CommunityAuthHelper.getInstance().isAuthExpired()) {
						CommunityAuthDialogUtils.showCommunityAuthDialog(getActivity());
						return;
					}
					
					EventInformation summaryLeaveTemp = (EventInformation) v.getTag();
					if (summaryLeaveTemp != null) {
						if (summaryLeaveTemp._type == ItofooProtocol.BabyEvent.HEALTH.getEvent()) {
							pushZFragment(HealthFragment.newInstance(mBabyId, ItofooProtocol.BabyEvent.valueOf(summaryLeaveTemp._type), summaryLeaveTemp, mDate, null));
						} else {
							pushZFragment(EventBaseFragment.newInstance(mBabyId, ItofooProtocol.BabyEvent.valueOf(summaryLeaveTemp._type), summaryLeaveTemp, mDate, null));
						}
					} else {
						if(!EventOperation.checkEventPermission(ItofooProtocol.BabyEvent.TEMPERATURE.getEvent())) {
							EventPermission.showPermissionAlert(getFragmentManager());
							return;
						}
						pushZFragment(EventBaseFragment.newInstance(mBabyId,
								ItofooProtocol.BabyEvent.TEMPERATURE, null, mDate, null));
					}
				}
			});

			mHeaderContainer.addView(leaveRow.getView());

			if (mEventList != null) {
				EventInformation summaryLeave = mEventList.getEventOfDay(mDate, ItofooProtocol.BabyEvent.LEAVE.getEvent());
				if (summaryLeave != null) {
					java.text.DateFormat format = DateFormat.getTimeFormat(getActivity());
					String strTime = format.format(summaryLeave._time.getTime());

					leaveRow.setLabel(leaveRow.getLabelTitle(), title, strTime);
					leaveRow.getLabelTitle().setTag(summaryLeave);
				}
			}

			leaveRow.setLabel(leaveRow.getLabelDetail(), content, getTemperatureByInformation(leaveTemp));
			leaveRow.getLabelDetail().setTag(leaveTemp);
		}
	}

	@Override
	public void onDestroyView() {
		// Pairs with addDelegate in onViewCreated. mEventList is still alive here, because
		// onDestroy runs later.
		mEventList.delDelegate(mRefreshEvent);
		mRefreshEvent = null;

		super.onDestroyView();
	}

	private void onClickRefresh() {
		// Shows a progress dialog tagged "summary" until onQueryRange hides it. getDataByDate
		// fetches for the current mDate.
		ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), "summary", true);
		mEventList.getDataByDate(mDate);
	}

	private void onClickFavor() {
		// When getTrial() returns 1, the apply tips dialog is shown instead of the featured
		// screen.
		if (Network.getInstance().getTrial() == 1) {
			CommunityTrailUtils.showApplyTipsDialog(getActivity());
			return;
		}

		pushZFragment(ToddlerFeaturedFragment.newInstance(mBabyId, mDate));
	}

	private void initListData() {
		// A fresh SummaryData replaces the old one each time, so no counts from a previous date
		// carry over.
		mSummaryData = new SummaryData();
		mSummaryData.generate(mEventList, mDate);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position maps straight to itemArray, because the header rows sit in a separate
		// container and are not ListView headers.
		Summary.SummaryItemObject summaryObject = mSummaryData.itemArray.get(position).summaryItemObject;

		pushZFragment(SummaryDetailFragment.newInstance(mBabyId, mDate, summaryObject.getType().getType(),
				summaryObject.getTitle()));
	}
}
