/*
 * Renders the About page: the app name, the installed package's version name and the about text,
 * wrapped in the shared layout with navigation.
 */
package com.tools.netgel.wifile;

import android.content.Context;
import android.content.pm.PackageManager;

class AboutPage extends Page
{
	String render(Context context)
	{
		String version;

		try
		{
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			// If the package can't be found, the page shows an empty version instead of failing.
			version = "";
		}

		return html(context, true, "<h3>" + context.getString(R.string.app_name) + "</h3><p>" + context.getString(R.string.version) + " " + version + "</p><p>" + context.getString(R.string.about_text) + "</p>");
	}
}
