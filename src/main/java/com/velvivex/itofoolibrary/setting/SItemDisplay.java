/*
 * The detail is recomputed from TextUtility.getTextSizeMode each time the row is drawn. A menu
 * choice stores the new mode and redraws the row if it is on screen.
 */
package com.velvivex.itofoolibrary.setting;

import android.content.DialogInterface;
import android.view.View;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.itofoolibrary.util.TextUtility;

/**
 * The settings row of the text size (normal, large, larger): it shows the chosen size, and a tap
 * offers the sizes. Fields that apply the setting (TextUtility.applyTextSizeSetting) use it from
 * then on.
 */
public class SItemDisplay extends ZListView.ZListSingleLineItem
{
	private static final String TAG_MENU = "menu_text_size";

	private final ZFragment mFragment;

	public SItemDisplay(ZFragment fragment)
	{
		super(R.string.setting_text_size_settings);
		mFragment = fragment;
	}

	private String sizeName(View view)
	{
		String[] names = view.getResources().getStringArray(R.array.text_size_modes_settings);
		// The mode is used as an index into text_size_modes_settings, so it must stay within that
		// array's length.
		return names[TextUtility.getTextSizeMode()];
	}

	@Override
	public void refillView(View convertView)
	{
		mDetail = sizeName(convertView);
		super.refillView(convertView);
	}

	@Override
	public void onClick()
	{
		ZDialogFragment.MenuDialogFragment.newInstance(R.string.setting_text_size_settings, R.array.text_size_modes_settings,
				new ZDialogFragment.OnMenuClickListener()
				{
					@Override
					public void onClickItem(DialogInterface dialog, int position)
					{
						// The menu lists the same array, so the chosen position is stored as the
						// mode directly: picking the second entry stores 1.
						TextUtility.setTextSizeMode(position);
						View row = getItemView();
						if (row != null)
							refillView(row);
					}
				}).show(mFragment.getParentFragmentManager(), TAG_MENU);
	}
}
