/*
 * Shows topics as ZListView rows and keeps three collections in step: mTopicItems in display
 * order, mMapTopicItems keyed by topic id so a row can be found on update or delete, and
 * mAllItems, the rows the list draws. A refresh asks the adapter for page 0, and scrolling to the
 * end asks for the next page. Answers come in through onQueryRefresh and onQueryTopicListRes, and
 * updateTopics then rebuilds, sorts and redraws the rows. Deleting goes from a confirm dialog to a
 * server request to onDeleteTopicRes, which removes the row.
 */
package com.velvivex.itofoolibrary.interlocution;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.chat.ChatFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.Interlocution;
import com.velvivex.itofoolibrary.data.InterlocutionMsg;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A list of topics, newest change first. The argument "topic_count_type" (a TopicCountType name)
 * says which; the subclass sets mAdapter, where the topics come from. A tap opens the topic, a
 * long tap offers to delete it where the app's rules allow; the list's end asks for the next page.
 */
public abstract class TopicListFragment extends ZFragment
{
	/**
	 * Key of the argument that holds a TopicCountType constant name. Without it the list uses
	 * TOPIC_COUNT_TYPE_ALL.
	 */
	public static final String ARG_TOPIC_COUNT_TYPE = "topic_count_type";
	/**
	 * Script path sent with the delete and query requests in this file.
	 */
	static final String SCRIPT = "interlocution/service";
	/**
	 * Tag of the progress dialog shown while a delete request is out. showProgress and
	 * hideProgress must use the same tag.
	 */
	private static final String TAG_DELETE_TOPIC = "deleteTopic";
	private static final int VIEW_TYPE_COUNT = 8;
	private static final int VIEW_TYPE_TOPIC = 21;

	/**
	 * Set once in onCreate from the arguments.
	 */
	protected TopicCountType mType;
	/**
	 * Must be set by the subclass before onViewCreated runs. While it is null, no topics are
	 * loaded and doRefreshInMainThread does nothing.
	 */
	protected Adapter mAdapter;
	/**
	 * Rows the list draws. reUpdateAllItems rebuilds it from mTopicItems, and a change shows only
	 * after notifyDataSetChanged.
	 */
	protected final ArrayList<ZListView.ZListItem> mAllItems = new ArrayList<ZListView.ZListItem>();
	protected final ArrayList<BabyTopicItem> mTopicItems = new ArrayList<BabyTopicItem>();
	/**
	 * The same items as mTopicItems, keyed by topic id. Both collections must change together, as
	 * setUpdateList and removeTopicItem do.
	 */
	protected final HashMap<Integer, BabyTopicItem> mMapTopicItems = new HashMap<Integer, BabyTopicItem>();
	protected ZListView mZListView;
	protected ListView mListView;
	/**
	 * Id of the topic whose delete request is out, 0 when none. onDeleteTopicRes ignores answers
	 * for any other id.
	 */
	protected int deletingTopicId;

	/**
	 * Page of the last answer. Reaching the end of the list asks for mPageIndex + 1.
	 */
	private int mPageIndex;
	private boolean mHasMore;
	/**
	 * Set when a query is sent and cleared in onQueryRefresh. While it is set, scrolling sends no
	 * further page query.
	 */
	private boolean mQuerying;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		String type = (args != null) ? args.getString(ARG_TOPIC_COUNT_TYPE) : null;
		// valueOf throws IllegalArgumentException for an unknown name, so the argument must be an
		// exact constant name.
		mType = (type != null) ? TopicCountType.valueOf(type) : TopicCountType.TOPIC_COUNT_TYPE_ALL;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.topic_list_fragment_topics, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		mListView = view.findViewById(R.id.topic_list);
		// Built over mAllItems before anything is loaded, so the updateTopics call below can
		// already redraw through it.
		mZListView = new ZListView(mListView, mAllItems, VIEW_TYPE_COUNT);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				// Fires once the last row is visible, e.g. rows 10 to 19 shown out of 20.
				// totalItemCount > 0 keeps an empty list from paging. onScroll runs on every
				// scroll step, so mQuerying is what stops repeated requests while an answer is
				// pending.
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount && mHasMore && !mQuerying)
				{
					mQuerying = true;
					mAdapter.queryTopicList(mPageIndex + 1);
				}
			}
		});
		// Topics the adapter already holds are shown at once, and then the first page is asked for
		// again to bring them up to date.
		if (mAdapter != null)
		{
			ArrayList<InterlocutionMsg> known = mAdapter.getTopicList();
			if (known != null && !known.isEmpty())
				updateTopics(known);
			doRefreshInMainThread();
		}
	}

	@Override
	public void onDestroyView()
	{
		// Detached so the listener, which reads this fragment's fields, is not called once the
		// view is gone.
		mListView.setOnScrollListener(null);
		mZListView = null;
		mListView = null;
		super.onDestroyView();
	}

	/** Asks for the first page again, on the main thread. */
	public void doRefreshInMainThread()
	{
		if (mListView == null || mAdapter == null)
			return;
		// Posting to the list view runs the query on the main thread, whatever thread calls this
		// method.
		mListView.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Checked again because mAdapter can change before the posted task runs.
				if (mAdapter != null)
				{
					mQuerying = true;
					mAdapter.queryTopicList(0);
				}
			}
		});
	}

	/** A page arrived: count is how many topics the list has on the server. */
	protected void onQueryRefresh(int count, int pageIndex)
	{
		mQuerying = false;
		mPageIndex = pageIndex;
		// More pages remain while fewer rows are held than the server counts. For example, 20 rows
		// with count 45 gives true, and 45 of 45 gives false. The page's topics must already be in
		// mTopicItems when this runs.
		mHasMore = mTopicItems.size() < count;
	}

	/** The adapter's answer to a query; resp 0 is success. The list then shows all its topics. */
	protected void onQueryTopicListRes(ArrayList<InterlocutionMsg> topics, int resp)
	{
		if (resp == 0)
		{
			// Rebuilds from the adapter's full list rather than from this page's topics, so rows
			// from earlier pages stay.
			updateTopics(mAdapter.getTopicList());
		}
		else if (resp != Network.ERROR_LOGGED_OUT && getActivity() != null)
		{
			// Shown only for errors other than being logged out, and only while the fragment has
			// an activity.
			Toast.makeText(getActivity(), R.string.topic_query_failed_topics, Toast.LENGTH_SHORT).show();
		}
	}

	/** Topics pinned to the top of the list. */
	protected void updateTopmostTopics(ArrayList<InterlocutionMsg> topmosts)
	{
		// Merged into the current rows through setUpdateList, which adds new ids and refreshes the
		// data of known ones.
		setUpdateList(topmosts);
	}

	/**
	 * Every new topic row is made here, so a subclass can override this to supply its own row
	 * type.
	 */
	protected BabyTopicItem createTopicItem(InterlocutionMsg topic)
	{
		return new BabyTopicItem(topic);
	}

	/** Newest change first. */
	protected void sort()
	{
		mTopicItems.sort(new Comparator<BabyTopicItem>()
		{
			@Override
			public int compare(BabyTopicItem a, BabyTopicItem b)
			{
				// Compares b before a, so the topic modified later sorts first. A null modified
				// time counts as 0 and sorts last.
				return Long.compare(millis(b.getData().getModified()), millis(a.getData().getModified()));
			}
		});
	}

	private static long millis(GregorianCalendar time)
	{
		return (time != null) ? time.getTimeInMillis() : 0;
	}

	/** The list shows the topic rows; subclasses put other rows around them. */
	protected void reUpdateAllItems()
	{
		// Rows of other kinds are dropped from mAllItems here, so a subclass that adds them must
		// put them back in its override.
		mAllItems.clear();
		mAllItems.addAll(mTopicItems);
		// Null before onViewCreated and after onDestroyView. The rows are still kept and show on
		// the next notify.
		if (mZListView != null)
			mZListView.notifyDataSetChanged();
	}

	/** The list shows exactly these topics. */
	public void updateTopics(ArrayList<InterlocutionMsg> topics)
	{
		mTopicItems.clear();
		mMapTopicItems.clear();
		setUpdateList(topics);
	}

	/**
	 * Adds the topics to the list, a topic already there takes the new data. Returns how many
	 * rows were added.
	 */
	public int setUpdateList(ArrayList<InterlocutionMsg> topics)
	{
		int added = 0;
		if (topics != null)
		{
			for (InterlocutionMsg topic : topics)
			{
				// Looked up by id, so a topic that arrives twice (in two pages, or in both message
				// and topmost) keeps one row, and that row takes the newer data.
				BabyTopicItem item = mMapTopicItems.get(topic.getId());
				if (item != null)
				{
					item.mData = topic;
					continue;
				}
				item = createTopicItem(topic);
				mTopicItems.add(item);
				mMapTopicItems.put(topic.getId(), item);
				++added;
			}
		}
		// Sorts and redraws even when nothing was added, because updated data can carry new
		// modified times.
		sort();
		reUpdateAllItems();
		return added;
	}

	public void removeTopicItem(BabyTopicItem item)
	{
		mTopicItems.remove(item);
		// Only the two topic collections change here. Removing the row from mAllItems is left to
		// the caller, as deleteTopicItem does.
		mMapTopicItems.remove(item.getId());
	}

	/** Takes the topic's row off the list; false when it was not there. */
	public boolean deleteTopicItem(int topicId)
	{
		BabyTopicItem item = mMapTopicItems.get(topicId);
		if (item == null)
			return false;
		removeTopicItem(item);
		// The caller still has to call notifyDataSetChanged for the list to redraw.
		mAllItems.remove(item);
		return true;
	}

	/** Opens the topic; it counts as read from then on. */
	protected void onClickTopic(InterlocutionMsg topic)
	{
		// Marked read through Interlocution before the chat opens, and only when the topic is
		// unread.
		if (!topic.isRead())
			Interlocution.getInstance().setTopicRead(topic);
		pushZFragment(ChatFragment.newInstance(topic.getBabyId(), topic.getId(), false));
	}

	/** Deletes the topic on the server once the user confirms; onDeleteTopicRes tells the end. */
	protected void deleteTopic(final InterlocutionMsg topic)
	{
		ZDialogFragment.ZConfirmDialogFragment.newInstance(R.string.topic_delete_confirm_topics, new ZDialogFragment.OnDialogButtonClickListener()
		{
			@Override
			public void doPositiveClick()
			{
				// Recorded before the request so the answer can be matched to it. A second delete
				// confirmed before the first answers replaces this id.
				deletingTopicId = topic.getId();
				ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), TAG_DELETE_TOPIC, false);
				Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.DELINTERLOCUTION.getCommand(), SCRIPT,
						Network.createJSONObject("id", topic.getId()), new Network.OnOpResult()
				{
					@Override
					public void onOpResult(long requestId, String command, JSONObject result, int rc)
					{
						onDeleteTopicRes(topic, rc);
					}
				});
			}

			@Override
			public void doNegativeClick()
			{
			}
		}).show(requireFragmentManager(), "topic_delete_confirm");
	}

	protected void onDeleteTopicRes(InterlocutionMsg topic, int code)
	{
		// An answer for any topic other than deletingTopicId is ignored, which leaves the progress
		// dialog up for the delete still pending.
		if (deletingTopicId != topic.getId())
			return;
		deletingTopicId = 0;
		ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), TAG_DELETE_TOPIC);
		// Only code 0 removes the row. The list redraws only if the row was found and the view
		// still exists; any other code just closes the progress dialog.
		if (code == 0 && deleteTopicItem(topic.getId()) && mZListView != null)
			mZListView.notifyDataSetChanged();
	}

	/** A topic's row: the child, the topic's text, when it last changed, and whether it is unread. */
	public class BabyTopicItem extends TopicListItem.AbsSubjectItem
	{
		/**
		 * Package-visible so setUpdateList can swap in new data for the same topic without making
		 * a new row.
		 */
		InterlocutionMsg mData;

		public BabyTopicItem(InterlocutionMsg topic)
		{
			mData = topic;
		}

		public InterlocutionMsg getData()
		{
			return mData;
		}

		public int getId()
		{
			return mData.getId();
		}

		@Override
		public int getItemViewType()
		{
			return VIEW_TYPE_TOPIC;
		}

		@Override
		public void refillView(View view)
		{
			// The view came from AbsSubjectItem.getView, which stored the ViewHolder as its tag.
			ViewHolder holder = (ViewHolder) view.getTag();
			BabyInformation baby = mData.getBabyInfo();
			// A topic without child info gets an empty title.
			holder.title.setText(baby != null ? baby._name : "");
			holder.subject.setText(mData.getContent());
			holder.info.setText(InterlocutionMsg.formatDateTimeString(mData.getModified(), view.getContext()));
			holder.unread.setVisibility(mData.isRead() ? View.GONE : View.VISIBLE);
			BabyUtility.displayBabyImageView(baby, holder.photo);
		}

		@Override
		public void onClick()
		{
			onClickTopic(mData);
		}

		@Override
		public boolean onLongClick()
		{
			// The app's strategy decides. Returning false leaves the long tap unhandled and shows
			// no dialog.
			if (!BaseApplication.sharedApplication().getStrategy().canDelInterlocution(mData))
				return false;
			deleteTopic(mData);
			return true;
		}
	}

	/**
	 * The topics of the unit, of one child, or those the user has not read (QUERYINTERLOCUTIONV2
	 * {"type", "babyid", "page"} answers {"message":[topic...], "topmost":[topic...], "count"}).
	 */
	public static class ToddlerAdapter extends Adapter
	{
		private final TopicCountType mType;
		/**
		 * 0 unless the adapter was built for one child.
		 */
		private final int mBabyId;
		private final ArrayList<InterlocutionMsg> mTopics = new ArrayList<InterlocutionMsg>();

		public ToddlerAdapter(BabyInformation baby)
		{
			mType = TopicCountType.TOPIC_COUNT_TYPE_BABY;
			mBabyId = baby._babyid;
		}

		public ToddlerAdapter(TopicCountType type)
		{
			mType = type;
			mBabyId = 0;
		}

		@Override
		public void queryTopicList(final int pageIndex)
		{
			JSONObject params = new JSONObject();
			// For child 12's first page this sends
			// {"type":"TOPIC_COUNT_TYPE_BABY","babyid":12,"page":0}. The other types send babyid
			// 0.
			Network.jsonObjectPut(params, "type", mType.name());
			Network.jsonObjectPut(params, "babyid", mBabyId);
			Network.jsonObjectPut(params, "page", pageIndex);
			Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.QUERYINTERLOCUTIONV2.getCommand(), SCRIPT, params,
					new Network.OnOpResult()
			{
				@Override
				public void onOpResult(long requestId, String command, JSONObject result, int rc)
				{
					// Parsed whatever rc is. Only a successful reply is stored in the database.
					ArrayList<InterlocutionMsg> topics = parseTopics(result, "message");
					ArrayList<InterlocutionMsg> topmosts = parseTopics(result, "topmost");
					if (rc == 0)
						Interlocution.getInstance().pushTopicsToDB(topics);
					// A missing "count" is passed on as 0. pageIndex goes back with the answer so
					// that page 0 can reset the list.
					notifyTopicListRes(requestId, topics, topmosts, rc, Network.parseIntValue(result, "count", 0), pageIndex);
				}
			});
		}

		private static ArrayList<InterlocutionMsg> parseTopics(JSONObject result, String key)
		{
			ArrayList<InterlocutionMsg> topics = new ArrayList<InterlocutionMsg>();
			JSONArray array = Network.parseJSONArrayValue(result, key);
			// A missing array gives an empty list. Entries for which JSONObjToInterlocution
			// returns null are skipped, so the result can be shorter than the array.
			for (int i = 0; array != null && i < array.length(); i++)
			{
				InterlocutionMsg topic = Interlocution.JSONObjToInterlocution(array.optJSONObject(i));
				if (topic != null)
					topics.add(topic);
			}
			return topics;
		}

		@Override
		public ArrayList<InterlocutionMsg> getTopicList()
		{
			// Returns a new list, so callers cannot change mTopics through it.
			return new ArrayList<InterlocutionMsg>(mTopics);
		}

		/** The first page starts the list anew; later pages add to it. */
		@Override
		public void onQueryTopicListRes(long reqId, ArrayList<InterlocutionMsg> topics, int pageIndex)
		{
			// Page 0 clears the list so a refresh does not double the topics. Later pages are
			// appended, and setUpdateList merges any duplicate ids into one row.
			if (pageIndex == 0)
				mTopics.clear();
			mTopics.addAll(topics);
		}
	}
}
