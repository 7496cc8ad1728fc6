/*
 * Renders the settings table. Each control is its own GET form to /settings: the selects submit
 * when changed, and the port is sent with its Save button.
 */
package com.tools.netgel.wifile;

import android.content.Context;

class SettingsPage extends Page
{
	String render(Context context)
	{
		return html(context, true, "<table>" + row(context.getString(R.string.language), select("language", AppSettings.language, "en", "English", "it", "Italiano"))
			+ row(context.getString(R.string.theme), select("theme", String.valueOf(AppSettings.theme), "0", context.getString(R.string.light), "1", context.getString(R.string.dark)))
			+ row(context.getString(R.string.port), "<form action=/settings><input name=port type=number value=" + AppSettings.port + "> <input type=submit value=\"" + context.getString(R.string.save) + "\"></form>")
			+ row("HTTPS", select("https", AppSettings.https ? "1" : "0", "0", "HTTP", "1", "HTTPS")) + "</table>");
	}

	/**
	 * options alternates values and labels, so the loop steps by two. The pair whose value equals
	 * value is preselected; for example, theme "1" marks the dark option.
	 */
	private String select(String name, String value, String... options)
	{
		StringBuilder html = new StringBuilder("<form action=/settings><select name=" + name + " onchange=submit()>");

		for(int i = 0; i < options.length; i += 2)
		{
			html.append("<option value=").append(options[i]).append(options[i].equals(value) ? " selected>" : ">").append(options[i + 1]).append("</option>");
		}

		return html.append("</select></form>").toString();
	}
}
