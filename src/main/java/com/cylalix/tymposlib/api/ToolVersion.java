/*
 * Holds one constant version string that concatenates to V1.00.00.R5882.
 */
package com.cylalix.tymposlib.api;

public class ToolVersion
{
	public final static String TOOL_VERSION = "V" + "1.00" + "."
            + "00" + "." + "R5882";
}
