/*
 * Holds process-wide settings as static fields, which the activity fills at start and the page
 * renderers read, plus a Store that keeps the user's choices in the private "settings" shared
 * preferences. Store values are loaded into the statics once in the activity's onCreate. The
 * language and theme helpers push a chosen value into a Context's resources or theme.
 * applyLanguage also replaces the JVM default locale.
 */
package com.tools.netgel.wifile;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

class AppSettings
{
	/**
	 * The directory of a removable volume, or null when none is mounted; null hides every SD card
	 * link, row and picker button.
	 */
	static String rootPath;
	static String internalPath;
	static String serverUrl;
	static boolean https;
	static int port;
	static String language;
	static Locale locale;
	/**
	 * 1 selects the dark Material theme and the dark page colours; any other value gives light.
	 */
	static int theme;
	/**
	 * 1 means password protection is on; the logout link appears in the navigation only then.
	 */
	static int passwordEnabled;
	static String password;
	static Store store;

	static Locale toLocale(String language)
	{
		return new Locale(language);
	}

	@SuppressWarnings("deprecation")
	static void applyLanguage(String language, Context context)
	{
		Locale.setDefault(toLocale(language));
		Resources resources = context.getResources();
		Configuration configuration = resources.getConfiguration();
		configuration.setLocale(toLocale(language));
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
	}

	static void applyTheme(int theme, Context context)
	{
		context.setTheme(theme == 1 ? android.R.style.Theme_Material : android.R.style.Theme_Material_Light);
	}

	static class Store
	{
		private final SharedPreferences preferences;

		Store(Context context)
		{
			// Flags such as https and passwordEnabled are stored as ints, with 1 for on and 0 for
			// off, rather than as booleans.
			preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		}

		String getInternalPath()
		{
			// Defaults to null when nothing has been written; the Store has no setter for it.
			return preferences.getString("internalPath", null);
		}

		boolean isHttps()
		{
			return preferences.getInt("https", 0) == 1;
		}

		void setHttps(int https)
		{
			preferences.edit().putInt("https", https).apply();
		}

		int getPort()
		{
			return preferences.getInt("port", 8080);
		}

		void setPort(int port)
		{
			preferences.edit().putInt("port", port).apply();
		}

		String getLanguage()
		{
			return preferences.getString("language", "en");
		}

		void setLanguage(String language)
		{
			preferences.edit().putString("language", language).apply();
		}

		int getTheme()
		{
			return preferences.getInt("theme", 0);
		}

		void setTheme(int theme)
		{
			preferences.edit().putInt("theme", theme).apply();
		}

		int getPasswordEnabled()
		{
			return preferences.getInt("passwordEnabled", 0);
		}

		void setPasswordEnabled(int passwordEnabled)
		{
			preferences.edit().putInt("passwordEnabled", passwordEnabled).apply();
		}

		String getPassword()
		{
			return preferences.getString("password", "");
		}

		void setPassword(String password)
		{
			preferences.edit().putString("password", password).apply();
		}
	}
}
