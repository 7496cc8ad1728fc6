/*
 * Thin wrapper over a NanoHTTPD session that exposes the method, URI, parameters, headers and body
 * parsing. Only this package, through HttpHandler, constructs it.
 */
package com.tools.netgel.wifile.http;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

public class HttpRequest
{
	private final NanoHTTPD.IHTTPSession session;

	HttpRequest(NanoHTTPD.IHTTPSession session)
	{
		this.session = session;
	}

	/**
	 * Matches by name, so any method other than GET, PUT or POST returns null.
	 */
	public HttpMethod getMethod()
	{
		for(HttpMethod method : HttpMethod.values())
		{
			if(method.name().equals(session.getMethod().name())) return method;
		}

		return null;
	}

	public String getUri()
	{
		return session.getUri();
	}

	public Map<String, List<String>> getParameters()
	{
		return session.getParameters();
	}

	@SuppressWarnings("deprecation")
	public Map<String, String> getParms()
	{
		return session.getParms();
	}

	public Map<String, String> getHeaders()
	{
		return session.getHeaders();
	}

	/**
	 * NanoHTTPD fills files with the temporary paths of uploaded parts. Call this before reading
	 * the fields of a POST form.
	 */
	public void parseBody(Map<String, String> files) throws IOException, NanoHTTPD.ResponseException
	{
		session.parseBody(files);
	}
}
