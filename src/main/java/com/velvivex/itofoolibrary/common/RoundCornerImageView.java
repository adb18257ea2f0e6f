/*
 * Gives WebImageView a rounded-rectangle clip with an 8 dp corner radius, or the parent's circle
 * when round is set. The path and rectangle are reused on every draw instead of being allocated
 * each time.
 */
package com.velvivex.itofoolibrary.common;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

/** A web image with rounded corners, or a circle when set round. */
public class RoundCornerImageView extends WebImageView
{
	private static final float CORNER_RADIUS_DP = 8;

	private final Path mCornerPath = new Path();
	private final RectF mRect = new RectF();

	public RoundCornerImageView(Context context)
	{
		super(context);
	}

	public RoundCornerImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public RoundCornerImageView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected Path getClipPath(int width, int height)
	{
		if (isRound())
		{
			// A round setting takes precedence over the corners.
			return super.getClipPath(width, height);
		}
		// At density 3, for example, the radius is 24 px.
		float radius = CORNER_RADIUS_DP * getResources().getDisplayMetrics().density;
		mRect.set(0, 0, width, height);
		mCornerPath.reset();
		mCornerPath.addRoundRect(mRect, radius, radius, Path.Direction.CW);
		return mCornerPath;
	}
}
