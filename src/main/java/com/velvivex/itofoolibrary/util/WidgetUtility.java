/*
 * Converts dp to pixels using the display density of the given context.
 */
package com.velvivex.itofoolibrary.util;

import android.content.Context;

public class WidgetUtility
{
	/** Density-independent pixels to pixels, rounded: 16 dp at density 3 is 48 px. */
	public static int dp2px(Context context, float dp)
	{
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}
