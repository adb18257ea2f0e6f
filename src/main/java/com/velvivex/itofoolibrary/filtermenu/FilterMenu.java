/*
 * Ties a FilterMenuLayout to its item views and an optional listener. Builder makes the views,
 * puts the centre icon first and the items after it in the layout, and wires each click to onClick
 * with the id given for it. onClick decides between opening the menu and closing it with an item
 * report. expand and collapse change the layout's visibility first and then tell the listener.
 */
package com.velvivex.itofoolibrary.filtermenu;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.velvivex.itofoolibrary.common.WebImageView;

import java.util.ArrayList;

/**
 * A round menu: a centre icon with items around it. Tapping the centre opens and closes it;
 * tapping an item closes it and reports the item's id (the centre's id for the centre).
 */
public class FilterMenu
{
	/**
	 * itemIndex carries the id passed to addIcon or addItem, not a position in the list.
	 */
	public interface OnMenuChangeListener
	{
		void onMenuItemClick(View view, int itemIndex);

		void onMenuCollapse();

		void onMenuExpand();
	}

	private final FilterMenuLayout mLayout;
	/**
	 * The builder's own list, shared rather than copied.
	 */
	private final ArrayList<View> mItems;
	private OnMenuChangeListener mListener;

	FilterMenu(FilterMenuLayout layout, ArrayList<View> items, OnMenuChangeListener listener)
	{
		mLayout = layout;
		mItems = items;
		mListener = listener;
	}

	public FilterMenuLayout getMenuLayout()
	{
		return mLayout;
	}

	/** The item views around the centre. */
	public ArrayList<View> getItems()
	{
		return mItems;
	}

	public void expand(boolean animate)
	{
		// The layout and items are shown before the listener hears of it.
		mLayout.setExpanded(true);
		if (mListener != null)
		{
			mListener.onMenuExpand();
		}
	}

	public void collapse(boolean animate)
	{
		mLayout.setExpanded(false);
		if (mListener != null)
		{
			mListener.onMenuCollapse();
		}
	}

	/** Drops the views and the listener. */
	public void clear()
	{
		// The layout is left empty, centre included, until a new build.
		mLayout.removeAllViews();
		mItems.clear();
		mListener = null;
	}

	void onClick(View view, int id, boolean centre)
	{
		// A centre tap on a closed menu only opens it. Any other tap closes the menu and reports
		// the id, so a centre tap on an open menu reports the centre's id.
		if (centre && !mLayout.isExpanded())
		{
			expand(true);
			return;
		}
		collapse(true);
		if (mListener != null)
		{
			mListener.onMenuItemClick(view, id);
		}
	}

	/**
	 * attach must come before build, which uses the layout directly; the adding calls may come in
	 * any order.
	 */
	public static class Builder
	{
		private final Context mContext;
		private final ArrayList<View> mItems = new ArrayList<>();
		private final ArrayList<Integer> mIds = new ArrayList<>();
		private View mIcon;
		private int mIconId;
		private FilterMenuLayout mLayout;
		private OnMenuChangeListener mListener;

		public Builder(FragmentActivity activity)
		{
			mContext = activity;
		}

		/** The centre: the picture at logoUrl, defaultLogo until it loads. */
		public Builder addIcon(int id, String logoUrl, int defaultLogo)
		{
			// A 56 dp round, centre-cropped picture; a second call replaces the first icon and id.
			WebImageView icon = new WebImageView(mContext);
			int size = dp(56);
			icon.setLayoutParams(new FilterMenuLayout.LayoutParams(size, size));
			icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
			icon.setRound(true);
			icon.setImageURL(logoUrl, defaultLogo, defaultLogo);
			mIcon = icon;
			mIconId = id;
			return this;
		}

		/** An item: an icon on the background drawable bgId over its title. */
		public Builder addItem(int id, int iconId, int titleId, int bgId)
		{
			// The item's id is kept in mIds at the same position as its view in mItems.
			LinearLayout item = new LinearLayout(mContext);
			item.setOrientation(LinearLayout.VERTICAL);
			item.setGravity(Gravity.CENTER_HORIZONTAL);
			ImageView icon = new ImageView(mContext);
			icon.setBackgroundResource(bgId);
			icon.setImageResource(iconId);
			icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			item.addView(icon, new LinearLayout.LayoutParams(dp(44), dp(44)));
			TextView title = new TextView(mContext);
			title.setText(titleId);
			title.setTextSize(11);
			title.setGravity(Gravity.CENTER);
			item.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			mItems.add(item);
			mIds.add(id);
			return this;
		}

		public Builder attach(FilterMenuLayout layout)
		{
			mLayout = layout;
			return this;
		}

		public Builder withListener(OnMenuChangeListener listener)
		{
			mListener = listener;
			return this;
		}

		public FilterMenu build()
		{
			// Clearing first lets a layout be reused by a new build without old children.
			mLayout.removeAllViews();
			final FilterMenu menu = new FilterMenu(mLayout, mItems, mListener);
			// Without addIcon, a blank 56 dp view still takes child slot 0, which FilterMenuLayout
			// treats as the centre.
			if (mIcon == null)
			{
				mIcon = new View(mContext);
				mIcon.setLayoutParams(new FilterMenuLayout.LayoutParams(dp(56), dp(56)));
			}
			mLayout.addView(mIcon);
			mIcon.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					menu.onClick(v, mIconId, true);
				}
			});
			for (int i = 0; i < mItems.size(); i++)
			{
				// Copied into a final local so each listener reports its own item's id.
				final int id = mIds.get(i);
				View item = mItems.get(i);
				mLayout.addView(item);
				item.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						menu.onClick(v, id, false);
					}
				});
			}
			// Every new menu starts closed.
			mLayout.setExpanded(false);
			return menu;
		}

		private int dp(int dp)
		{
			// Truncates: 56 dp at density 1.5 is 84 px, and 44 dp at 2.75 is 121 px.
			return (int) (dp * mContext.getResources().getDisplayMetrics().density);
		}
	}
}
