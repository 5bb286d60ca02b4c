/*
 * Points a context's resources at another locale: the configuration those resources hold is edited
 * in place and then applied again with their current display metrics.
 */
package com.melrato.keybutler.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class ResourceHelper {

	/**
	 * Later resource look-ups of this context resolve in the given locale.
	 */
	public static void setLocale(Context context, Locale locale) {
		Resources res = context.getResources();
		Configuration config = res.getConfiguration();
		config.locale = locale;
		res.updateConfiguration(config, res.getDisplayMetrics());
	}
}
