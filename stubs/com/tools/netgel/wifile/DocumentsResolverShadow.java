/*
 * Stands in for the phone's ContentResolver routing: a phone hands the two SQL-style query forms to a
 * DocumentsProvider's Bundle query; Robolectric calls the provider's SQL-style query, which
 * DocumentsProvider makes throw. Named in robolectric.properties.
 */
package com.tools.netgel.wifile;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

@Implements(ContentResolver.class)
public class DocumentsResolverShadow extends ShadowContentResolver
{
	@Implementation
	@Override
	protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		return query(uri, projection, selection, selectionArgs, sortOrder, null);
	}

	@Implementation
	@Override
	protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, CancellationSignal signal)
	{
		ContentProvider provider = getProvider(uri);

		if(provider instanceof DocumentsProvider)
		{
			return provider.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), signal);
		}

		return super.query(uri, projection, selection, selectionArgs, sortOrder, signal);
	}
}
