/*
 * Shared HTML helpers for all pages: the document shell with theme colours and navigation links,
 * anchors, table rows, and escaping for text and attributes.
 */
package com.tools.netgel.wifile;

import android.content.Context;

abstract class Page
{
	/**
	 * When navigation is false the page is bare, as for the password form. The SD card link
	 * appears only when a card is mounted, and the logout link only when password protection is
	 * on.
	 */
	static String html(Context context, boolean navigation, String body)
	{
		return "<!DOCTYPE html><html><head><meta charset=utf-8><meta name=viewport content=\"width=device-width\"><title>" + context.getString(R.string.app_name)
			+ "</title><style>body{font-family:sans-serif;background:" + (AppSettings.theme == 1 ? "#121212;color:#eee}a{color:#8ab4f8" : "#fff;color:#222}a{color:#0645ad")
			+ "}td{padding:2px 8px}</style></head><body>" + (navigation ? "<p>" + link("/?internal=true", context.getString(R.string.internal))
			+ (AppSettings.rootPath != null ? link("/?internal=false", context.getString(R.string.sd_card)) : "") + link("/device", context.getString(R.string.device))
			+ link("/settings", context.getString(R.string.settings)) + link("/about", context.getString(R.string.about))
			+ (AppSettings.passwordEnabled == 1 ? link("/logout", context.getString(R.string.logout)) : "") + "</p>" : "") + body + "</body></html>";
	}

	static String link(String href, String text)
	{
		return "<a href=\"" + href + "\">" + text + "</a> ";
	}

	/**
	 * Each argument becomes one cell; with no arguments the row still has one empty cell.
	 */
	static String row(String... cells)
	{
		return "<tr><td>" + String.join("</td><td>", cells) + "</td></tr>";
	}

	/**
	 * & is replaced first so that the entities produced afterwards aren't escaped a second time.
	 */
	static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
