/*
 * Adds and removes dynamic launcher shortcuts through ShortcutManager. Each shortcut is keyed by
 * the resource entry name of its label string, so the same labelId finds it again in
 * removeShortcut.
 */
package com.velvivex.itofoolibrary.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;

import java.util.Collections;

/**
 * Launcher shortcuts of the app, each named by the string resource of its label. The shortcut
 * opens the activity with the extra "shortcutId" set to that string id.
 */
public class ShortcutUtility
{
	static String shortcutId(Context context, int labelId)
	{
		// E.g. R.string.scan gives the id "scan", which stays the same across builds, unlike the
		// numeric resource id.
		return context.getResources().getResourceEntryName(labelId);
	}

	public static void addShortcut(Context context, Class<?> activityClass, int labelId, int iconId)
	{
		ShortcutManager manager = context.getSystemService(ShortcutManager.class);
		if (manager == null)
		{
			return;
		}
		Intent intent = new Intent(context, activityClass);
		intent.setAction(Intent.ACTION_VIEW);
		// With CLEAR_TOP, an activity of this class already in the task is brought forward with
		// the activities above it closed, instead of another copy being stacked.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The extra holds the numeric string resource id, not the shortcut id string.
		intent.putExtra("shortcutId", labelId);
		ShortcutInfo shortcut = new ShortcutInfo.Builder(context, shortcutId(context, labelId))
				.setShortLabel(context.getString(labelId))
				.setIcon(Icon.createWithResource(context, iconId))
				.setIntent(intent)
				.build();
		manager.addDynamicShortcuts(Collections.singletonList(shortcut));
	}

	public static void removeShortcut(Context context, int labelId)
	{
		ShortcutManager manager = context.getSystemService(ShortcutManager.class);
		if (manager == null)
		{
			return;
		}
		manager.removeDynamicShortcuts(Collections.singletonList(shortcutId(context, labelId)));
	}
}
