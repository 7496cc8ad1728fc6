/*
 * The request methods the app tells apart; any other method maps to null.
 */
package com.tools.netgel.wifile.http;

public enum HttpMethod
{
	GET, PUT, POST
}
