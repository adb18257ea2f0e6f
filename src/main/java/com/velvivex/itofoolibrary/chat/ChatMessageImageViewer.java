/*
 * Keeps the one shown viewer, its overlay and its thumbnail rectangle in static fields. Because of
 * this, showImageViewer first removes any earlier viewer, and hideImageViewer can be called from
 * anywhere, such as a back handler. descendantLocationToLocal can turn a thumbnail's place into
 * the overlay coordinates that showImageViewer expects.
 */
package com.velvivex.itofoolibrary.chat;

import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Shows one chat image over the whole screen: it grows from the place of its thumbnail to fill
 * the overlay, and a tap (or back) shrinks it to that place again and removes it. One image is
 * shown at a time.
 */
public class ChatMessageImageViewer
{
	private static final long DURATION = 250;

	private static FrameLayout sOverlay;
	private static View sViewer;
	private static RectF sSource;

	public static boolean isShowing()
	{
		return sViewer != null;
	}

	/**
	 * Maps the point out (in the descendant's coordinates) into the coordinates of ancestor, e.g.
	 * (0, 0) becomes the descendant's top-left corner seen from the ancestor.
	 */
	public static void descendantLocationToLocal(View descendant, FrameLayout ancestor, float[] out)
	{
		int[] from = new int[2];
		int[] to = new int[2];
		descendant.getLocationInWindow(from);
		ancestor.getLocationInWindow(to);
		// Adds to out instead of overwriting it. A descendant at window (40, 300) under an
		// ancestor at (0, 80) turns (0, 0) into (40, 220).
		out[0] += from[0] - to[0];
		out[1] += from[1] - to[1];
	}

	/**
	 * Adds the image to the overlay at src (overlay coordinates) and grows it to the overlay's
	 * size.
	 */
	public static void showImageViewer(FrameLayout overlay, Drawable drawable, RectF src)
	{
		hideImageViewer(false);

		final FrameLayout background = new FrameLayout(overlay.getContext());
		background.setBackgroundColor(Color.BLACK);
		// Clickable, so taps land on the viewer and not on the views below it.
		background.setClickable(true);
		background.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				hideImageViewer(true);
			}
		});

		ImageView image = new ImageView(overlay.getContext());
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		image.setImageDrawable(drawable);
		background.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		overlay.addView(background, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		sOverlay = overlay;
		sViewer = background;
		sSource = new RectF(src);

		int width = overlay.getWidth();
		int height = overlay.getHeight();
		// With the pivot at the top-left corner, scaling and then translating lays the full-size
		// view exactly over src. An overlay of 1080 by 1920 and a src of 270 by 480 at (100, 200)
		// give scale 0.25 and translation (100, 200). If the overlay is not laid out or src is
		// empty, the image appears at full size at once.
		if (width > 0 && height > 0 && src.width() > 0 && src.height() > 0)
		{
			background.setPivotX(0);
			background.setPivotY(0);
			background.setScaleX(src.width() / width);
			background.setScaleY(src.height() / height);
			background.setTranslationX(src.left);
			background.setTranslationY(src.top);
			background.animate().scaleX(1).scaleY(1).translationX(0).translationY(0).setDuration(DURATION).start();
		}
	}

	/** Removes the image, with animated true shrinking it back to its thumbnail first. */
	public static void hideImageViewer(boolean animated)
	{
		final View viewer = sViewer;
		final FrameLayout overlay = sOverlay;
		RectF src = sSource;
		// The statics are cleared before any animation, so isShowing is false at once and a new
		// showImageViewer never touches a viewer that is still shrinking.
		sViewer = null;
		sOverlay = null;
		sSource = null;
		if (viewer == null)
			return;

		int width = overlay.getWidth();
		int height = overlay.getHeight();
		if (animated && width > 0 && height > 0 && src.width() > 0 && src.height() > 0)
		{
			viewer.animate().scaleX(src.width() / width).scaleY(src.height() / height)
					.translationX(src.left).translationY(src.top).setDuration(DURATION)
					.withEndAction(new Runnable()
					{
						@Override
						public void run()
						{
							removeViewer(viewer);
						}
					}).start();
		}
		else
		{
			removeViewer(viewer);
		}
	}

	private static void removeViewer(View viewer)
	{
		ViewParent parent = viewer.getParent();
		// The parent is checked because the viewer may already be out of the hierarchy.
		if (parent instanceof ViewGroup)
			((ViewGroup) parent).removeView(viewer);
	}
}
