/*
 * Minimal logging contract with warning, error-with-throwable and info levels.
 */
package com.newland.mtype.log;

public interface Logger {

	public abstract void warn(String msg);

	public abstract void error(String msg, Throwable t);

	public abstract void info(String msg);

}
