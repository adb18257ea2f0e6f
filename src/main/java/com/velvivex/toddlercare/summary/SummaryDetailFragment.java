/*
 * Shows one day's events for a single baby, grouped into sections by a summary type, and lets the
 * user open, add, delete, copy or submit for review the listed events. onCreate builds an event
 * list covering the chosen date up to the next day. initGroupData turns that list into
 * SummaryDetailData sections, and SummaryDetailAdapter draws each section header with its totals
 * and each row through BabyEventListCell. A refresh delegate registered on the event list rebuilds
 * the sections when the list changes, and it closes the refresh progress dialog when the range
 * query reports back. The event list lives from onCreate to onDestroy, while the delegate is
 * attached only from onViewCreated to onDestroyView, so it is detached before the views it updates
 * go away.
 */
package com.velvivex.toddlercare.summary;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivex.itofoo.event.Event;
import com.velvivex.itofoo.event.EventOperation;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.EditPhotoActivity;
import com.velvivex.itofoolibrary.EditVideoActivity;
import com.velvivex.itofoolibrary.ViewPhotoActivity;
import com.velvivex.itofoolibrary.ViewVideoActivity;
import com.velvivex.itofoolibrary.common.BaseFragment.DoItOnResume;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment.MenuDialogFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment.OnDialogButtonClickListener;
import com.velvivex.itofoolibrary.common.ZDialogFragment.OnMenuClickListener;
import com.velvivex.itofoolibrary.common.ZDialogFragment.ZAlertDialogFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment.ZAlertOkCancelFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment.ZAlertViewFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment.ZProgressDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.EventList;
import com.velvivex.itofoolibrary.data.EventList.EventListContextDelegate;
import com.velvivex.itofoolibrary.data.EventReview;
import com.velvivex.itofoolibrary.data.EventTemplate;
import com.velvivex.itofoolibrary.data.KeeperList;
import com.velvivex.itofoolibrary.data.KeeperPermission;
import com.velvivex.itofoolibrary.event.EditPhotoFragment;
import com.velvivex.itofoolibrary.event.EditVideoFragment;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.event.SleepFragment;
import com.velvivex.itofoolibrary.event.TableFragment;
import com.velvivex.itofoolibrary.event.ViewPhotoFragment;
import com.velvivex.itofoolibrary.grouplist.GroupIndex;
import com.velvivex.itofoolibrary.grouplist.GroupListAdapter;
import com.velvivex.itofoolibrary.negotiation.NegotiationUtils;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.summary.Summary;
import com.velvivex.itofoolibrary.summary.SummaryDetailData;
import com.velvivex.itofoolibrary.util.CalendarUtility;
import com.velvivex.itofoolibrary.util.MediaStoreUtility;
import com.velvivex.itofoolibrary.util.PackageUtility;
import com.velvivex.itofoolibrary.util.PermissionUtility;
import com.velvivex.itofoolibrary.util.SPUtility;
import com.velvivex.itofoolibrary.util.WidgetUtility;
import com.velvivex.itofoolibrary.video.VideoCapture;
import com.velvivex.itofoolibrary.video.VideoViewFragment;
import com.velvivex.toddlercare.ItofooApplication;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.children.BabyEventListCell;
import com.velvivex.toddlercare.common.SelectMoreBabyFragment;
import com.velvivex.toddlercare.data.RollCallData;
import com.velvivex.toddlercare.event.EventPermission;
import com.velvivex.toddlercare.event.SurveyFragment;
import com.velvivex.toddlercare.home.BabyProfileFragment;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthDialogUtils;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

import org.json.JSONObject;

public class SummaryDetailFragment extends ZFragment implements OnItemClickListener, OnItemLongClickListener
{
	/**
	 * Keys for the argument bundle that newInstance writes and onCreate reads back; both sides
	 * must use the same key.
	 */
	private static final String SUMMARY_ARG_KEY_BABYID = "babyid";
	private static final String SUMMARY_ARG_KEY_EVENT_DATE = "event_date";
	private static final String SUMMARYDETAIL_ARG_KEY_TYPE = "summary_type";
	private static final String SUMMARYDETAIL_ARG_KEY_TITLE = "summary_title";
	private static final String SUMMARYDETAIL_ARG_KEY_ISREFRESH = "is_refresh";

	/**
	 * Overload without the refresh flag; it is the same as passing false, so no refresh starts
	 * when the view is created.
	 */
	public static SummaryDetailFragment newInstance(int babyId, GregorianCalendar calendar,
			int summary_type, int summary_title)
	{
		return newInstance(babyId, calendar, summary_type, summary_title, false);
	}

	/**
	 * All inputs go into the fragment arguments rather than fields, so they survive when the
	 * framework recreates the fragment. calendar is the day whose events are listed, and
	 * summary_title is the int later handed to setCustomTitle.
	 */
	public static SummaryDetailFragment newInstance(int babyId, GregorianCalendar calendar,
			int summary_type, int summary_title, boolean isRefresh)
	{
		Bundle args = new Bundle();
		args.putInt(SUMMARY_ARG_KEY_BABYID, babyId);
		args.putSerializable(SUMMARY_ARG_KEY_EVENT_DATE, calendar);

		args.putSerializable(SUMMARYDETAIL_ARG_KEY_TYPE, summary_type);
		args.putInt(SUMMARYDETAIL_ARG_KEY_TITLE, summary_title);
		args.putBoolean(SUMMARYDETAIL_ARG_KEY_ISREFRESH, isRefresh);

		SummaryDetailFragment fragment = new SummaryDetailFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Bundle key under which the pending camera output Uri is kept across instance-state saves.
	 */
	private static final String ARG_KEY_CAPTURE_VIDEO_OUT_FILE = "arg_key_capture_video_out_file";

	/**
	 * Sections derived from mEventList for mSummaryType. initGroupData replaces the whole object
	 * each time it runs.
	 */
	SummaryDetailData mSummaryDetailData;
	GregorianCalendar mDate;
	/**
	 * Owned by this fragment: created in onCreate for a one-day range and released in onDestroy.
	 */
	EventList mEventList;
	int mBabyId;
	int mSummaryTitle;
	TextView mTextDate;
	BabyInformation mBabyInfo;
	ListView mListView;
	SummaryDetailAdapter mAdapter;
	SummaryDetailRefreshEvent mRefreshEvent;
	/**
	 * Output location handed to the camera app. It is set just before the capture request and
	 * cleared once the result for request 2001 has been handled.
	 */
	private Uri mCaptureVideoOutFile = null;

	Summary.Summary_Type mSummaryType;
	/**
	 * When true, the first onViewCreated starts a refresh and then clears the flag, so a later
	 * view recreation does not repeat the refresh.
	 */
	boolean mIsRefresh;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Restores a capture target that was saved while the camera activity was in front, so
		// videoFromCamera can still find the file after the fragment is recreated.
		if (savedInstanceState != null)
		{
			mCaptureVideoOutFile = savedInstanceState.getParcelable(ARG_KEY_CAPTURE_VIDEO_OUT_FILE);
		}

		Bundle args = getArguments();
		mBabyId = args.getInt(SUMMARY_ARG_KEY_BABYID, 0);
		mDate = (GregorianCalendar) args.getSerializable(SUMMARY_ARG_KEY_EVENT_DATE);
		mSummaryType = Summary.Summary_Type.valueOf(args.getInt(SUMMARYDETAIL_ARG_KEY_TYPE));
		mSummaryTitle = args.getInt(SUMMARYDETAIL_ARG_KEY_TITLE);
		mIsRefresh = args.getBoolean(SUMMARYDETAIL_ARG_KEY_ISREFRESH);

		// The date is cloned so that adding a day does not move mDate itself. The query range runs
		// from mDate to mDate plus one day, for example from day D to day D+1.
		GregorianCalendar to = (GregorianCalendar) mDate.clone();
		to.add(Calendar.DATE, 1);
		mEventList = BabyEvent.sInstance.createEventListWithQueryRange(mBabyId, mDate, to);

		// This may be null for an unknown id. onViewCreated sets the baby title only when the baby
		// is found.
		mBabyInfo = BabyData.getInstance().getBabyById(mBabyId);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Save current instance state
		if (mCaptureVideoOutFile != null)
			outState.putParcelable(ARG_KEY_CAPTURE_VIDEO_OUT_FILE, mCaptureVideoOutFile);
	}

	@Override
	public void onDestroy()
	{
		// Releases the list created in onCreate. onDestroyView runs earlier in the fragment
		// lifecycle and has already removed the delegate.
		BabyEvent.destroyEventListWithQueryRange(mEventList);
		mEventList = null;
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The view is inflated without a parent; the fragment framework attaches the returned view
		// to the container itself.
		View view = inflater.inflate(R.layout.summarydetail, null);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		setBackButton();
		// The fixed title is set first. When the baby is known, setCustomTitle is called again
		// with the baby's title and a click handler that pushes the baby profile.
		setCustomTitle(mSummaryTitle);
		if (mBabyInfo != null)
		{
			super.setCustomTitle(mBabyInfo.getTitle(getActivity()), new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					BabyProfileFragment pf = BabyProfileFragment.newInstance(mBabyId);
					pushZFragment(pf);
				}
			});
		}

		setRefreshButton(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onClickRefresh();
			}

		});

		// The sections must exist before the adapter is set, because the adapter's section and row
		// counts read mSummaryDetailData directly.
		initGroupData();

		mTextDate = (TextView) view.findViewById(R.id.tv_date);
		mTextDate.setText(DateFormat.getDateInstance(DateFormat.FULL).format(mDate.getTime()));

		mListView = (ListView) view.findViewById(R.id.listView);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mAdapter = new SummaryDetailAdapter();
		mListView.setAdapter(mAdapter);

		mRefreshEvent = new SummaryDetailRefreshEvent();
		// The delegate is attached only after mAdapter exists, because its callbacks call
		// notifyDataSetChanged on the adapter.
		mEventList.addDelegate(mRefreshEvent);

		// The refresh runs after the delegate is registered, so the delegate sees the query result
		// and can close the progress dialog.
		if (mIsRefresh)
		{
			onClickRefresh();
			mIsRefresh = false;
		}
	}

	@Override
	public void onDestroyView()
	{
		// Counterpart of addDelegate in onViewCreated. It stops list callbacks from reaching an
		// adapter whose ListView is gone.
		mEventList.delDelegate(mRefreshEvent);
		mRefreshEvent = null;
		super.onDestroyView();
	}

	@Override
	public void resetCustomTitle()
	{
		// Reads the baby again from BabyData instead of using the cached mBabyInfo, so the title
		// reflects the current entry. An id of 0 is the default that onCreate uses when no id was
		// passed, and it leaves the title unchanged.
		if (mBabyId != 0)
		{
			BabyInformation baby = BabyData.getInstance().getBabyById(mBabyId);
			if (baby != null)
			{
				super.setCustomTitle(baby.getTitle(getActivity()), new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						BabyProfileFragment pf = BabyProfileFragment.newInstance(mBabyId);
						pushZFragment(pf);
					}
				});
			}
		}
	}

	/******************************************************************************************/
	/* Private Functions */

	private void initGroupData()
	{
		// Rebuilds every section from the current list content for mDate. Callers must then call
		// notifyDataSetChanged so the ListView sees the new data.
		mSummaryDetailData = new SummaryDetailData(mSummaryType);
		mSummaryDetailData.generate(mEventList, mDate);
	}

	private int getSectionType(int section)
	{
		// The section accessors below index sectionArray directly. Callers pass indexes that come
		// from the adapter, so the indexes stay within numOfSections.
		int sectionType = mSummaryDetailData.sectionArray.get(section).summaryEventObject.getEventType().getEvent();
		return sectionType;
	}

	private int getSectionName(int section)
	{
		int sectionName = mSummaryDetailData.sectionArray.get(section).summaryEventObject.getTitle();
		return sectionName;
	}

	private ArrayList<EventInformation> getSectionEvents(int section)
	{
		ArrayList<EventInformation> sectionEvents = mSummaryDetailData.sectionArray.get(section).eventArrayList;
		return sectionEvents;
	}

	private int getSectionEventCount(int section)
	{
		int count = mSummaryDetailData.sectionArray.get(section).eventArrayList.size();
		return count;
	}

	/**
	 * Three checks run in order. A user-defined section needs at least one community template,
	 * because chooseTableMenu uses one. The current user's keeper permission, if present, must
	 * allow entering this event type. The section must not be marked auto-hide. A missing
	 * permission record does not hide the button.
	 */
	private boolean shouldShowAddButton(int section)
	{
		ItofooProtocol.BabyEvent eventType = mSummaryDetailData.sectionArray.get(section).summaryEventObject.getEventType();
		if (eventType.getEvent() == ItofooProtocol.BabyEvent.USERDEFINE.getEvent() && EventTemplate.sInstance.getCommunityTemplates().isEmpty())
		{
			return false;
		}

		KeeperPermission keeperSelfPermission = KeeperList.getInstance().getPermissionById(Network.getInstance().getUserId());
		if (keeperSelfPermission != null && !keeperSelfPermission.isEventEntryEnable(eventType.getEvent()))
		{
			return false;
		}

		boolean shouldHide = mSummaryDetailData.sectionArray.get(section).summaryEventObject.getAutoHide();
		return !shouldHide;
	}

	private void onClickRefresh()
	{
		// The progress dialog tagged summarydetail stays up until onQueryRange in the refresh
		// delegate hides it by the same tag.
		ZProgressDialogFragment.showProgress(getFragmentManager(), "summarydetail", true);
		mEventList.getDataByDate(mDate);
	}

	private void showReviewAlert(View v, final EventInformation eventInfo)
	{
		// There are three outcomes. Users without audit permission get an alert. Unit managers
		// choose in a popup between a review for this baby's day and the community-wide review.
		// Other auditors go straight to the per-baby review.
		if (EventOperation.isSelfHasAuditPermission())
		{
			if (com.velvivex.toddlercare.data.event.EventOperation.isUnitManager())
			{
				View popView = getLayoutInflater().inflate(R.layout.layout_pop_review, null);
				TextView reviewDay = (TextView) popView.findViewById(R.id.tv_review_day);
				TextView reviewAll = (TextView) popView.findViewById(R.id.tv_review_all);

				final PopupWindow popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				popupWindow.setOutsideTouchable(false);
				popupWindow.setFocusable(true);
				// The popup is anchored at the tapped view and shifted 20dp right and 64dp up.
				popupWindow.showAsDropDown(v, WidgetUtility.dp2px(getActivity(), 20), -WidgetUtility.dp2px(getActivity(), 64), Gravity.START | Gravity.TOP);

				reviewDay.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						popupWindow.dismiss();
						showReviewDialog(eventInfo, true);
					}
				});

				reviewAll.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						popupWindow.dismiss();
						showReviewDialog(eventInfo, false);
					}
				});
			}
			else
			{
				showReviewDialog(eventInfo, true);
			}
		}
		else
		{
			ZDialogFragment.showAlert(this, R.string.event_review_alert, "event_review_alert");
		}
	}

	private void showReviewDialog(EventInformation eventInfo, final boolean isBaby)
	{
		// isBaby picks the confirmation text for the baby or for the community, and it is passed
		// on unchanged to reviewEventInDate.
		int msgId = isBaby ? R.string.event_review_cando_alert : R.string.event_review_cando_community_alert;
		// The date is taken from the tapped event, so the confirm action reviews that event's day
		// rather than mDate.
		final GregorianCalendar day = eventInfo.getEventDate();

		ZAlertOkCancelFragment zAlertOkCancelFragment = ZAlertOkCancelFragment.newInstance(R.string.app_name, msgId, R.string.event_review_send, R.string.cancel, new OnDialogButtonClickListener()
		{
			@Override
			public void doPositiveClick()
			{
				reviewEventInDate(day, isBaby);
			}

			@Override
			public void doNegativeClick()
			{
			}
		});

		zAlertOkCancelFragment.show(getFragmentManager(), "event_review_alert");
	}

	private void reviewEventInDate(GregorianCalendar day, boolean isBaby)
	{
		// When the day has no matching events, nothing is sent and no progress dialog is shown.
		ArrayList<EventInformation> events = mEventList.getEventsOfDayByTag(day, -2);
		if (events == null || events.isEmpty())
		{
			return;
		}

		// The progress dialog is hidden again by hideDelayedProgress with the same tag in the
		// result handler.
		ZProgressDialogFragment.showProgressDelay(this, "event_review_progress", false, 300);
		EventReview.reviewEventsInDate(BabyData.getInstance().getCommunityId(), mBabyId, events, day, isBaby, new Network.OnJsonResult()
		{
			@Override
			public void onJsonResult(long session, String json, final int error)
			{
				runOnResume(new DoItOnResume()
				{
					@Override
					public void doIt()
					{
						ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(), "event_review_progress");
						if (error == 0)
						{
							Toast.makeText(getActivity(), R.string.event_review_send_success, Toast.LENGTH_LONG).show();
						}
						else
						{
							// Error 0 shows the success toast. Error code 1074 selects the
							// already-reviewed message, and any other code gets the generic
							// failure message.
							int id = error == 1074 ? R.string.event_review_send_already_reviewed : R.string.event_review_send_fail;
							Toast.makeText(getActivity(), id, Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		});
	}

	// implement delegates

	private class SummaryDetailAdapter extends GroupListAdapter
	{
		public SummaryDetailAdapter()
		{
			super();
		}

		@Override
		public int numOfSections()
		{
			// Section and row counts come straight from mSummaryDetailData, so it must be rebuilt
			// before notifyDataSetChanged is called.
			return mSummaryDetailData.sectionArray.size();
		}

		@Override
		public int numOfRowsInSection(int section)
		{
			return mSummaryDetailData.sectionArray.get(section).eventArrayList.size();
		}

		/**
		 * Cached in the header view's tag, so a recycled header skips the findViewById lookups.
		 */
		private final class ViewHolderHeader
		{
			TextView title;
			TextView detail;
			ImageView summary;
		}

		@Override
		public View getSectionView(int section, View sectionView, ViewGroup parent)
		{
			ViewHolderHeader holder;
			if (sectionView == null)
			{
				sectionView = getActivity().getLayoutInflater().inflate(R.layout.babyeventlist_item_header, null);
				holder = new ViewHolderHeader();

				holder.title = (TextView) sectionView.findViewById(R.id.title);
				holder.detail = (TextView) sectionView.findViewById(R.id.detail);

				holder.summary = (ImageView) sectionView.findViewById(R.id.summary);
				// Each inflated header gets one listener. The section it acts on is read from the
				// view tag at click time, because a recycled header is rebound to other sections.
				holder.summary.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Integer section = (Integer) v.getTag();
						if (section == null)
							return;

						int type = getSectionType(section);
						onClickAddType(type);
					}
				});
				sectionView.setTag(holder);
			}
			else
			{
				holder = (ViewHolderHeader) sectionView.getTag();
			}

			holder.title.setText(getString(getSectionName(section)) + " (" + getSectionEventCount(section) + ")");

			// Cleared first so a recycled header does not keep a total from another section. Only
			// milk, breast and sleep sections set a detail line again.
			holder.detail.setText(null);
			int sectionType = getSectionType(section);
			if (sectionType == ItofooProtocol.BabyEvent.DRINKMILK.getEvent())
			{
				ArrayList<EventInformation> sectionEvents = getSectionEvents(section);
				int totalMilk = 0;

				Iterator<EventInformation> it = sectionEvents.iterator();
				while (it.hasNext())
				{
					EventInformation next = it.next();
					// Sums each event's "vol" value; an event without the field adds 0.
					totalMilk += next._event.optInt("vol");
				}
				holder.detail.setText(String.format(getString(R.string.event_statistic_milk_detail), totalMilk));
			}
			else if (sectionType == ItofooProtocol.BabyEvent.BREAST.getEvent())
			{
				ArrayList<EventInformation> sectionEvents = getSectionEvents(section);
				int totalDuration = 0;
				// This stays true only while every event's combined duration is below 60. Any
				// single event reaching 60 switches the output to the hour and minute text.
				boolean shouldTitleLessMin = true;

				Iterator<EventInformation> it = sectionEvents.iterator();
				while (it.hasNext())
				{
					EventInformation next = it.next();

					JSONObject duration = next._event.optJSONObject("duration");
					if (duration == null)
						continue;

					int left = duration.optInt("left");
					int right = duration.optInt("right");
					int duration1 = left + right;

					if (duration1 >= 60)
					{
						shouldTitleLessMin = false;
					}

					// Each event is divided by 60 with integer division before it is added. For
					// example, left 90 plus right 45 gives 135, which adds 2; three events of 59
					// each add 0 in total.
					totalDuration = totalDuration + duration1 / 60;
				}

				String hourString = getString(R.string.event_nurse_hour);
				String minString = getString(R.string.event_nurse_min);

				String durationString;
				// Checked in order: an empty section shows 0 plus the minute label; a section
				// where every event is under 60 shows the less-than-one-minute text; otherwise the
				// summed total is split into hours and minutes.
				if (sectionEvents.isEmpty())
				{
					durationString = "0" + minString;
				}
				else if (shouldTitleLessMin)
				{
					durationString = getString(R.string.event_nurse_less_then_one_minute);
				}
				else
				{
					// A total of 125 gives 2 hours and 5 minutes, formatted as 2, the hour label,
					// 5, the minute label. A total of 45 has no hour part and shows only 45 with
					// the minute label.
					long hourPart = totalDuration / 60;
					long minPart = totalDuration % 60;
					durationString = (hourPart > 0 ? String.format("%d", hourPart) + hourString : "") + (minPart >= 0 ? String.format("%d", minPart) + minString : "");
				}

				holder.detail.setText(String.format(getString(R.string.event_statistic_breast_detail), durationString));
			}
			else if (sectionType == ItofooProtocol.BabyEvent.SLEEP.getEvent())
			{
				ArrayList<EventInformation> sectionEvents = getSectionEvents(section);
				long totalDuration = 0;

				Iterator<EventInformation> it = sectionEvents.iterator();
				while (it.hasNext())
				{
					EventInformation next = it.next();

					// Sleep events count only when their showtime flag is true. The others add
					// nothing, but they still make the section non-empty.
					boolean showTime = Network.parseBooleanExValue(next._event, "showtime", false);
					if (!showTime)
					{
						continue;
					}
					// Minutes between time1 and time2 come from
					// SleepFragment.getSleepMinutesBetween and are summed as a long.
					long duration1 = SleepFragment.getSleepMinutesBetween(BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(next._event, "time1")), BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(next._event, "time2")));

					totalDuration += duration1;
				}

				String hourString = getString(R.string.event_nurse_hour);
				String minString = getString(R.string.event_nurse_min);

				String durationString;
				if (sectionEvents.isEmpty())
				{
					durationString = "0" + minString;
				}
				else
				{
					long hourPart = totalDuration / 60;
					long minPart = totalDuration % 60;
					durationString = (hourPart > 0 ? String.format("%d", hourPart) + hourString : "") + (minPart >= 0 ? String.format("%d", minPart) + minString : "");
				}

				// The sleep total uses the same detail format string as the breast section.
				holder.detail.setText(String.format(getString(R.string.event_statistic_breast_detail), durationString));

			}

			// The button is reset to INVISIBLE on each bind, because a reused header may now
			// belong to a section that hides it.
			holder.summary.setVisibility(View.INVISIBLE);
			holder.summary.setImageResource(R.drawable.listadd);
			// Stores the section index that the click listener above reads back.
			holder.summary.setTag(section);

			boolean addButtonDisplay = shouldShowAddButton(section);
			if (addButtonDisplay)
			{
				holder.summary.setVisibility(View.VISIBLE);
			}

			return sectionView;
		}

		@Override
		public View getSectionRowView(final GroupIndex index, View rowView, ViewGroup parent)
		{
			// index.header selects the section and index.index selects the row within it.
			final EventInformation info = mSummaryDetailData.sectionArray.get(index.header).eventArrayList.get(index.index);
			// The cell gets the row's event and the section's whole event list. Tapping the cell's
			// event tag opens the review flow for this event.
			return BabyEventListCell.createCellView(rowView, getActivity(), mBabyInfo, info, true, new BabyEventListCell.IEventTag()
			{
				@Override
				public void onClickEventTag(View v)
				{
					showReviewAlert(v, info);
				}
			}, mSummaryDetailData.sectionArray.get(index.header).eventArrayList);
		}

		@Override
		public Object getItem(int position)
		{
			// These return placeholders. The click handlers resolve events through
			// getGroupIndexByIndex instead.
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The list position is converted to a section and row. An index of -1 has no event behind
		// it, so the click is ignored.
		GroupIndex groupIndex = mAdapter.getGroupIndexByIndex(position);
		if (groupIndex != null && groupIndex.index != -1)
		{
			final EventInformation event = mSummaryDetailData.sectionArray.get(groupIndex.header).eventArrayList.get(groupIndex.index);
			// Events stored in an older format are not opened; the user is offered an app update
			// instead.
			if (Event.sInstance.isOldEventVersion(event._event))
			{
				showUpgradeEventAlert();
				return;
			}

			if (event._type == ItofooProtocol.BabyEvent.PHOTO.getEvent())
			{
				startViewPhotoFragment(mBabyId, event);
			}
			else if (event._type == ItofooProtocol.BabyEvent.VIDEO.getEvent())
			{
				startViewVideoActivity(mBabyId, event);
			}
			else if (event._type == ItofooProtocol.BabyEvent.ROLLCALL.getEvent())
			{
				showRollCallDialog(event);
			}
			else
			{
				// For other types, a null result or the _xxEnd marker means this build does not
				// know the type, and an update alert is shown. Known types open only when they are
				// registered with the event UI creator and the user may see them. Otherwise the
				// click does nothing.
				final ItofooProtocol.BabyEvent type = ItofooProtocol.BabyEvent.valueOf(event._type);
				if (type == null || type == ItofooProtocol.BabyEvent._xxEnd)
				{
					showUnKnownEventAlert();
				}
				else if (ItofooApplication.sharedApplication().getEventUICreator().isEventTypeRegistered(type))
				{
					boolean hasEventPermission = EventOperation.checkEventSeePermission(event._type);
					if (!hasEventPermission)
					{
						ZAlertViewFragment.newInstance(R.string.keeper_permission_event_forbidden_see).show(getFragmentManager(), "alert_no_permission_see_event");
						return;
					}
					pushZFragment(EventBaseFragment.newInstance(mBabyId, ItofooProtocol.BabyEvent.valueOf(event._type), event, mDate, null));
				}
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		GroupIndex groupIndex = mAdapter.getGroupIndexByIndex(position);
		if (groupIndex != null && groupIndex.index != -1)
		{
			EventInformation info = mSummaryDetailData.sectionArray.get(groupIndex.header).eventArrayList.get(groupIndex.index);
			// The long press is consumed by returning true, with no menu, when the user lacks
			// event permission, lacks see permission for a charge, or may not edit this roll call.
			if (!EventOperation.checkEventPermission(info._type))
				return true;
			else if (info._type == ItofooProtocol.BabyEvent.CHARGE.getEvent() && !EventOperation.checkEventSeePermission(info._type))
				return true;
			else if (info._type == ItofooProtocol.BabyEvent.ROLLCALL.getEvent() && !RollCallData.getINSTANCE().canEdit(info._userId))
				return true;

			// Removing "key" from roll-call and charge events changes the listed event object
			// itself. As a result, deleteKeyEvent later finds no key on them, and a charge is
			// deleted directly without the save-all alert.
			if (info._type == ItofooProtocol.BabyEvent.ROLLCALL.getEvent())
			{
				info._event.remove("key");
			}
			else if (info._type == ItofooProtocol.BabyEvent.CHARGE.getEvent())
			{
				info._event.remove("key");
			}

			showDeleteEventMenu(info);
			return true;
		}
		return false;
	}

	private void showDeleteEventMenu(final EventInformation info)
	{
		// Delete is allowed when canDelete holds, with two exceptions for non-drafts older than 72
		// hours: a key event is blocked, and a roll call is blocked in any case.
		final boolean canDelete = EventOperation.canDelete(info);
		final boolean isDraft = EventOperation.isDraft(info);
		final boolean isOver72Hour = EventOperation.isOver72Hour(info);
		final boolean isKeyEvent = EventOperation.isKeyEvent(info);

		boolean deleteAllowed = canDelete;
		if (deleteAllowed)
		{
			if (!isDraft && isOver72Hour)
			{
				if (isKeyEvent)
				{
					deleteAllowed = false;
				}
			}
		}
		if (info._type == ItofooProtocol.BabyEvent.ROLLCALL.getEvent() && deleteAllowed && !isDraft && isOver72Hour)
		{
			deleteAllowed = false;
		}

		// A delete item shown for a non-draft event older than 72 hours therefore belongs to a
		// non-key event that is not a roll call, and the click handler sends it to the
		// delete-apply dialog.
		final boolean showDelete = deleteAllowed;

		boolean copyAllowed = false;
		// Copy is offered only for questionnaires, and only when the user has no permission record
		// or the record allows questionnaire entry.
		if (info._type == ItofooProtocol.BabyEvent.QUESTIONNAIRE.getEvent())
		{
			KeeperPermission selfPermission = KeeperList.getInstance().getPermissionById(Network.getInstance().getUserId());
			if (selfPermission == null || selfPermission.isEventEntryEnable(ItofooProtocol.BabyEvent.QUESTIONNAIRE.getEvent()))
			{
				copyAllowed = true;
			}
		}
		final boolean showCopy = copyAllowed;

		final int[] itemsArrIds;
		// Copy is listed before delete. When neither is allowed, no menu is shown at all.
		if (showDelete && showCopy)
		{
			itemsArrIds = new int[] { R.string.menu_survey_copy, R.string.delete };
		}
		else if (showCopy)
		{
			itemsArrIds = new int[] { R.string.menu_survey_copy };
		}
		else if (showDelete)
		{
			itemsArrIds = new int[] { R.string.delete };
		}
		else
		{
			return;
		}

		MenuDialogFragment.newInstance(0, itemsArrIds, new OnMenuClickListener()
		{
			@Override
			public void onClickItem(DialogInterface dialog, int which)
			{
				// which indexes the array built above, so the choice is compared by resource id
				// rather than by position.
				int menuId = itemsArrIds[which];
				if (menuId == R.string.delete)
				{
					// Old non-drafts go to the delete-apply request. Otherwise key events get a
					// confirm alert through deleteKeyEvent, and everything else is deleted at
					// once.
					if (!isDraft && isOver72Hour)
					{
						showOver72HourDialog(info);
					}
					else if (!deleteKeyEvent(info))
					{
						BabyEvent.deleteEvent(mBabyInfo._babyid, info);
					}
				}
				else if (menuId == R.string.menu_survey_copy)
				{
					if (CommunityAuthHelper.getInstance().isAuthExpired())
					{
						CommunityAuthDialogUtils.showCommunityAuthDialog(getActivity());
					}
					else
					{
						Bundle bundle = new Bundle();
						bundle.putBoolean("selectAll", true);
						SelectMoreBabyFragment fragment = SelectMoreBabyFragment.newInstance(bundle, new SelectMoreBabyFragment.OnSelectedBabyListener()
						{
							@Override
							public void onSelectedBabyList(SelectMoreBabyFragment fragment, ArrayList<Integer> selectedBabyIds)
							{
								// The event is cloned so that resetting its fields in
								// onSelectedBabyList does not alter the listed event.
								EventInformation copiedInfo = (EventInformation) info.clone();
								SummaryDetailFragment.this.onSelectedBabyList(selectedBabyIds, copiedInfo);
							}
						});
						pushZFragment(fragment);
					}
				}
			}
		}).show(getFragmentManager(), "deleteEventMenu");
	}

	private void showOver72HourDialog(final EventInformation info)
	{
		// The dialog is created with a null listener, and the listener is set afterwards so its
		// callbacks can dismiss dlg itself. The message depends on isApplicationGuardianCare.
		final ZAlertOkCancelFragment dlg = ZAlertOkCancelFragment.newInstance(R.string.app_name, BaseApplication.sharedApplication().isApplicationGuardianCare() ? R.string.delete_over_72_hour_for_toddler : R.string.delete_over_72_hour_for_guardian, R.string.delete_apply, R.string.cancel, null);

		dlg.setListener(new OnDialogButtonClickListener()
		{
			@Override
			public void doPositiveClick()
			{
				sendDeleteApply(info);
				dlg.dismiss();
			}

			@Override
			public void doNegativeClick()
			{
				dlg.dismiss();
			}
		});
		dlg.show(requireFragmentManager(), "dlg_delete_over_72_hour_alert");
	}

	private void sendDeleteApply(final EventInformation information)
	{
		// Without connectivity, only a toast is shown and no request is made.
		if (!Network.isNetworkConnected())
		{
			Toast.makeText(getActivity(), R.string.network_error_not_connected, Toast.LENGTH_SHORT).show();
			return;
		}

		ZProgressDialogFragment.showProgressDelay(SummaryDetailFragment.this, "sendDeleteApply", false, 1000);
		NegotiationUtils.addEventType(information._communityId, mBabyInfo._babyid, information, new Network.OnJsonResult()
		{
			@Override
			public void onJsonResult(long session, String json, int error)
			{
				runOnResume(new DoItOnResume()
				{
					@Override
					public void doIt()
					{
						// A code is derived from the reply and the error, and it is always passed
						// to showErrorAlert.
						ZProgressDialogFragment.hideDelayedProgress(requireFragmentManager(), "sendDeleteApply");
						int netWorkCode = NegotiationUtils.getErrorCode(json, error);
						NegotiationUtils.showErrorAlert(SummaryDetailFragment.this, netWorkCode);
					}
				});
			}
		});
	}

	public void onSelectedBabyList(ArrayList<Integer> selectedBabyIds, EventInformation eventInfo)
	{
		// Continues only while the baby picker is still registered under its class name, because
		// the survey is pushed on top of that picker.
		SelectMoreBabyFragment fragment = (SelectMoreBabyFragment) getFragmentManager().findFragmentByTag(SelectMoreBabyFragment.class.getName());
		if (fragment == null)
		{
			return;
		}

		String communityName = BabyData.getInstance().getCommunity()._name;

		int[] ids = new int[selectedBabyIds.size()];
		for (int i = 0; i < selectedBabyIds.size(); i++)
		{
			ids[i] = selectedBabyIds.get(i);
		}

		// Server identity and timestamps are cleared, and the copy is marked Local, owned by the
		// current user in the current community, unshared, tag 0 and without "key". This way it is
		// saved as a new event.
		eventInfo._eventId = 0;
		eventInfo._time = new GregorianCalendar();
		eventInfo._modifyTime = null;
		eventInfo._createTime = null;
		eventInfo._state = EventInformation.EventState.Local;
		eventInfo._userId = Network.getInstance().getUserId();
		eventInfo._communityId = BabyList.getInstance().getCommunityId();
		eventInfo._shared = false;
		eventInfo._tag = 0;
		eventInfo._event.remove("key");

		// The copy's questionnaire end time becomes tomorrow's date from getIntDate, and its
		// "intention" entry is removed. The event must carry a questionnaire object.
		GregorianCalendar endTime = BabyEvent.getIntDate(CalendarUtility.getTomorrow(), false);

		JSONObject questionnaire = eventInfo._event.optJSONObject("questionnaire");
		questionnaire.remove("intention");
		Network.jsonObjectPut(questionnaire, "endtime", BabyEvent.createJSONObject(endTime));

		SurveyFragment surveyFragment = SurveyFragment.newInstance(communityName, ids, eventInfo);
		fragment.pushZFragment(surveyFragment);
	}

	private boolean deleteKeyEvent(final EventInformation event)
	{
		// Returns true when it takes over the deletion by showing a confirm alert. That applies to
		// broadcast, questionnaire, arrival, leave, video and charge events that carry "key".
		// False tells the caller to delete directly.
		if (event._type == ItofooProtocol.BabyEvent.BROADCAST.getEvent())
		{
			if (event._event.has("key"))
			{
				showOperAllAlert(event, R.string.event_broadcast_save_all);
				return true;
			}
		}
		else if (event._type == ItofooProtocol.BabyEvent.QUESTIONNAIRE.getEvent())
		{
			if (event._event.has("key"))
			{
				showOperAllAlert(event, R.string.event_broadcast_save_all);
				return true;
			}
		}
		else if (event._type == ItofooProtocol.BabyEvent.ARRIVAL.getEvent() || event._type == ItofooProtocol.BabyEvent.LEAVE.getEvent())
		{
			if (event._event.has("key"))
			{
				showOperAllAlert(event, R.string.event_key_save_all);
				return true;
			}
		}
		else if (event._type == ItofooProtocol.BabyEvent.VIDEO.getEvent())
		{
			if (event._event.has("key"))
			{
				showOperAllAlert(event, R.string.event_key_save_all);
				return true;
			}
		}
		else if (event._type == ItofooProtocol.BabyEvent.CHARGE.getEvent())
		{
			if (event._event.has("key"))
			{
				showOperAllAlert(event, R.string.event_key_save_all);
				return true;
			}

		}
		return false;
	}

	private void showOperAllAlert(final EventInformation event, int msgId)
	{
		// Confirm deletes the event for mBabyId; cancel leaves it in place.
		ZAlertOkCancelFragment dlg = ZAlertOkCancelFragment.newInstance(R.string.app_name, msgId, null);
		dlg.setListener(new OnDialogButtonClickListener()
		{
			@Override
			public void doPositiveClick()
			{
				BabyEvent.deleteEvent(mBabyId, event);
			}

			@Override
			public void doNegativeClick()
			{
			}
		});
		dlg.show(getFragmentManager(), "delete_key_event_alert");
	}

	private void onClickAddType(int type)
	{
		// The checks run in order: event permission, then community authorization. Then the type
		// decides: a photo opens the editor, a video opens the capture-or-pick menu, a
		// user-defined type opens a table, and any other type opens EventBaseFragment for a new
		// event on mDate.
		if (!EventOperation.checkEventPermission(type))
		{
			EventPermission.showPermissionAlert(getFragmentManager());
			return;
		}

		if (CommunityAuthHelper.getInstance().isAuthExpired())
		{
			CommunityAuthDialogUtils.showCommunityAuthDialog(getActivity());
			return;
		}

		if (type == ItofooProtocol.BabyEvent.PHOTO.getEvent())
		{
			startEditPhotoActivity(mBabyId, null, mDate);
		}
		else if (type == ItofooProtocol.BabyEvent.VIDEO.getEvent())
		{
			chooseVideoMenu();
		}
		else if (type == ItofooProtocol.BabyEvent.USERDEFINE.getEvent())
		{
			chooseTableMenu();
		}
		else
		{
			pushZFragment(EventBaseFragment.newInstance(mBabyId, ItofooProtocol.BabyEvent.valueOf(type), null, mDate, null));
		}
	}

	private void showRollCallDialog(EventInformation info)
	{
		JSONObject cls = Network.parseJSONObjectValue(info._event, "class");
		String clsName = Network.parseStringValue(cls, "classname", null);

		// The message is the event time. When a class name exists it is appended, followed by the
		// username in parentheses when one is present.
		String msg = android.text.format.DateFormat.getTimeFormat(getActivity()).format(info._time.getTime());
		if (!TextUtils.isEmpty(clsName))
		{
			msg += " " + clsName;

			if (!TextUtils.isEmpty(info._username))
			{
				msg += " ( " + info._username + " )";
			}
		}
		showAlert(msg);
	}

	/******************************************************************************************/
	/* VIEW PHOTO */

	private void startViewPhotoFragment(int babyId, EventInformation photoEvent)
	{
		Intent viewPhotoIntent = new Intent();
		viewPhotoIntent.setClass(getActivity(), ViewPhotoActivity.class);

		// The photo event travels to ViewPhotoActivity inside a bundle under the extra "args".
		Bundle attr = ViewPhotoFragment.createArguments(babyId, photoEvent);
		viewPhotoIntent.putExtra("args", attr);
		startActivity(viewPhotoIntent);
	}

	private void startEditPhotoActivity(int babyId, EventInformation photoEvent, GregorianCalendar date)
	{
		Intent viewPhotoIntent = new Intent();
		viewPhotoIntent.setClass(getActionBarBaseActivity(), EditPhotoActivity.class);

		// A null event with mDate asks the editor for a new photo on the shown day.
		Bundle attr = EditPhotoFragment.createArguments(babyId, photoEvent, date);

		viewPhotoIntent.putExtra("args", attr);
		startActivity(viewPhotoIntent);
	}

	/******************************************************************************************/
	/* VIEW VIDEO */

	protected void chooseVideoMenu()
	{
		MenuDialogFragment.newInstance(null, R.array.menu_video, new OnMenuClickListener()
		{
			@Override
			public void onClickItem(DialogInterface dialog, int which)
			{
				// Item 0 records with the camera and item 1 picks an existing file. Their results
				// return to onActivityResult as requests 2001 and 2002.
				switch (which)
				{
					case 0:
						requestCapturePermission(new PermissionUtility.IPermissionCallback()
						{
							@Override
							public void onGranted()
							{
								// For trial accounts, the notShowTrialTipsDialog preference is set
								// to true before capture.
								if (Network.getInstance().getTrial() == 1)
								{
									SPUtility.putBoolean("notShowTrialTipsDialog", true);
								}

								// The Uri is stored in the field before launching, so
								// onSaveInstanceState keeps it and videoFromCamera can use it.
								mCaptureVideoOutFile = VideoCapture.getOutputMediaFile();
								Intent captureIntent = VideoCapture.buildCaptureVideoIntent(mCaptureVideoOutFile);
								startActivityForResult(captureIntent, 2001);
							}
						});
						break;
					case 1:
						requestExternalStoragePermission(new PermissionUtility.IPermissionCallback()
						{

							@Override
							public void onGranted()
							{
								if (Network.getInstance().getTrial() == 1)
								{
									SPUtility.putBoolean("notShowTrialTipsDialog", true);
								}
								Intent intent = VideoCapture.buildSelectVideoIntent();
								startActivityForResult(intent, 2002);
							}
						});
						break;
				}
			}
		}).show(getFragmentManager(), "getVideoMenu");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only 2001 and 2002 are handled here. Other codes, including 1002 from startEditVideo, go
		// to super.
		if (requestCode == 2001)
		{
			videoFromCamera(resultCode, data);
		}
		else if (requestCode == 2002)
		{
			videoFromSelect(resultCode, data);
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void videoFromCamera(int resultCode, Intent data)
	{
		if (resultCode != Activity.RESULT_OK)
		{
			return;
		}

		// If the target was lost, the result is dropped. On RESULT_OK the field is cleared in both
		// cases.
		if (mCaptureVideoOutFile != null)
		{
			Log.d("BaseFragment-LifeCycle", "Video saved to:\n" + mCaptureVideoOutFile);
			startEditVideo(mBabyId, mCaptureVideoOutFile);
		}
		mCaptureVideoOutFile = null;
	}

	private void videoFromSelect(int resultCode, Intent data)
	{
		if (resultCode != Activity.RESULT_OK)
		{
			return;
		}

		// A null Uri after conversion ends the flow silently. A missing path or non-video file
		// ends it with a toast.
		Uri uri = MediaStoreUtility.converUri(data.getData());
		if (uri == null)
		{
			return;
		}

		String videoFile = VideoCapture.getPath(getActivity(), uri);
		if (videoFile == null)
		{
			Toast.makeText(getActivity(), R.string.video_open_failure, Toast.LENGTH_LONG).show();
			return;
		}

		if (!VideoCapture.isVideoFile(videoFile))
		{
			Toast.makeText(getActivity(), R.string.video_not_video_file, Toast.LENGTH_LONG).show();
			return;
		}

		// A selection whose reported duration exceeds 30 is rejected, and the toast is formatted
		// with that same limit.
		int maxDuration = 30;
		long duration = VideoCapture.getVideoDuration(getActivity(), uri);
		if (duration > maxDuration)
		{
			String msg = String.format(getString(R.string.video_too_long), maxDuration);
			Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
			return;
		}

		startEditVideo(mBabyId, uri);
	}

	private void startEditVideo(int babyId, Uri videoUri)
	{
		Intent viewVideoIntent = new Intent();
		viewVideoIntent.setClass(getActivity(), EditVideoActivity.class);

		Bundle args = EditVideoFragment.createArguments(babyId, videoUri, mDate);

		viewVideoIntent.putExtra("args", args);
		startActivityForResult(viewVideoIntent, 1002);
	}

	private void startViewVideoActivity(int babyId, EventInformation videoEvent)
	{
		// The viewer's edit button is enabled only when canEditable allows the event.
		boolean enableEditButton = EventOperation.canEditable(videoEvent);

		Intent viewPhotoIntent = new Intent();
		viewPhotoIntent.setClass(getActivity(), ViewVideoActivity.class);
		Bundle attr = VideoViewFragment.createArguments(babyId, videoEvent, enableEditButton);
		viewPhotoIntent.putExtra("args", attr);
		startActivity(viewPhotoIntent);
	}

	/************************************/
	/* TABLE ADD */

	private void chooseTableMenu()
	{
		ArrayList<String> templateArray = EventTemplate.sInstance.getCommunityTemplates();
		if (templateArray.isEmpty())
		{
			return;
		}
		// The last template in the community list is used; an empty list does nothing.
		String templateName = templateArray.get(templateArray.size() - 1);
		pushTableFragment(templateName);
	}

	private void pushTableFragment(String tempName)
	{
		// Permission is checked again here, independent of onClickAddType.
		if (!EventOperation.checkEventPermission(ItofooProtocol.BabyEvent.USERDEFINE.getEvent()))
		{
			EventPermission.showPermissionAlert(getFragmentManager());
			return;
		}
		pushZFragment(TableFragment.newInstance(mBabyId, ItofooProtocol.BabyEvent.USERDEFINE, null, mDate, this, tempName));
	}

	/****************************************/
	/* Refresh Event Delegate */

	private class SummaryDetailRefreshEvent implements EventListContextDelegate
	{
		@Override
		public void onListChanged()
		{
			runOnResume(new DoItOnResume()
			{
				@Override
				public void doIt()
				{
					// Sections are rebuilt before notifying, because the adapter reads counts from
					// mSummaryDetailData.
					initGroupData();
					mAdapter.notifyDataSetChanged();
				}
			});
		}

		@Override
		public void onEventAdd(EventInformation event)
		{
		}

		@Override
		public void onEventDelete(final int error, final EventInformation event)
		{
			runOnResume(new DoItOnResume()
			{
				@Override
				public void doIt()
				{
					if (error != 0)
					{
						int id;
						// Errors below -10 show the network-failure message, other non-zero errors
						// the generic one, and 0 shows nothing.
						if (error < -10)
							id = R.string.delete_fail_network;
						else
							id = R.string.delete_fail;

						ZAlertViewFragment.newInstance(id).show(getFragmentManager(), "delete_fail");
					}
				}
			});
		}

		@Override
		public void onEventStateChange(int error, EventInformation event)
		{
			runOnResume(new DoItOnResume()
			{
				@Override
				public void doIt()
				{
					// Redraws only, without rebuilding sections, so cells pick up the changed
					// state of existing events.
					mAdapter.notifyDataSetChanged();
				}
			});
		}

		@Override
		public void onEventModified(EventInformation newEvent)
		{
		}

		@Override
		public void onEventEdit(EventInformation newEvent, EventInformation oldEvent)
		{
		}

		@Override
		public void onQueryRange(final int error, ArrayList<EventInformation> events, int[] gap)
		{
			runOnResume(new DoItOnResume()
			{
				@Override
				public void doIt()
				{
					// Closes the progress dialog opened by onClickRefresh, whatever the error.
					ZProgressDialogFragment.hideProgress(getFragmentManager(), "summarydetail");
				}
			});
		}

		@Override
		public void onQueryV2(int error, int babyId, int type, boolean showProgress, boolean hasMore, BabyEvent.RangeDate days)
		{
		}

		@Override
		public void onEventNewed(int error, EventInformation newedEvent)
		{
		}

	}

	private void showUpgradeEventAlert()
	{
		ZAlertOkCancelFragment dlg = ZAlertOkCancelFragment.newInstance(R.string.app_name, R.string.event_upgrade_app, R.string.update, R.string.cancel, new OnDialogButtonClickListener()
		{
			@Override
			public void doPositiveClick()
			{
				// Update opens the app detail page through PackageUtility.
				Context applicationContext = getActivity().getApplicationContext();
				PackageUtility.launchAppDetail(applicationContext, null);
			}

			@Override
			public void doNegativeClick()
			{
			}
		});
		dlg.show(getFragmentManager(), "upgrade_event_alert");
	}

	private void showUnKnownEventAlert()
	{
		ZAlertOkCancelFragment dlg = ZAlertOkCancelFragment.newInstance(R.string.app_name, R.string.event_app_needupdate, R.string.update, R.string.cancel, new OnDialogButtonClickListener()
		{
			@Override
			public void doPositiveClick()
			{
				// Same update path as showUpgradeEventAlert, with the message for event types this
				// build does not know.
				Context applicationContext = getActivity().getApplicationContext();
				PackageUtility.launchAppDetail(applicationContext, null);
			}

			@Override
			public void doNegativeClick()
			{
			}
		});
		dlg.show(getFragmentManager(), "unknown_event_alert");
	}

	private void showAlert(String alertMsg)
	{
		// Plain message alert with no listener; used for the roll-call summary text.
		ZAlertDialogFragment dlg = ZAlertDialogFragment.newInstance(alertMsg, null);
		dlg.show(getFragmentManager(), "show_msg_alert");
	}
}
