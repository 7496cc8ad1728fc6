/*
 * Adapts NanoHTTPD to the app's wrappers: each session is wrapped in an HttpRequest, and when a
 * subclass returns null the client gets a plain-text 404 Not Found.
 */
package com.tools.netgel.wifile.http;

import fi.iki.elonen.NanoHTTPD;

public abstract class HttpHandler extends NanoHTTPD
{
	public HttpHandler(int port)
	{
		super(port);
	}

	@Override
	public Response serve(IHTTPSession session)
	{
		HttpResponse httpResponse = serve(new HttpRequest(session));

		return httpResponse != null ? httpResponse.response : newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
	}

	public abstract HttpResponse serve(HttpRequest httpRequest);
}
