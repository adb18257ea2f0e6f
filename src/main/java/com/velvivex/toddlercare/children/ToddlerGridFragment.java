/*
 * Shows the current community's children in a pull-to-refresh grid, with one column or two tiles
 * chosen by the parent's view mode, and a header row that warns when the network or the socket is
 * down. A pull, or the automatic refresh posted when the view is created, queries GoOutPermission
 * and the toddler list. ToddlerListEvent receives the end of that query, reloads the adapter and
 * may open the only child's event list. Long-pressing a child starts a selection mode that is kept
 * in mUnSelected and shared with the parent ChildrenFragment. The floating handle opens a menu
 * that starts a broadcast or poll event for the selected children.
 */
package com.velvivex.toddlercare.children;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.extras.headgridview.HeaderGridView;
import com.handmark.pulltorefresh.library.extras.headgridview.PullToRefreshHeadGridView;
import com.velvivex.itofoo.sound.SoundPlayManager;
import com.velvivex.itofoo.sound.SoundPullEventListenerEx;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.FloatHandle;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.CommunityPermission;
import com.velvivex.itofoolibrary.data.Keeper;
import com.velvivex.itofoolibrary.data.KeeperList;
import com.velvivex.itofoolibrary.filtermenu.FilterMenu;
import com.velvivex.itofoolibrary.filtermenu.FilterMenuLayout;
import com.velvivex.itofoolibrary.im.GroupList;
import com.velvivex.itofoolibrary.network.NetWorkStateListener;
import com.velvivex.itofoolibrary.network.NetWorkStateReceiver;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.data.Community;
import com.velvivex.toddlercare.data.event.Event;
import com.velvivex.toddlercare.data.event.EventOperation;
import com.velvivex.toddlercare.nfc.GoOutPermission;
import com.velvivex.toddlercare.toddler.event.EventBaseFragment;

import java.util.ArrayList;

public class ToddlerGridFragment extends BabyCollectionFragment implements
        AbsListView.RecyclerListener, NetWorkStateListener {

	private HeaderGridView mGridView;
	private PullToRefreshHeadGridView pullToRefreshGridView;

	private ToddlerGridAdapter mAdapter;
	private FilterMenu mFilterMenu;
	private NetWorkStateReceiver mNetWorkStateReceiver;

	private View headerView;
	private TextView tv_network_error;

	/**
	 * Set in onCreate and cleared in onDestroyView. While it is false, refreshData does nothing
	 * and the single-child auto-open is skipped, so a view recreated without a new onCreate gets
	 * neither.
	 */
	private boolean updateBabyData = false;

	private ToddlerListEvent mEvent;
	private AddMenuHandleListener mAddMenuHandle;

	/**
	 * User ids the user has unchecked in selection mode. An empty list means every shown child is
	 * selected, which is why entering selection mode and doSelectAll only clear it.
	 */
	final ArrayList<Integer> mUnSelected = new ArrayList<>();

	public ToddlerGridFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		updateBabyData = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.toddlergrid, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mAddMenuHandle = new AddMenuHandleListener();

		pullToRefreshGridView = view.findViewById(R.id.gridView);
		mGridView = pullToRefreshGridView.getRefreshableView();
		// The column count follows the parent's view mode. getView uses the same mode to pick the
		// row layout, so the two must agree.
		switch (getViewMode()) {
		case VIEW_MODE_LIST:
			mGridView.setNumColumns(1);
			break;
		case VIEW_MODE_TILE:
			mGridView.setNumColumns(2);
			break;
		}

		headerView = View.inflate(getActivity(),
				R.layout.layout_network_error, null);
		tv_network_error = headerView.findViewById(R.id.tv_network_error);
		// The header starts hidden and is always added to the grid. showNoNetworkTips and
		// dismissNoNetworkTips only toggle its visibility and text.
		headerView.setVisibility(View.GONE);

		// The tip shows if GroupList reports the network or the web socket closed, even while the
		// device is online. Otherwise it depends only on device connectivity.
		if (GroupList.sInstance.isNetWorkClose||GroupList.sInstance.isWebSocketClose) {
			showNoNetworkTips();
		} else {
			if (!Network.isNetworkConnected()) {
				showNoNetworkTips();
			} else {
				dismissNoNetworkTips();
			}
		}

		mGridView.addHeaderView(headerView);

		ILoadingLayout startLabels = pullToRefreshGridView
				.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel(getString(R.string.main_dragforupdating));
		startLabels.setReleaseLabel(getString(R.string.main_droptoloading));
		startLabels.setRefreshingLabel(getString(R.string.main_loading));

		pullToRefreshGridView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<HeaderGridView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<HeaderGridView> refreshView) {

						// Both queries use the community current at pull time. The toddler list
						// result comes back through the ToddlerListEvent delegate registered
						// below.
						int communityId = BabyData.getInstance()
								.getCommunityId();

						GoOutPermission.getInstance().queryPermission(
								communityId);

						KeeperList.queryToddlerList(communityId);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<HeaderGridView> refreshView) {
					}
				});

		pullToRefreshGridView
				.setOnPullEventListener(new SoundPullEventListenerEx<HeaderGridView>(
						mGridView.getContext()));

		mAdapter = new ToddlerGridAdapter(this);
		mGridView.setAdapter(mAdapter);
		mGridView.setRecyclerListener(this);

		mEvent = new ToddlerListEvent();
		// Registered before refreshData so that the result of the first automatic refresh is not
		// missed. It is removed again in onDestroyView.
		KeeperList.getInstance().addDelegate(mEvent);

		refreshData();

		// A view rebuilt while the parent is still in selection mode shows the current count again
		// at once.
		if (isSelectionMode()) {
			showSelectedCount();
		}
	}

	@Override
	public void onDestroyView() {
		updateBabyData = false;

		// The delegate is removed before the adapter and views are nulled, so a late query result
		// cannot reach the cleared fields. ToddlerListEvent also checks pullToRefreshGridView for
		// null as a second guard.
		KeeperList.getInstance().delDelegate(mEvent);
		mEvent = null;

		mGridView.setAdapter(null);
		mGridView.setRecyclerListener(null);
		mGridView = null;
		mAdapter = null;
		pullToRefreshGridView.setOnRefreshListener(
				(PullToRefreshBase.OnRefreshListener2<HeaderGridView>) null);
		pullToRefreshGridView.setOnPullEventListener(null);
		pullToRefreshGridView = null;

		headerView = null;
		tv_network_error = null;

		// Runs before super.onDestroyView because removeFilterMenu needs getActivity to find the
		// content frame.
		removeFilterMenu();
		hideFloatHandler();
		mAddMenuHandle = null;

		super.onDestroyView();
	}

	private void showNoNetworkTips() {
		// Device connectivity picks the wording. If the device is online, the tip was raised by
		// the service or socket flags, so the service message is used.
		if (!Network.isNetworkConnected()) {
			tv_network_error.setText(R.string.network_error_not_connected);
		} else {
			tv_network_error.setText(R.string.service_error_not_connected);
		}
		headerView.setVisibility(View.VISIBLE);
		// The adapter is null during onViewCreated, before it is created. Later it is notified so
		// the grid lays out the header again after its visibility changes.
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	private void dismissNoNetworkTips() {
		headerView.setVisibility(View.GONE);
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onNetWorkOpen() {

		// A restored connection does not clear the tip while GroupList still reports the socket
		// closed.
		if (GroupList.sInstance.isWebSocketClose)
			return;

		dismissNoNetworkTips();
	}

	@Override
	public void onNetWorkClose() {
		showNoNetworkTips();
	}

	private void refreshData() {
		if (!updateBabyData)
			return;

		// Delayed by 500 ms so the grid is laid out first. In the pull-to-refresh library,
		// setRefreshing(true) runs the same refresh as a user pull, so onPullDownToRefresh sends
		// the queries. The null check covers a view destroyed during the delay.
		mGridView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (pullToRefreshGridView == null) {
					return;
				}
				pullToRefreshGridView.setRefreshing(true);
			}
		}, 500);
	}

	private void checkEnterBabyEventList() {
		if (!updateBabyData)
			return;

		// With exactly one entry, for example a user who sees only their own record, that entry is
		// opened as if it had been tapped.
		if (mAdapter.getCount() == 1) {
			mAdapter.onClickItem(0);
		}
	}

	@Override
	public void onMovedToScrapHeap(View view) {
		Object tag = view.getTag();
		if (tag != null && tag instanceof ToddlerGridAdapter.ViewHolder) {
			ToddlerGridAdapter.ViewHolder holder = (ToddlerGridAdapter.ViewHolder) tag;
			// Resets the recycled row's image to the toddler placeholder and hides it, so it does
			// not show the previous child's picture. getView makes it visible again when it
			// rebinds the row.
			holder.image.setImageURL("", R.drawable.toddler, R.drawable.toddler);
			holder.image.setVisibility(View.INVISIBLE);
		}
	}

	private class ToddlerGridAdapter extends BaseAdapter {
		/**
		 * Filled only by updateToddlerList. The fragment reads it through getToddlers and the
		 * click handlers index into it.
		 */
		final ArrayList<Keeper> _keeperList;
		ToddlerGridFragment fragment;

		/**
		 * Top and right margin of the tile selector, in pixels. It is computed on the first tile
		 * and then reused; zero marks it as not yet computed.
		 */
		double selector_margin_right_top;

		ToddlerGridAdapter(ToddlerGridFragment fragment) {
			_keeperList = new ArrayList<>();
			this.fragment = fragment;

			selector_margin_right_top = 0;

			updateToddlerList();
		}

		public void updateToddlerList() {
			_keeperList.clear();

			int communityId = BabyData.getInstance().getCommunityId();

			// Unit headers, managers, and proxy units with assistant attendance enabled see every
			// toddler in KeeperList. Anyone else sees only the keeper whose id equals the
			// logged-in user id, or nothing if that keeper is not found. showSelectedCount repeats
			// this role test, so the two must change together.
			if (EventOperation.isUnitHeader()
					|| EventOperation.isManager()
					|| (EventOperation.isProxyUnit() && CommunityPermission
							.getInstance().isAssistantAttendanceEnabled(
									communityId))) {
				int count = KeeperList.getInstance().getToddlerCount();
				if (count > 0) {
					for (int i = 0; i < count; i++) {
						Keeper keeper = KeeperList.getInstance()
								.getToddlerByIndex(i);
						_keeperList.add(keeper);
					}
				}
			} else {
				Keeper teacher = KeeperList.getInstance().getKeeperById(
						Network.getInstance().getUserId());
				if (teacher != null) {
					_keeperList.add(teacher);
				}
			}
		}

		/**
		 * Returns null rather than an empty array when nothing is listed. Callers check for both
		 * null and zero length.
		 */
		public int[] getToddlers() {
			if (_keeperList.isEmpty()) {
				return null;
			}

			int[] result = new int[_keeperList.size()];
			for (int i = 0; i < result.length; i++) {
				result[i] = _keeperList.get(i).userId;
			}
			return result;
		}

		@Override
		public int getCount() {
			return _keeperList.size();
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

			// Each branch inflates a new view and attaches a new ViewHolder, so the tag read below
			// is always present.
			switch (getViewMode()) {
			case VIEW_MODE_LIST:
				convertView = getListViewItem(convertView, position);
				break;
			case VIEW_MODE_TILE:
				convertView = getTileViewItem(convertView, position);
				break;
			}

			ViewHolder tag = (ViewHolder) convertView.getTag();
			Keeper keeper = _keeperList.get(position);
			if (keeper != null) {
				String head = "";
				// The full URL is built only when a logo exists. For example, SSL domain "D" and
				// logo "p/1.png" give "D/p/1.png".
				if (keeper.logo != null && !keeper.logo.isEmpty()) {
					head = String.format("%s/%s", Network.getInstance()
							.getDomainSSL(), keeper.logo);
				}
				int defaultResId = R.drawable.toddler;
				// Position 0 falls back to the toddler drawable. Every later position falls back
				// to a male or female teacher drawable, chosen by the keeper's sex.
				if (position != 0) {
					if ("male".equals(keeper.sex)) {
						defaultResId = R.drawable.ic_maleteacher;
					} else {
						defaultResId = R.drawable.ic_femaleteacher;
					}
				}
				tag.image.setImageURL(head, defaultResId, defaultResId);

				tag.image.setVisibility(View.VISIBLE);
				// The position is stored on the image because the click, long-click and touch
				// handlers read it back from there to find the keeper.
				tag.image.setTag(position);

				tag.badgeView.setVisibility(View.INVISIBLE);

				tag.title.setText(BabyUtility.getToddlerUserString(getContext(), keeper.userId));

				if (isSelectionMode()) {
					// A child counts as selected unless its id is in mUnSelected.
					boolean bSelected = mUnSelected.indexOf(keeper.userId) == -1;
					tag.selector.setVisibility(View.VISIBLE);
					tag.selector
							.setImageResource(bSelected ? R.drawable.selector_checked
									: R.drawable.selector_unchecked);
				} else {
					tag.selector.setVisibility(View.INVISIBLE);
				}
			} else {
				tag.image.setImageResource(R.drawable.toddler);

				tag.image.setVisibility(View.VISIBLE);
				tag.image.setTag(position);

				tag.badgeView.setVisibility(View.INVISIBLE);
				tag.selector.setVisibility(View.INVISIBLE);
				tag.title.setText(null);
			}

			return convertView;
		}

		private View getListViewItem(View convertView, final int position) {
			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.babylist_item, null);

			// The row reads its position from the holder's image tag at click time, not from the
			// captured position, so it follows the latest binding.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ViewHolder holder = (ViewHolder) v.getTag();
					if (holder != null) {
						Integer index = (Integer) holder.image.getTag();
						if (index != null) {
							onClickItem(index);
						}
					}

				}
			});

			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					ViewHolder holder = (ViewHolder) v.getTag();
					if (holder != null) {
						Integer index = (Integer) holder.image.getTag();
						if (index != null) {
							onLongClickItem(index);
							return true;
						}
					}
					return false;
				}
			});

			ViewHolder holder = new ViewHolder();

			holder.image = view.findViewById(R.id.image);
			holder.badgeView = view.findViewById(R.id.badgeView);

			holder.selector = view.findViewById(R.id.selector);

			holder.title = view.findViewById(R.id.title);

			holder.image.setOnTouchListener(new TouchKeeperImageListener());

			view.setTag(holder);

			return view;
		}

		private View getTileViewItem(View convertView, final int position) {
			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.toddlerlist_item, null);

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ViewHolder holder = (ViewHolder) v.getTag();
					if (holder != null) {
						Integer index = (Integer) holder.image.getTag();
						if (index != null) {
							onClickItem(index);
						}
					}

				}
			});

			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					ViewHolder holder = (ViewHolder) v.getTag();
					if (holder != null) {
						Integer index = (Integer) holder.image.getTag();
						if (index != null) {
							onLongClickItem(index);
							return true;
						}
					}
					return false;
				}
			});

			ViewHolder holder = new ViewHolder();

			holder.image = view.findViewById(R.id.image);
			holder.badgeView = view.findViewById(R.id.badgeView);

			holder.selector = view.findViewById(R.id.selector);

			holder.title = view.findViewById(R.id.title);

			holder.image.setOnTouchListener(new TouchKeeperImageListener());

			// place the selector on the round head's edge at its top-right corner
			if (selector_margin_right_top == 0) {
				final float baby_size_outer = getResources().getDimension(
						R.dimen.babylist_item_head_wh);

				final float size1 = 50;
				final float size2 = 60;
				float baby_size = baby_size_outer * size1 / size2;

				final float iw = holder.selector.getDrawable()
						.getIntrinsicWidth();
				selector_margin_right_top = (baby_size_outer - baby_size) / 2
						+ baby_size
						/ 2
						* (Math.sqrt(2) - 1)
						/ Math.sqrt(2)
						- iw
						/ 2;
			}

			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) holder.selector
					.getLayoutParams();
			// Only the top and right margins are set, which assumes the selector is
			// gravity-anchored to the top-right of its FrameLayout parent.
			layoutParams.setMargins(0, (int) selector_margin_right_top,
					(int) selector_margin_right_top, 0);
			holder.selector.setLayoutParams(layoutParams);

			view.setTag(holder);

			return view;
		}

		private void onClickItem(int index) {
			Keeper keeper = _keeperList.get(index);
			if (keeper == null)
				return;

			// In selection mode a row tap does nothing. Toggling happens on touch-up of the head
			// image through TouchKeeperImageListener.
			if (isSelectionMode()) {
				return;
			} else {
				int communityId = BabyData.getInstance().getCommunityId();

				((ChildrenFragment) getParentFragment())
						.pushZFragment(ToddlerEventListFragment.newInstance(
								communityId, keeper.userId));
			}
		}

		private void onLongClickItem(int index) {
			// Only self units can enter selection mode by long press. For other roles the long
			// click is still consumed but has no effect.
			if (EventOperation.isSelfUnit()) {
				Keeper keeper = _keeperList.get(index);
				if (keeper != null) {
					onLongClickKeeper(keeper);
				}
			}
		}

		private boolean onDownKeeperImage(int index) {
			Keeper keeper = _keeperList.get(index);
			if (keeper == null)
				return false;

			return onDownKeeper(keeper);
		}

		private boolean onUpKeeperImage(int index) {
			Keeper keeper = _keeperList.get(index);
			if (keeper == null)
				return false;

			return onUpKeeper(keeper);
		}

		private class TouchKeeperImageListener implements View.OnTouchListener {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean replay = false;
				final int action = event.getAction();
				// Returning true on ACTION_DOWN, which happens only in selection mode, keeps the
				// gesture on the image so ACTION_UP reaches this listener and toggles the child.
				// Outside selection mode both cases return false and the touch falls through to
				// the row's click and long-click listeners.
				switch (action & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN: {
					Integer position = (Integer) v.getTag();
					if (position != null) {

						replay = onDownKeeperImage(position);
					}
					break;
				}
				case MotionEvent.ACTION_UP: {
					Integer position = (Integer) v.getTag();
					if (position != null) {

						replay = onUpKeeperImage(position);
					}
					break;
				}
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_POINTER_UP:
					break;
				default:
					break;
				}

				return replay;
			}
		}

		public final class ViewHolder {
			public WebImageView image;
			public ImageView badgeView;
			public ImageView selector;
			public TextView title;
		}

	}

	private class AddMenuHandleListener implements
			FloatHandle.FloatHandleListener {

		@Override
		public void onClick() {
			// Tapping the float handle opens the event menu for the community BabyData currently
			// holds.
			SoundPlayManager.sInstance.playSound(2);
			showAddEventMenu(BabyData.getInstance().getCommunity());
		}
	}

	public void showFloatHandler() {
		getActionBarBaseActivity().showFloatHandle(mAddMenuHandle);
	}

	/**
	 * Id 0 is used by the centre icon, so the item ids start at 1. onMenuItemClick maps each id to
	 * an event type, so a new entry here also needs a case there.
	 */
	private static final int Menu_Item_ID_Icon = 0;
	private static final int Menu_Item_ID_Broadcast = 1;
	private static final int Menu_Item_ID_Poll = 2;

	private static MenuItemData[] menuItemDatas = {
	        new MenuItemData(Menu_Item_ID_Broadcast, R.drawable.broadcast,
					R.string.toddler_event_broadcast,
					R.drawable.event_button_bg_broadcast,
					Event.ET_Broadcast),
	        new MenuItemData(Menu_Item_ID_Poll, R.drawable.survey,
					R.string.toddler_event_poll,
					R.drawable.event_button_bg_survey, Event.ET_Poll) };

	private class FilterMenuChangeListener implements
			FilterMenu.OnMenuChangeListener {

		/**
		 * The title and toddler ids are captured when the menu is built. Changing the selection
		 * while the menu is open does not change what an event is created for.
		 */
		private final String mTitle;
		private final int[] mToddlerIds;

		FilterMenuChangeListener(String title, int[] toddlerIds) {
			mTitle = title;
			mToddlerIds = toddlerIds;
		}

		@Override
		public void onMenuItemClick(View view, int itemId) {
			SoundPlayManager.sInstance.playSound(1);

			switch (itemId) {
			case Menu_Item_ID_Broadcast:
				pushEventFragment(Event.ET_Broadcast);
				break;

			case Menu_Item_ID_Poll:
				pushEventFragment(Event.ET_Poll);
				break;
			}
		}

		/**
		 * The new event fragment gets the current community id, the captured community name and
		 * the captured child ids.
		 */
		private void pushEventFragment(Event.EventType eventType) {

			ToddlerGridFragment.this.pushZFragment(
					EventBaseFragment.newInstance(BabyData.getInstance()
							.getCommunityId(), mTitle, mToddlerIds, eventType));
		}

		@Override
		public void onMenuExpand() {
		}

		@Override
		public void onMenuCollapse() {
		}
	}

	static class MenuItemData {
		int menuId;
		int iconResId;
		int titleResId;
		int bgResId;
		Event.EventType eventType;

		public MenuItemData(int menuId, int iconResId, int titleResId,
				int bgResId, Event.EventType eventType) {
			this.menuId = menuId;
			this.iconResId = iconResId;
			this.titleResId = titleResId;
			this.bgResId = bgResId;
			this.eventType = eventType;
		}
	}

	public void showAddEventMenu(Community community) {
		if (community == null)
			return;
		else {
			if (mAdapter == null) {
				return;
			}

			// The ids come from the adapter's current list, minus the ids the user has unchecked.
			// An empty list quietly shows nothing, while a list with every child unchecked shows
			// an alert instead.
			int[] toddlers = mAdapter.getToddlers();
			if (toddlers == null || toddlers.length == 0) {
				return;
			} else {
				toddlers = excludeUnSelected(toddlers);

				if (toddlers == null) {
					showUnSelectedAlert();
					return;
				}
			}

			String commodityTitle = community._name;

			// A community without a logo passes its empty or null logo straight through, and the
			// builder is given R.drawable.nursery as the fallback.
			final String iconUrl;
			String logo = community._logo;
			if (!TextUtils.isEmpty(logo)) {
				iconUrl = String.format("%s/%s", Network.getInstance()
						.getDomainSSL(), logo);
			} else {
				iconUrl = logo;
			}

			// Removes any earlier menu first, so at most one menu layout is ever attached to the
			// content frame.
			removeFilterMenu();

			final FilterMenuLayout menuLayout = (FilterMenuLayout) getActivity()
					.getLayoutInflater().inflate(R.layout.filter_menu, null);

			FilterMenu.Builder menuBuilder = new FilterMenu.Builder(
					getActivity());

			menuBuilder.addIcon(Menu_Item_ID_Icon, iconUrl, R.drawable.nursery);

			for (int i = 0; i < menuItemDatas.length; i++) {
				MenuItemData data = menuItemDatas[i];
				menuBuilder.addItem(data.menuId, data.iconResId,
						data.titleResId, data.bgResId);
			}

			mFilterMenu = menuBuilder.attach(menuLayout)
					.withListener(
							new FilterMenuChangeListener(commodityTitle,
									toddlers)).build();

			FrameLayout rootView = (FrameLayout) getActivity().findViewById(
					android.R.id.content);

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			// The menu is placed over the whole activity, in the content FrameLayout, not inside
			// this fragment's view. removeFilterMenu detaches it from the same frame.
			rootView.addView(menuLayout, params);

			// The menu expands on the next frame, after the layout has been added and measured.
			// The null check covers a menu removed in the meantime.
			rootView.post(new Runnable() {
				@Override
				public void run() {
					if (mFilterMenu == null)
						return;

					mFilterMenu.expand(true);
				}
			});
		}
	}

	/**
	 * Keeps the ids whose user is not in mUnSelected, in the same order. For example, [4, 7, 9]
	 * with 7 unchecked gives [4, 9]; if all are unchecked it returns null.
	 */
	private int[] excludeUnSelected(int[] result) {
		ArrayList<Integer> filted = new ArrayList<>();
		for (int toddlerId : result) {
			int index = mUnSelected.indexOf(toddlerId);
			if (index == -1) {
				filted.add(toddlerId);
			}
		}
		if (filted.isEmpty()) {
			return null;
		}

		int[] toddlerList = new int[filted.size()];
		for (int i = 0; i < toddlerList.length; i++) {
			toddlerList[i] = filted.get(i);
		}
		return toddlerList;
	}

	private void showUnSelectedAlert() {
		ZDialogFragment.ZAlertViewFragment fragment = ZDialogFragment.ZAlertViewFragment
				.newInstance(R.string.toddler_batch_add_alert);
		fragment.show(getFragmentManager(), "unselected_alert");
	}

    private void removeFilterMenu() {
		if (mFilterMenu != null) {
			FrameLayout rootView = (FrameLayout) getActivity().findViewById(
					android.R.id.content);
			rootView.removeView(mFilterMenu.getMenuLayout());
			mFilterMenu.clear();
			mFilterMenu = null;
		}
	}

	public void hideFloatHandler() {
		// Only collapses an open menu and leaves it attached. removeFilterMenu is what detaches
		// it.
		if (mFilterMenu != null) {
			mFilterMenu.collapse(true);
		}
		getActionBarBaseActivity().hideFloatHandle();
	}

	public void collapse() {
		if (mFilterMenu != null) {
			mFilterMenu.collapse(true);
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// The view mode may have changed while the fragment was hidden, so the column count is
		// applied again before the grid is shown.
		switch (getViewMode()) {
		case VIEW_MODE_LIST:
			mGridView.setNumColumns(1);
			break;
		case VIEW_MODE_TILE:
			mGridView.setNumColumns(2);
			break;
		}

		if (!hidden) {
			mAdapter.notifyDataSetChanged();
		}

		if (hidden) {
			hideFloatHandler();
		} else {
			showFloatHandler();
		}

		// Mirrors onResume and onPause: a hidden fragment stops listening to GroupList and to
		// connectivity broadcasts, and a shown one starts again.
		if (hidden) {
			GroupList.sInstance.delDelegate(this);

			if (mNetWorkStateReceiver != null) {
				mNetWorkStateReceiver.unregisterReceiver(getActivity());
				mNetWorkStateReceiver = null;
			}
		} else {
			GroupList.sInstance.addDelegate(this);

			if (mNetWorkStateReceiver == null) {
				mNetWorkStateReceiver = new NetWorkStateReceiver();
			}
			mNetWorkStateReceiver.registerReceiver(getActivity(), this);
		}
	}

	@Override
	public void onResume() {
		GroupList.sInstance.addDelegate(this);

		if (mNetWorkStateReceiver == null) {
			mNetWorkStateReceiver = new NetWorkStateReceiver();
		}
		mNetWorkStateReceiver.registerReceiver(getActivity(), this);

		super.onResume();

		// The float handle is shown only when this fragment is visible. A hidden fragment gets it
		// from onHiddenChanged instead.
		if (isAdded() && !isHidden()) {
			showFloatHandler();
		}
	}

	@Override
	public void onPause() {
		GroupList.sInstance.delDelegate(this);

		if (mNetWorkStateReceiver != null) {
			mNetWorkStateReceiver.unregisterReceiver(getActivity());
			mNetWorkStateReceiver = null;
		}
		super.onPause();

		if (isAdded() && !isHidden()) {
			hideFloatHandler();
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Selection Mode
	///////////////////////////////////////////////////////////////////////////

	private void onLongClickKeeper(Keeper keeper) {
		// Runs only outside selection mode. It enters selection mode with every keeper selected.
		if (!isSelectionMode()) {
			mUnSelected.clear();
			setSelectionMode(true);
			mAdapter.notifyDataSetChanged();
			showSelectedCount();
		}
	}

	/**
	 * In selection mode, claims the touch down so the head image keeps the gesture.
	 */
	private boolean onDownKeeper(Keeper keeper) {
		if (isSelectionMode()) {
			return true;
		}
		return false;
	}

	private boolean onUpKeeper(Keeper keeper) {
		if (isSelectionMode()) {
			// remove(int) on this list removes by position. That is why the index from indexOf is
			// passed, not the boxed user id.
			int index = mUnSelected.indexOf(keeper.userId);
			if (index == -1) {
				mUnSelected.add(keeper.userId);
				mAdapter.notifyDataSetChanged();
				// Unchecking reports whether everything is now unchecked, and checking reports
				// whether everything is now checked, so the parent can update its controls.
				onSelectionRemove();
			} else {
				mUnSelected.remove(index);
				mAdapter.notifyDataSetChanged();
				onSelectionAdd();
			}
			showSelectedCount();
			return true;
		}
		return false;
	}

	private boolean isSelectionMode() {
		// The value 2 is passed on every selection call to the parent, in isSelectionMode,
		// setSelectionMode and the other forwarders below.
		return ((ChildrenFragment) getParentFragment()).isSelectionMode(2);
	}

	private void setSelectionMode(boolean selectionMode) {
		((ChildrenFragment) getParentFragment()).setSelectionMode(selectionMode, 2);
	}

	private void onSelectionAdd() {
		((ChildrenFragment) getParentFragment()).onSelectionAdd(isAllSelected());
	}

	private void onSelectionRemove() {
		((ChildrenFragment) getParentFragment()).onSelectionRemove(isAllDeSelected());
	}

	private void showSelectedCount() {
		ArrayList<Keeper> keepers = new ArrayList<>();
		if (!(EventOperation.isUnitHeader()
				|| EventOperation.isManager()
				|| (EventOperation.isProxyUnit() && CommunityPermission
						.getInstance().isAssistantAttendanceEnabled(
								BabyData.getInstance().getCommunityId())))) {
			Keeper teacher = KeeperList.getInstance().getKeeperById(
					Network.getInstance().getUserId());
			if (teacher != null) {
				keepers.add(teacher);
			}
		} else {
			int count = KeeperList.getInstance().getToddlerCount();
			if (count > 0) {
				for (int i = 0; i < count; i++) {
					keepers.add(KeeperList.getInstance().getToddlerByIndex(i));
				}
			}
		}
		// The count is the number of visible children minus the number unchecked. For example, 5
		// toddlers with 2 unchecked gives 3. This assumes every id in mUnSelected belongs to a
		// listed child.
		int selectedCount = keepers.size() - mUnSelected.size();
		((ChildrenFragment) getParentFragment()).showSelectedCount(selectedCount);
	}

	public void exitSelectionMode() {
		if (isSelectionMode()) {
			setSelectionMode(false);
			mUnSelected.clear();
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	public void doSelectAll() {
		if (isSelectionMode()) {
			mUnSelected.clear();
			showSelectedCount();
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	public void doDeselect() {
		if (isSelectionMode()) {
			mUnSelected.clear();
			// Marks every listed child as unchecked. The adapter must exist here, because
			// getToddlers is called without a null check.
			int[] toddlers = mAdapter.getToddlers();
			if (toddlers != null && toddlers.length > 0) {
				for (int toddlerId : toddlers) {
					mUnSelected.add(toddlerId);
				}
			}
			showSelectedCount();
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	public boolean isAllSelected() {
		return mUnSelected.isEmpty();
	}

	public boolean isAllDeSelected() {
		// Returns true when every listed id is unchecked, and also when the list is empty.
		int[] toddlers = mAdapter.getToddlers();
		if (toddlers != null && toddlers.length > 0) {
			for (int toddlerId : toddlers) {
				if (mUnSelected.indexOf(toddlerId) == -1) {
					return false;
				}
			}
		}
		return true;
	}

	private class ToddlerListEvent implements
			KeeperList.ToddlerCareListDelegate {

		@Override
		public void onEndWithError(int errorCode) {
			if (pullToRefreshGridView == null) {
				return;
			}

			// Runs on success too, with errorCode 0. The adapter is reloaded from KeeperList
			// before the label shows whether the refresh ended normally or failed.
			mAdapter.updateToddlerList();
			mAdapter.notifyDataSetChanged();

			String label = getString(R.string.main_refreshend);
			if (errorCode != 0) {
				label = getString(R.string.main_refresh_failed);
			}
			pullToRefreshGridView.getLoadingLayoutProxy(true, false)
					.setImmediateLabel(label);

			// The refresh indicator stays for 800 ms so the end label can be read. The
			// single-child check is deferred to the next resume, so it never opens a fragment
			// while this one is paused.
			mGridView.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (pullToRefreshGridView == null) {
						return;
					}
					pullToRefreshGridView.onRefreshComplete();

					runOnResume(new BaseFragment.DoItOnResume() {
						@Override
						public void doIt() {
							checkEnterBabyEventList();
						}
					});
				}
			}, 800);
		}
	}
}
