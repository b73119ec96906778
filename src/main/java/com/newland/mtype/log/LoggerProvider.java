/*
 * Supplies a Logger for a tag; DelegatingLogger asks it whenever LoggerFactory's provider field
 * changes.
 */
package com.newland.mtype.log;

public interface LoggerProvider {
	public Logger getLogger(String tag);
}
