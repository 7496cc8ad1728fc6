/*
 * Renders a device table: maker, model and Android release from Build, then free and total space
 * for the internal path and, when a card is mounted, for the SD card path.
 */
package com.tools.netgel.wifile;

import android.content.Context;
import android.os.Build;
import android.text.format.Formatter;

import java.io.File;

class DevicePage extends Page
{
	String render(Context context)
	{
		return html(context, true, "<table>" + row(context.getString(R.string.maker), Build.MANUFACTURER) + row(context.getString(R.string.model), Build.MODEL)
			+ row(context.getString(R.string.android_version), Build.VERSION.RELEASE) + space(context, R.string.internal, AppSettings.internalPath)
			+ (AppSettings.rootPath != null ? space(context, R.string.sd_card, AppSettings.rootPath) : "") + "</table>");
	}

	private String space(Context context, int name, String path)
	{
		// The figures are those of the filesystem holding path, formatted as readable sizes and
		// put into the free_of string.
		File file = new File(path);
		return row(context.getString(name), context.getString(R.string.free_of, Formatter.formatFileSize(context, file.getFreeSpace()), Formatter.formatFileSize(context, file.getTotalSpace())));
	}
}
