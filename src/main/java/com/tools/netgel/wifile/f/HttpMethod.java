package com.tools.netgel.wifile.f;

public enum HttpMethod
{
	GET, PUT, POST
}
