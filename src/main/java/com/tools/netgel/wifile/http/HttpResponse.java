/*
 * Builds the NanoHTTPD responses the server sends: fixed-length HTML, HTML with an immediate
 * Refresh, a 303 redirect, and a chunked attachment download. The wrapped response is
 * package-visible so that HttpHandler can return it.
 */
package com.tools.netgel.wifile.http;

import java.io.InputStream;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response;

public class HttpResponse
{
	final Response response;

	private HttpResponse(Response response)
	{
		this.response = response;
	}

	public static HttpResponse html(String body)
	{
		return new HttpResponse(NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", body));
	}

	public static HttpResponse htmlRefresh(String body, String url)
	{
		HttpResponse httpResponse = html(body);
		// A delay of 0 makes the browser load url right after it receives this body.
		httpResponse.response.addHeader("Refresh", "0; url=" + url);
		return httpResponse;
	}

	public static HttpResponse redirect(String url)
	{
		Response response = NanoHTTPD.newFixedLengthResponse(Response.Status.REDIRECT_SEE_OTHER, NanoHTTPD.MIME_HTML, "");
		response.addHeader("Location", url);
		return new HttpResponse(response);
	}

	public static HttpResponse download(HttpStatus status, String mimeType, InputStream stream, String filename)
	{
		// Chunked, so the stream's length needn't be known in advance; the status is matched to
		// NanoHTTPD's by name.
		Response response = NanoHTTPD.newChunkedResponse(Response.Status.valueOf(status.name()), mimeType, stream);
		response.addHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
		return new HttpResponse(response);
	}
}
