/*
 * Sends debug-level lines to the Android log under the given tag.
 */
package com.tools.netgel.wifile;

import android.util.Log;

class AppLogger
{
	static void log(String tag, String message)
	{
		Log.d(tag, message);
	}
}
