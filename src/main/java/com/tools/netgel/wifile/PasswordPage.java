/*
 * Renders the login form without navigation; it submits the password to / as a GET query.
 */
package com.tools.netgel.wifile;

import android.content.Context;

class PasswordPage extends Page
{
	String render(Context context)
	{
		return html(context, false, "<form action=\"/\">" + context.getString(R.string.password) + " <input type=password name=password> <input type=submit value=\"" + context.getString(R.string.enter) + "\"></form>");
	}
}
