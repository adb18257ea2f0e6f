/*
 * Runs a ListView off a caller-owned list of ZListItem objects through one private BaseAdapter.
 * Each item builds its row in getView(LayoutInflater) and fills it in refillView. It also answers
 * its own enabled state, clicks and long clicks. The adapter maps each item's chosen view-type
 * number to a dense slot index, and ListView needs that before it can recycle rows. After changing
 * the item list, the caller must call notifyDataSetChanged so the adapter rereads it. The nested
 * item classes each inflate a library layout and keep its child views in a ViewHolder set as the
 * row's tag.
 */
package com.velvivex.itofoolibrary.common;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.velvivex.itofoolibrary.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows a list of items in a ListView. Each item makes and refills its own row and hears its own
 * clicks. The item view types are mapped to the adapter's slots as they are first seen; up to
 * viewTypeCount plus the built-in rows are recycled.
 */
public class ZListView
{
	/**
	 * Slots added on top of the caller's count. With viewTypeCount 20 the adapter reports 28
	 * slots, and with 0 it reports 9.
	 */
	private static final int BUILTIN_VIEW_TYPES = 8;

	private final ListView mListView;
	/**
	 * Held by reference, not copied. Changes the caller makes show up after notifyDataSetChanged.
	 */
	private final ArrayList<? extends ZListItem> mItems;
	private final int mViewTypeSlots;
	/**
	 * Maps an item's own view-type number, which may be negative such as -1 to -5, to the slot
	 * index ListView gets. A slot is assigned once and kept for the life of this object.
	 */
	private final HashMap<Integer, Integer> mTypeSlots = new HashMap<>();
	private final ZListAdapter mAdapter = new ZListAdapter();

	public ZListView(ListView listView, ArrayList<? extends ZListItem> items, int viewTypeCount)
	{
		mListView = listView;
		mItems = items;
		// ListView reads getViewTypeCount when the adapter is set, so this count is fixed before
		// setAdapter below.
		mViewTypeSlots = Math.max(1, viewTypeCount) + BUILTIN_VIEW_TYPES;
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// ListView positions include header rows. Subtracting the header count turns them
				// into indexes into mItems, and itemAt gives null for a header or footer.
				ZListItem item = itemAt(position - mListView.getHeaderViewsCount());
				if (item != null)
				{
					item.onClick();
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				ZListItem item = itemAt(position - mListView.getHeaderViewsCount());
				// Returning false leaves the long click unconsumed when there is no item or the
				// item does not handle it.
				return item != null && item.onLongClick();
			}
		});
	}

	public ListView getListView()
	{
		return mListView;
	}

	public void notifyDataSetChanged()
	{
		mAdapter.notifyDataSetChanged();
	}

	ZListItem itemAt(int position)
	{
		// Range-checked, so positions outside the items, such as header or footer rows, give null
		// rather than throwing.
		return position >= 0 && position < mItems.size() ? mItems.get(position) : null;
	}

	private class ZListAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return mItems.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public int getViewTypeCount()
		{
			return mViewTypeSlots;
		}

		@Override
		public int getItemViewType(int position)
		{
			// Slots are handed out in the order types are first seen. If the first item asks for
			// -1 and the next for -2, they get slots 0 and 1, and later -1 items reuse slot 0.
			int type = mItems.get(position).getItemViewType();
			Integer slot = mTypeSlots.get(type);
			if (slot == null)
			{
				// Once every slot is taken, a new type gets IGNORE_ITEM_VIEW_TYPE, so ListView
				// never recycles those rows. It also does not record the type, so the same check
				// runs again next time.
				if (mTypeSlots.size() >= mViewTypeSlots)
				{
					return IGNORE_ITEM_VIEW_TYPE;
				}
				slot = mTypeSlots.size();
				mTypeSlots.put(type, slot);
			}
			return slot;
		}

		@Override
		public boolean areAllItemsEnabled()
		{
			// False makes ListView ask isEnabled for each position, so separator and switch rows
			// can refuse list clicks.
			return false;
		}

		@Override
		public boolean isEnabled(int position)
		{
			return mItems.get(position).isEnabled();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ZListItem item = mItems.get(position);
			View view = convertView;
			// ListView only passes a convertView from the same view-type slot. That is why a
			// recycled row already has the ViewHolder the item's refillView casts to.
			if (view == null)
			{
				view = item.getView(LayoutInflater.from(parent.getContext()));
			}
			// The row and the item point at each other: mItemView records the row, and the tag
			// records the item. A recycled row's tag then names the new item, which lets
			// getItemView tell that the old item lost its row.
			item.mItemView = view;
			view.setTag(R.id.zlist_item, item);
			// refillView runs for new and recycled rows alike, so it must set every part of the
			// row that can differ between items.
			item.refillView(view);
			return view;
		}
	}

	/** A row of the list. */
	public static abstract class ZListItem
	{
		/**
		 * Written only by the adapter's getView.
		 */
		View mItemView;

		/** Rows of one type share their views: items of the same type must build the same row. */
		public int getItemViewType()
		{
			return 0;
		}

		/** Builds the row; refillView then fills it. */
		public abstract View getView(LayoutInflater inflater);

		public void refillView(View convertView)
		{
		}

		public boolean isEnabled()
		{
			return true;
		}

		public void onClick()
		{
		}

		/** Returns true when the long click was handled. */
		public boolean onLongClick()
		{
			return false;
		}

		/** The row this item was last shown in, or null; a recycled row may show another item now. */
		public View getItemView()
		{
			// Compares by identity with the tag that getView wrote last. If the row now shows
			// another item, this item gets null.
			if (mItemView != null && mItemView.getTag(R.id.zlist_item) != this)
			{
				return null;
			}
			return mItemView;
		}

		/** Makes the text read-only: it can be selected and read but not edited. */
		public void applyEditTextReadOnly(EditText editText, int babyId)
		{
			// A null key listener stops typing. Making the text selectable keeps copy possible,
			// and hiding the cursor leaves nothing that looks editable.
			editText.setKeyListener(null);
			editText.setCursorVisible(false);
			editText.setTextIsSelectable(true);
		}

		/** Lets a text field in a list scroll its own text before the list scrolls. */
		@SuppressLint("ClickableViewAccessibility")
		public void applyTextViewInListViewStyle(final EditText editText, final ListView listView)
		{
			editText.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					// Checks both directions, so the list only yields the gesture when the field
					// has more text to scroll.
					boolean canScroll = editText.canScrollVertically(1) || editText.canScrollVertically(-1);
					if (canScroll)
					{
						// Blocks the list from taking the gesture until the finger lifts or the
						// gesture is cancelled. On UP or CANCEL it passes false, which gives
						// scrolling back to the list.
						listView.requestDisallowInterceptTouchEvent(event.getActionMasked() != MotionEvent.ACTION_UP
								&& event.getActionMasked() != MotionEvent.ACTION_CANCEL);
					}
					// Returning false lets the EditText go on handling the touch itself.
					return false;
				}
			});
		}
	}

	/** A title with a detail on the right and an arrow. */
	public static abstract class ZListSingleLineItem extends ZListItem
	{
		public int mTitleId;
		public String mDetail;

		public static class ViewHolder
		{
			public TextView title;
			public TextView detail;
			public TextView arrow;
			public ImageView badge;
		}

		public ZListSingleLineItem()
		{
		}

		public ZListSingleLineItem(int titleId)
		{
			mTitleId = titleId;
		}

		@Override
		public int getItemViewType()
		{
			// Each built-in row class returns its own negative type, -1 to -5, so rows of
			// different layouts never share recycled views.
			return -1;
		}

		@Override
		public View getView(LayoutInflater inflater)
		{
			View view = inflater.inflate(R.layout.zlist_single_line, null);
			ViewHolder holder = new ViewHolder();
			holder.title = view.findViewById(R.id.zlist_title);
			holder.detail = view.findViewById(R.id.zlist_detail);
			holder.arrow = view.findViewById(R.id.zlist_arrow);
			holder.badge = view.findViewById(R.id.zlist_badge);
			view.setTag(holder);
			return view;
		}

		CharSequence titleText(View view)
		{
			// A title id of 0 gives null, which empties the title TextView.
			return mTitleId != 0 ? view.getContext().getText(mTitleId) : null;
		}

		@Override
		public void refillView(View convertView)
		{
			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.title.setText(titleText(convertView));
			holder.detail.setText(mDetail);
			// Always hidden here; ZListSingleLineBadgeItem shows it again after calling this.
			holder.badge.setVisibility(View.GONE);
		}
	}

	/** A single line row with a dot that tells of something new. */
	public static abstract class ZListSingleLineBadgeItem extends ZListSingleLineItem
	{
		/**
		 * Read only in refillView. After setBadge, the row changes only when the list is
		 * refreshed.
		 */
		boolean mBadge;

		public ZListSingleLineBadgeItem()
		{
		}

		public ZListSingleLineBadgeItem(int titleId)
		{
			super(titleId);
		}

		public void setBadge(boolean badge)
		{
			mBadge = badge;
		}

		@Override
		public void refillView(View convertView)
		{
			super.refillView(convertView);
			((ViewHolder) convertView.getTag()).badge.setVisibility(mBadge ? View.VISIBLE : View.GONE);
		}
	}

	/** A badge row whose title can be a text instead of a string resource. */
	public static abstract class ZListSingleLineBadgeDetailItem extends ZListSingleLineBadgeItem
	{
		String mTitle;

		public void setTitle(String title)
		{
			mTitle = title;
		}

		public void setDetail(String detail)
		{
			mDetail = detail;
		}

		@Override
		CharSequence titleText(View view)
		{
			// A set text title wins over the resource id from the constructor.
			return mTitle != null ? mTitle : super.titleText(view);
		}
	}

	/** A title with an on/off switch; the switch is held while a change is in progress. */
	public static abstract class ZListSwitchItem extends ZListItem
	{
		protected final int mTitleId;
		/**
		 * The switch state shown on refill. The user's last change to the switch writes it.
		 */
		boolean mValue;
		boolean mProgressing;

		public static class ViewHolder
		{
			public TextView title;
			public Switch switchBtn;
			public ProgressBar progress;
		}

		public ZListSwitchItem(int titleId)
		{
			mTitleId = titleId;
		}

		/** Called when the user turns the switch. */
		public abstract void onSwitchChange(boolean value);

		public void setSwitchInitValue(boolean value)
		{
			mValue = value;
		}

		public void setProgressing(boolean progressing)
		{
			mProgressing = progressing;
		}

		@Override
		public int getItemViewType()
		{
			return -2;
		}

		@Override
		public boolean isEnabled()
		{
			// The list treats the row as not clickable; the Switch inside takes its own touches.
			return false;
		}

		@Override
		public View getView(LayoutInflater inflater)
		{
			View view = inflater.inflate(R.layout.zlist_switch, null);
			ViewHolder holder = new ViewHolder();
			holder.title = view.findViewById(R.id.zlist_title);
			holder.switchBtn = view.findViewById(R.id.zlist_switch);
			holder.progress = view.findViewById(R.id.zlist_progress);
			view.setTag(holder);
			return view;
		}

		@Override
		public void refillView(View convertView)
		{
			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.title.setText(mTitleId);
			// setChecked fires the current listener. Clearing the listener first stops a recycled
			// row from reporting its previous item's value to onSwitchChange.
			holder.switchBtn.setOnCheckedChangeListener(null);
			holder.switchBtn.setChecked(mValue);
			// While progressing, the switch is greyed out and the spinner shows. The caller ends
			// this with setProgressing(false) and a refresh.
			holder.switchBtn.setEnabled(!mProgressing);
			holder.progress.setVisibility(mProgressing ? View.VISIBLE : View.GONE);
			holder.switchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// Stored before the callback, so a refill during or after onSwitchChange shows
					// the user's choice.
					mValue = isChecked;
					onSwitchChange(isChecked);
				}
			});
		}
	}

	/** A centred text that acts as a button. */
	public static abstract class ZListButtonItem extends ZListItem
	{
		protected final int mTitleId;

		public ZListButtonItem(int titleId)
		{
			mTitleId = titleId;
		}

		@Override
		public int getItemViewType()
		{
			return -3;
		}

		@Override
		public View getView(LayoutInflater inflater)
		{
			return inflater.inflate(R.layout.zlist_button, null);
		}

		@Override
		public void refillView(View convertView)
		{
			((TextView) convertView).setText(mTitleId);
		}
	}

	/** A section title with an icon on the right; not clickable itself. */
	public static class ZListSeparatorIconItem extends ZListItem
	{
		protected final int mTitleId;

		public static class ViewHolder
		{
			public TextView title;
			public ImageView icon;
		}

		public ZListSeparatorIconItem(int titleId)
		{
			mTitleId = titleId;
		}

		@Override
		public int getItemViewType()
		{
			return -4;
		}

		@Override
		public boolean isEnabled()
		{
			return false;
		}

		@Override
		public View getView(LayoutInflater inflater)
		{
			View view = inflater.inflate(R.layout.zlist_separator_icon, null);
			ViewHolder holder = new ViewHolder();
			holder.title = view.findViewById(R.id.zlist_title);
			holder.icon = view.findViewById(R.id.zlist_icon);
			view.setTag(holder);
			return view;
		}

		@Override
		public void refillView(View convertView)
		{
			((ViewHolder) convertView.getTag()).title.setText(mTitleId);
		}
	}

	/** A photo with a title and a detail line. */
	public static class ZListWebImageDetailItem extends ZListItem
	{
		protected String mTitle;
		protected String mDetail;
		protected String mPhotoUrl;
		protected int mDefaultPhotoId;

		public static class ViewHolder
		{
			public WebImageView photo;
			public TextView title;
			public TextView detail;
			public TextView arrow;
			public ImageView iv_topmost;
		}

		public ZListWebImageDetailItem()
		{
		}

		public ZListWebImageDetailItem(String title, String detail, String photoUrl, int defaultPhotoId)
		{
			mTitle = title;
			mDetail = detail;
			mPhotoUrl = photoUrl;
			mDefaultPhotoId = defaultPhotoId;
		}

		@Override
		public int getItemViewType()
		{
			return -5;
		}

		@Override
		public View getView(LayoutInflater inflater)
		{
			View view = inflater.inflate(R.layout.zlist_web_image_detail, null);
			ViewHolder holder = new ViewHolder();
			holder.photo = view.findViewById(R.id.zlist_photo);
			holder.title = view.findViewById(R.id.zlist_title);
			holder.detail = view.findViewById(R.id.zlist_detail);
			holder.arrow = view.findViewById(R.id.zlist_arrow);
			holder.iv_topmost = view.findViewById(R.id.zlist_topmost);
			view.setTag(holder);
			return view;
		}

		@Override
		public void refillView(View convertView)
		{
			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.title.setText(mTitle);
			holder.detail.setText(mDetail);
			// An empty or null detail removes its line from the layout rather than leaving a blank
			// gap.
			holder.detail.setVisibility(TextUtils.isEmpty(mDetail) ? View.GONE : View.VISIBLE);
			// A URL takes priority; without one, the default resource is shown, if one was given.
			if (!TextUtils.isEmpty(mPhotoUrl))
			{
				holder.photo.setImageURL(mPhotoUrl, mDefaultPhotoId, mDefaultPhotoId);
			}
			else if (mDefaultPhotoId != 0)
			{
				holder.photo.setImageResource(mDefaultPhotoId);
			}
		}
	}
}
