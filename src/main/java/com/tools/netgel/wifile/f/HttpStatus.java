package com.tools.netgel.wifile.f;

public enum HttpStatus
{
	OK
}
