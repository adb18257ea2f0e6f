/*
 * attachContext gives an activity a context in the process default locale. checkContextLocale
 * corrects the existing resources in place when their first locale differs from that default.
 */
package com.velvivex.itofoolibrary.setting;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/** Keeps the contexts of the activities in the process locale. */
public class LanguageConfig
{
	public static Context attachContext(Context base)
	{
		// A copy is changed so the base context's own configuration stays as it is; when the
		// locale already matches, base is returned unchanged.
		Configuration config = new Configuration(base.getResources().getConfiguration());
		Locale locale = Locale.getDefault();
		if (locale.equals(config.getLocales().get(0)))
		{
			return base;
		}
		config.setLocale(locale);
		return base.createConfigurationContext(config);
	}

	/** Brings the resources of the context back to the process locale after a configuration change. */
	@SuppressWarnings("deprecation")
	public static void checkContextLocale(Context context)
	{
		Resources res = context.getResources();
		Configuration config = res.getConfiguration();
		Locale locale = Locale.getDefault();
		if (!locale.equals(config.getLocales().get(0)))
		{
			Configuration updated = new Configuration(config);
			updated.setLocale(locale);
			res.updateConfiguration(updated, res.getDisplayMetrics());
		}
	}
}
