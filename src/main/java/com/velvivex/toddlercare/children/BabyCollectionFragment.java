/*
 * Shows babies in a ListView as groups, each with a header row followed by either one tile row
 * holding a nested grid or one list row per baby, depending on a view mode. The mode is shared by
 * all instances through a static field and saved in Setting under "BABY_LIST_MODE". Subclasses
 * supply the concrete BabyCollectionAdapter, which maps positions to GroupIndex values, and
 * override the empty hooks for clicks, touches and push-message updates. Row listeners reach the
 * fragment through getReference() and find the baby from the id stored as the image view's tag by
 * setBabyItemViewHolder. Push-message changes refresh the adapter and then the matching visible
 * rows.
 */
package com.velvivex.toddlercare.children;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.EventUnRead;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.WrapContentGridView;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyPushMessage;
import com.velvivex.itofoolibrary.data.Setting;
import com.velvivex.itofoolibrary.grouplist.GroupIndex;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.reference.WeakReferenceBaseAdapter;
import com.velvivex.itofoolibrary.reference.WeakReferenceObject;
import com.velvivex.toddlercare.R;

import java.util.ArrayList;

/**
 * Abstract because the adapter and the group-specific behaviour come from subclasses, which must
 * assign mAdapter and mListView before the callbacks below use them.
 */
public abstract class BabyCollectionFragment extends ZFragment implements BabyPushMessage.ToddlerCarePushDelegate {
	public enum ViewMode {
		VIEW_MODE_TILE, VIEW_MODE_LIST
	}

	/**
	 * Static, so a mode change in one fragment applies to every instance. It stays null until
	 * getViewMode first reads the saved setting.
	 */
	protected static ViewMode sViewMode = null;

	protected BabyCollectionAdapter mAdapter;
	protected ListView mListView;

	/**
	 * The span runs from title.length() to the end, so only the appended space and count get the
	 * header text appearance, not the title. For example, "Class A" with 3 gets the span from
	 * index 7 onward, while a count of 0 uses the "no babies" string instead of the formatted
	 * count.
	 */
	public CharSequence formatTitle(CharSequence title, int number) {
		SpannableStringBuilder builder = new SpannableStringBuilder();
		builder.append(title);
		builder.append(" ");
		if (number == 0) {
			builder.append(getString(R.string.main_nobabies));
		} else {
			builder.append(String.format(getString(R.string.main_numofbabies), number));
		}
		builder.setSpan(new TextAppearanceSpan(getActivity(),
											   R.style.BabyListHeader_TextAppearance),
							title.length(), builder.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return builder;
	}

	/**
	 * Binds one baby into a tile or list holder. The gender drawable is passed for both fallback
	 * arguments of setImageURL, and the URL stays empty when the baby has no photo.
	 */
	public void setBabyItemViewHolder(BabyItemViewHolder holder, BabyInformation baby) {

		int resourceID;
		if (baby.isGirl()) {
			resourceID = R.drawable.girl;
		} else {
			resourceID = R.drawable.boy;
		}

		String imgUrl = "";
		if (baby._photo != null && !baby._photo.isEmpty()) {
			imgUrl = String.format("%s/%s", Network.getInstance().getDomainSSL(), baby._photo);
		}
		holder.image.setImageURL(imgUrl, resourceID, resourceID);
		holder.image.setVisibility(View.VISIBLE);
		// This Integer tag is the key that ClickBabyListener, TouchBabyImageListener and
		// onPushMessageChanged read back to find the baby again.
		holder.image.setTag(baby._babyid);

		// The badge shows when there is a type-0 push message for the baby or an unread event.
		// INVISIBLE is used rather than GONE so the row layout does not shift when it toggles.
		boolean hasBadge = (BabyPushMessage.sIntance.isBabyHasPushMessage(0, baby._babyid) ||
							EventUnRead.INSTANCE.hasUnReadEvent(baby._babyid));
		holder.badgeView.setVisibility(hasBadge ? View.VISIBLE : View.INVISIBLE);

		// INVISIBLE keeps space for a selector that subclasses may reveal. GONE removes it when
		// selection is disabled.
		holder.selector.setVisibility(isSelectionEnabled() ? View.INVISIBLE : View.GONE);
		holder.title.setText(baby._name);
	}

	/**
	 * Subclasses override this to hide the selector on tile and list items.
	 */
	protected boolean isSelectionEnabled() {
		return true;
	}

	protected void onClickGridView() {}
	protected void onGroupHeaderPushMessageUpdated(int messageType, int babyID, int timeStamp, BabyCollectionAdapter.GroupHeaderHolder holder, GroupIndex groupIndex) {}
	protected void onListBabyItemPushMessageUpdated(int messageType, int babyID, int timeStamp, BabyItemViewHolder holder, BabyInformation baby) {}

	/**
	 * The favourite update is posted to the main-thread handler, so it runs after this click
	 * handling finishes, and only when logged in. The parent must be a ChildrenFragment, or the
	 * cast throws.
	 */
	protected void onClickBaby(final BabyInformation baby){
		BaseApplication.sharedApplication().getMainThreadHandler().post(new Runnable() {
			public void run() {
				if (Network.getInstance().isLoginOK()) {
					BabyData.getInstance().addToFav(baby);
				}
			}
		});
		((ChildrenFragment)getParentFragment()).pushZFragment(BabyEventListFragment.newInstance(baby));
	}
	protected void onLongClickBaby(final BabyInformation baby) {}

	protected boolean onDownBabyImage(final BabyInformation baby) { return false; } //返回是否吃掉监听
	protected boolean onUpBabyImage(final BabyInformation baby) { return false; } //返回是否吃掉监听

	/**
	 * Only messageType 0 is handled. The whole adapter is refreshed first, then the visible
	 * children are checked so nested grids and subclass hooks can update in place.
	 */
	@Override
	public void onPushMessageChanged (int messageType, int babyID, int timeStamp, int count) {
		if (messageType == 0) {
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}

			// A baby id unknown to BabyData stops processing after the adapter refresh.
			BabyInformation baby = BabyData.getInstance().getBabyById(babyID);
			if (baby != null) {
				if (mListView != null) {
					int iBegin = mListView.getFirstVisiblePosition();
					int iEnd = mListView.getLastVisiblePosition();

					// getChildAt takes an index relative to the first visible position. With
					// positions 5 to 8 visible, the children are 0 to 3.
					for (int i = iBegin; i <= iEnd; ++i) {
						View view = mListView.getChildAt(i - iBegin);
						if (view == null) {
							continue;
						}

						Object tag = view.getTag();
						if (tag == null) {
							continue;
						}

						// A tile row owns its own adapter, which is refreshed only when that group
						// contains the baby.
						if (tag instanceof BabyCollectionAdapter.ViewHolderGridView) {
							BabyCollectionAdapter.ViewHolderGridView viewholder = (BabyCollectionAdapter.ViewHolderGridView)tag;
							BabyListAdapter adapter = (BabyListAdapter)viewholder.gridView.getAdapter();
							if (adapter.containsBabyId(babyID)) {
								adapter.notifyDataSetChanged();
							}
						} else if (tag instanceof BabyCollectionAdapter.GroupHeaderHolder) {
							BabyCollectionAdapter.GroupHeaderHolder holder = (BabyCollectionAdapter.GroupHeaderHolder)tag;
							// setGroupHeaderItem stores the row's GroupIndex on the header's badge
							// view, so the hook can tell which group the header belongs to.
							GroupIndex idx = (GroupIndex)holder.badgeView.getTag();
							if (idx != null) {
								onGroupHeaderPushMessageUpdated(messageType, babyID, timeStamp, holder, idx);
							}
						} else if (tag instanceof BabyItemViewHolder) {
							BabyItemViewHolder holder = (BabyItemViewHolder)tag;
							// Only the row whose image tag matches the baby id gets the hook,
							// because rows are reused across babies.
							Integer tagInt = (Integer)holder.image.getTag();
							if (tagInt != null && tagInt.intValue() == babyID) {
								onListBabyItemPushMessageUpdated(messageType, babyID, timeStamp, holder, baby);
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void onHiddenChanged (boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Reads the setting only while the static mode is null. "0" means tile and any other integer
	 * means list. A missing or empty value falls back to tile, and a non-numeric value throws
	 * NumberFormatException.
	 */
	protected ViewMode getViewMode() {
		if (sViewMode == null) {
			String settings = Setting.sInstance.getSettingByKey("BABY_LIST_MODE");

			if (settings != null && !settings.isEmpty()) {
				int mode = Integer.parseInt(settings);
				if (mode == 0) {
					sViewMode = ViewMode.VIEW_MODE_TILE;
				} else {
					sViewMode = ViewMode.VIEW_MODE_LIST;
				}
			}
		}

		if (sViewMode == null) {
			sViewMode = ViewMode.VIEW_MODE_TILE;
		}

		return sViewMode;
	}

	/**
	 * Saves 0 for tile and 1 for list, matching getViewMode. The refresh makes getItemViewType
	 * return the other child type, so rows are re-inflated in the new layout.
	 */
	public void setViewMode(ViewMode viewMode) {
		sViewMode = viewMode;
		Setting.sInstance.setSettingWithKeyValue("BABY_LIST_MODE", String.format("%1$d", sViewMode == ViewMode.VIEW_MODE_TILE ? 0 : 1));
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Shared by tile items in the nested grid and by list rows, so both can be bound by
	 * setBabyItemViewHolder.
	 */
	public static final class BabyItemViewHolder {
		public WebImageView image;
		public ImageView badgeView;
		public ImageView selector;
		public TextView title;
	}

	/**
	 * Each callback takes the BabyItemViewHolder from the row's tag and the baby id from the
	 * holder's image tag, then looks up the baby in BabyData.
	 */
	static private class ClickBabyListener extends WeakReferenceObject<BabyCollectionFragment> implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
		public ClickBabyListener(BabyCollectionFragment refObj) { super(refObj); }

		public void onClick(View v) {
			BabyItemViewHolder tag = (BabyItemViewHolder)v.getTag();
			if (tag == null) {
				return ;
			}

			Integer tagInt = (Integer)tag.image.getTag();
			if (tagInt == null) {
				return;
			}

			BabyInformation baby = BabyData.getInstance().getBabyById(tagInt.intValue());
			if (baby == null) {
				return;
			}

			getReference().onClickBaby(baby);
		}

		/**
		 * Returns false when the holder or id is missing, so the long press is not consumed. It
		 * returns true even when the baby lookup fails.
		 */
		public boolean onLongClick(View v) {
			BabyItemViewHolder tag = (BabyItemViewHolder)v.getTag();
			if (tag == null) {
				return false;
			}

			Integer tagInt = (Integer)tag.image.getTag();
			if (tagInt == null) {
				return false;
			}

			BabyInformation baby = BabyData.getInstance().getBabyById(tagInt.intValue());
			if (baby == null) {
				return true;
			}

			getReference().onLongClickBaby(baby);
			return true;
		}

		/**
		 * Returns the hook's result only for DOWN or UP with a known baby. Every other action, or
		 * missing data, returns false so normal click handling still runs.
		 */
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				{
					BabyItemViewHolder tag = (BabyItemViewHolder)v.getTag();
					if (tag != null) {
						Integer tagInt = (Integer)tag.image.getTag();
						if (tagInt != null) {
							BabyInformation baby = BabyData.getInstance().getBabyById(tagInt.intValue());
							if (baby != null) {
								return getReference().onDownBabyImage(baby);
							}
						}
					}
				}
			break;
			case MotionEvent.ACTION_UP:
				{
					BabyItemViewHolder tag = (BabyItemViewHolder)v.getTag();
					if (tag != null) {
						Integer tagInt = (Integer)tag.image.getTag();
						if (tagInt != null) {
							BabyInformation baby = BabyData.getInstance().getBabyById(tagInt.intValue());
							if (baby != null) {
								return getReference().onUpBabyImage(baby);
							}
						}
					}
				}
			break;
			}

			return false;
		}
	};

	/**
	 * Attached to the tile image view itself, whose tag is the Integer baby id directly rather
	 * than a holder.
	 */
	private static class TouchBabyImageListener extends WeakReferenceObject<BabyCollectionFragment> implements View.OnTouchListener {
		public TouchBabyImageListener(BabyCollectionFragment refObj) { super(refObj); }

		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				{
					Integer tag = (Integer)v.getTag();
					if (tag != null) {
						BabyInformation baby = BabyData.getInstance().getBabyById(tag.intValue());

						if (baby != null) {
							return getReference().onDownBabyImage(baby);
						}
					}
				}
			break;
			case MotionEvent.ACTION_UP:
				{
					Integer tag = (Integer)v.getTag();
					if (tag != null) {
						BabyInformation baby = BabyData.getInstance().getBabyById(tag.intValue());

						if (baby != null) {
							return getReference().onUpBabyImage(baby);
						}
					}
				}
			break;
			}
			return false;
		}
	};

	/**
	 * Backs the nested grid inside one tile row and holds the babies of that group. getItem and
	 * getItemId return placeholders because rows are found by the id tags instead.
	 */
	public static class BabyListAdapter extends WeakReferenceBaseAdapter<BabyCollectionFragment> {
		final ArrayList<BabyInformation> mBabyList;

		public BabyListAdapter(ArrayList<BabyInformation> mBabyList, BabyCollectionFragment refObj) {
			super(refObj);
			this.mBabyList = mBabyList;
			// Zero marks the selector margin as not yet computed for this adapter.
			selector_margin_right_top = 0;
		}

		public int getCount() {
			return mBabyList.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * A linear scan used by onPushMessageChanged to decide whether this grid needs a refresh.
		 */
		public boolean containsBabyId(int id) {
			if (mBabyList != null) {
				for (BabyInformation baby : mBabyList) {
					if (baby._babyid == id) {
						return true;
					}
				}
			}
			return false;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			BabyItemViewHolder viewHolder;

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getReference().getActivity().getSystemService(
											  Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.babylist_tile_item, null);

				// Separate listener instances are used for click and long click, each holding the
				// same fragment.
				convertView.setOnClickListener(new ClickBabyListener(getReference()));
				convertView.setOnLongClickListener(new ClickBabyListener(getReference()));

				viewHolder = new BabyItemViewHolder();
				viewHolder.image = (WebImageView) convertView.findViewById(R.id.image);
				viewHolder.badgeView = (ImageView) convertView.findViewById(R.id.badgeView);
				viewHolder.selector = (ImageView) convertView.findViewById(R.id.selector);
				viewHolder.title = (TextView) convertView.findViewById(R.id.title);
				// The touch listener sits on the image, so onDownBabyImage and onUpBabyImage fire
				// only for presses on the photo.
				viewHolder.image.setOnTouchListener(new TouchBabyImageListener(getReference()));

				//设置选择器
				if (selector_margin_right_top == 0) {
					float wh = getReference().getResources().getDimension(R.dimen.babylist_item_head_wh);
					float sel_w = 50 * wh / 60;
					float sel_getdrawablewh = viewHolder.selector.getDrawable().getIntrinsicWidth();
					selector_margin_right_top = (wh - sel_w) / 2.0f
							+ sel_w / 2.0f * (Math.sqrt(2) - 1) / Math.sqrt(2) - sel_getdrawablewh / 2.0f;
				}
				FrameLayout.LayoutParams slayout = (FrameLayout.LayoutParams)viewHolder.selector.getLayoutParams();
				// The margin is truncated to int and applied to top and right, so the example
				// above gives 2px.
				slayout.setMargins(0, (int)selector_margin_right_top, (int)selector_margin_right_top, 0);
				viewHolder.selector.setLayoutParams(slayout);

				viewHolder.selector.setVisibility(getReference().isSelectionEnabled() ? View.VISIBLE : View.GONE);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (BabyItemViewHolder) convertView.getTag();
			}

			// Runs for both new and reused views, so every bind goes through
			// setBabyItemViewHolder.
			setViewHolder(viewHolder, mBabyList.get(position));

			return convertView;
		}

		public void setViewHolder(BabyItemViewHolder holder, BabyInformation info) {
			getReference().setBabyItemViewHolder(holder, info);
		}

		/**
		 * Kept per adapter instance, so each new grid adapter recomputes it once.
		 */
		double selector_margin_right_top;
	};

	/**
	 * Forwards taps on empty grid space, outside any item, to the fragment's onClickGridView hook.
	 */
	public static class InvalidPositionListener extends WeakReferenceObject<BabyCollectionFragment> implements WrapContentGridView.OnClickInvalidPositionListener {
		public InvalidPositionListener(BabyCollectionFragment refObj) { super(refObj); }
		public void onClick() {
			getReference().onClickGridView();
		}
	}

	/**
	 * Outer adapter. Each position maps to a GroupIndex, where index −1 means a group header and
	 * any other index means a child row whose layout depends on the view mode.
	 */
	public static abstract class BabyCollectionAdapter extends WeakReferenceBaseAdapter<BabyCollectionFragment> {
		public BabyCollectionAdapter(BabyCollectionFragment refObj) { super(refObj); }

		public static final class ViewHolderGridView {
			public WrapContentGridView gridView;
		}

		/**
		 * When a tile row goes to the scrap heap, its nested grid adapter is detached. This takes
		 * effect once the listener is installed on the ListView.
		 */
		public static class CollectionRecyclerListener implements AbsListView.RecyclerListener {
			public CollectionRecyclerListener() { }

			public void onMovedToScrapHeap(View view) {
				Object tag = view.getTag();
				if (tag == null) {
					return;
				}

				if (tag instanceof ViewHolderGridView) {
					((ViewHolderGridView) tag).gridView.setAdapter(null);
				}
			}
		}

		public static final class GroupHeaderHolder {
			public View groupTitleView;
			public TextView title;
			public ImageView badgeView;
			public ImageView imgToggleFlag;
			public CheckBox classSelector;
			public ImageButton btnAdd;
			public ImageButton btnModeList;
			public ImageButton btnModeTile;
			public ImageButton btnSee;
		}

		/**
		 * View type ids must lie in 0..ITEM_TYPE_COUNT−1 so that ListView recycles each layout
		 * separately.
		 */
		public final int ITEM_TYPE_GROUP = 0;
		public final int ITEM_TYPE_CHILD_LIST = 1;
		public final int ITEM_TYPE_CHILD_TILE = 2;
		public final int ITEM_TYPE_COUNT = 3;

		@Override
		public int getViewTypeCount() {
			return ITEM_TYPE_COUNT;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		public abstract GroupIndex getGroupIndexByPosition(int position);

		@Override
		public int getItemViewType(int position) {
			// A null GroupIndex counts as a header type here, while getView returns convertView
			// unchanged for it.
			GroupIndex idx = getGroupIndexByPosition(position);
			if (idx == null || idx.index == -1) {
				return ITEM_TYPE_GROUP;
			}

			BabyCollectionFragment fragment = getReference();

			switch (fragment.getViewMode()) {
			case VIEW_MODE_LIST:
				return ITEM_TYPE_CHILD_LIST;
			case VIEW_MODE_TILE:
				return ITEM_TYPE_CHILD_TILE;
			}

			return ITEM_TYPE_GROUP;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is assumed to match the type that getItemViewType reported for this
			// position, which lets the helpers cast its tag safely.
			GroupIndex idx = getGroupIndexByPosition(position);
			if (idx == null) {
				return convertView;
			}

			if (idx.index == -1) {
				return getGroupTitleItem(convertView, idx);
			}

			BabyCollectionFragment fragment = getReference();

			switch (fragment.getViewMode()) {
			case VIEW_MODE_LIST:
				return getListViewItem(convertView, idx);
			case VIEW_MODE_TILE:
				return getTileViewItem(convertView, idx);
			}

			return convertView;
		}

		/**
		 * Header listeners are created once per inflated view and read their data from tags at
		 * click time, so they stay correct when the view is reused for another group.
		 */
		private View getGroupTitleItem(View convertView, GroupIndex idx) {
			GroupHeaderHolder viewHolder;

			if (convertView == null) {
				BabyCollectionFragment fragment = getReference();

				convertView = fragment.getActionBarBaseActivity().getLayoutInflater().inflate(R.layout.babycollectionlist_item_header, null);
				viewHolder = new GroupHeaderHolder();
				viewHolder.groupTitleView = convertView.findViewById(R.id.group_title);
				viewHolder.title = (TextView)convertView.findViewById(R.id.title);
				viewHolder.imgToggleFlag = (ImageView)convertView.findViewById(R.id.toggle_flag);
				viewHolder.btnAdd = (ImageButton)convertView.findViewById(R.id.add);
				viewHolder.btnModeList = (ImageButton)convertView.findViewById(R.id.view_mode_list);
				viewHolder.btnModeTile = (ImageButton)convertView.findViewById(R.id.view_mode_tile);
				viewHolder.btnSee = (ImageButton)convertView.findViewById(R.id.see);
				viewHolder.classSelector = (CheckBox)convertView.findViewById(R.id.classSelector);
				viewHolder.badgeView = (ImageView)convertView.findViewById(R.id.badgeView);

				viewHolder.groupTitleView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The tag is idx.header, set in setGroupHeaderItem. toggleGroup reports
						// whether the group is now expanded, which picks the arrow icon before the
						// list refreshes.
						Integer tag = (Integer)v.getTag();
						if (tag == null) {
							return;
						}

						boolean expand = toggleGroup(tag.intValue());

						ImageView imgToggleFlag = (ImageView)v.findViewById(R.id.toggle_flag);
						imgToggleFlag.setImageResource(expand ? R.drawable.exdown : R.drawable.exright);

						getReference().mAdapter.notifyDataSetChanged();
					}
				});

				viewHolder.btnModeList.setOnClickListener(new View.OnClickListener() {
					public void onClick (View view) {
						getReference().setViewMode(ViewMode.VIEW_MODE_LIST);
					}
				});

				viewHolder.btnModeTile.setOnClickListener(new View.OnClickListener() {
					public void onClick (View view) {
						getReference().setViewMode(ViewMode.VIEW_MODE_TILE);
					}
				});

				viewHolder.btnSee.setOnClickListener(new View.OnClickListener() {
					public void onClick (View view) {
						// The button's own tag is passed through unchanged, so whatever the
						// subclass stores there during binding reaches onClickSee.
						onClickSee(view.getTag());
					}
				});

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (GroupHeaderHolder)convertView.getTag();
			}

			setGroupHeaderItem(viewHolder, idx);
			return convertView;
		}

		/**
		 * One grid per group. Its contents are bound by the subclass in setGroupGridViewItem.
		 */
		private View getTileViewItem(View convertView, GroupIndex idx) {
			ViewHolderGridView viewHolder;

			if (convertView == null) {
				convertView = getReference().getActionBarBaseActivity().getLayoutInflater().inflate(R.layout.babycollectionlist_item_gridview, null);
				viewHolder = new ViewHolderGridView();
				viewHolder.gridView = (WrapContentGridView)convertView.findViewById(R.id.gridView);
				viewHolder.gridView.setOnClickInvalidPositionListener(new BabyCollectionFragment.InvalidPositionListener(getReference()));
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolderGridView)convertView.getTag();
			}

			setGroupGridViewItem(viewHolder, idx);
			return convertView;
		}

		/**
		 * One baby per row. Unlike tile items, the touch hooks here cover the whole row through
		 * ClickBabyListener.
		 */
		private View getListViewItem(View convertView, GroupIndex idx) {
			BabyItemViewHolder viewHolder;
			if (convertView == null) {
				convertView = getReference().getActionBarBaseActivity().getLayoutInflater().inflate(R.layout.babylist_item, null);

				convertView.setOnClickListener(new ClickBabyListener(getReference()));
				convertView.setOnLongClickListener(new ClickBabyListener(getReference()));
				convertView.setOnTouchListener(new ClickBabyListener(getReference()));

				viewHolder = new BabyItemViewHolder();
				viewHolder.image = (WebImageView) convertView.findViewById(R.id.image);
				viewHolder.badgeView = (ImageView) convertView.findViewById(R.id.badgeView);
				viewHolder.selector = (ImageView) convertView.findViewById(R.id.selector);
				viewHolder.title = (TextView) convertView.findViewById(R.id.title);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (BabyItemViewHolder) convertView.getTag();
			}

			setGroupListViewItem(viewHolder, idx);
			return convertView;
		}

		/**
		 * The badge is hidden on every bind, and subclasses can show it through
		 * onGroupHeaderPushMessageUpdated. The button for the current mode is drawn as selected
		 * and made unclickable, so only the other mode can be chosen.
		 */
		public void setGroupHeaderItem(GroupHeaderHolder viewHolder, GroupIndex idx) {
			viewHolder.groupTitleView.setTag(idx.header);
			viewHolder.badgeView.setTag(idx);
			viewHolder.badgeView.setVisibility(View.GONE);

			BabyCollectionFragment fragment = getReference();
			switch (fragment.getViewMode()) {
			case VIEW_MODE_LIST:
				viewHolder.btnModeList.setImageResource(R.drawable.list_selected);
				viewHolder.btnModeList.setClickable(false);
				viewHolder.btnModeTile.setImageResource(R.drawable.tile);
				viewHolder.btnModeTile.setClickable(true);
			break;
			case VIEW_MODE_TILE:
				viewHolder.btnModeList.setImageResource(R.drawable.list);
				viewHolder.btnModeList.setClickable(true);
				viewHolder.btnModeTile.setImageResource(R.drawable.tile_selected);
				viewHolder.btnModeTile.setClickable(false);
			break;
			}
		}

		/**
		 * toggleGroup returns true when the group ends up expanded. The two binding methods fill
		 * the tile and list rows for a child GroupIndex.
		 */
		public abstract boolean toggleGroup(int header);
		public abstract void setGroupGridViewItem(ViewHolderGridView viewHolder, GroupIndex idx);
		public abstract void setGroupListViewItem(BabyItemViewHolder viewHolder, GroupIndex idx);
		public abstract void onClickSee(Object tag);
	}
}
