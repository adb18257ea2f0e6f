/*
 * A vertical compound view that inflates the user_interface_button layout, adds it as a
 * wrap-content child, and keeps its background image, icon and title views. The icon, title and
 * bgImg resource IDs are read from the EventButton2 styleable attributes at construction and
 * applied through setItem, which callers can also use later to change the content.
 */
package com.velvivex.toddlercare.setting;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvivex.toddlercare.R;

public class EventButton2 extends LinearLayout
{
	private ImageView mBgImage;
	private ImageView mIcon;
	private TextView mTextView;
	
	private ShapeDrawable mDrawable;
	
	public EventButton2(Context context)
	{
		super(context);
		init(context, null);
	}

	public EventButton2(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}

	public EventButton2(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	public EventButton2(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context, attrs);
	}
	
	/**
	 * Every constructor ends here; the one-argument constructor passes null attrs, so all three
	 * IDs come out as 0.
	 */
	private void init(Context context, AttributeSet attrs)
	{
		this.setOrientation(LinearLayout.VERTICAL);
		
		LayoutInflater inflator = LayoutInflater.from(getContext());
		View view = inflator.inflate(R.layout.user_interface_button, null);
		
		mBgImage = (ImageView)view.findViewById(R.id.bgImg);
		mIcon = (ImageView)view.findViewById(R.id.icon);
		mTextView = (TextView)view.findViewById(R.id.title);
		
		LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		addView(view, param);
		
		// A missing attribute yields 0.
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.EventButton2);
		
		int icon = array.getResourceId(R.styleable.EventButton2_icon, 0);
		int title = array.getResourceId(R.styleable.EventButton2_title, 0);
		int bgImg = array.getResourceId(R.styleable.EventButton2_bgImg, 0);
		
		setItem(icon, title, bgImg);
		
		// The values have already been copied into ints, so the TypedArray can be recycled here
		// and must not be read afterwards.
		array.recycle();
	}
	
	public void setItem(int iconResId, int textViewResId, int imgResId)
	{
		mIcon.setImageResource(iconResId);
		// A title ID of 0 leaves the text from the layout in place, whereas the icon and
		// background IDs are applied even when they are 0.
		if (textViewResId != 0)
			mTextView.setText(textViewResId);
		mBgImage.setBackgroundResource(imgResId);
	}
	
}
