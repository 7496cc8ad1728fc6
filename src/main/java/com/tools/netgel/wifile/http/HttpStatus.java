/*
 * Statuses for downloads; each name has to match a NanoHTTPD status.
 */
package com.tools.netgel.wifile.http;

public enum HttpStatus
{
	OK
}
