/*
 * Hands out loggers that choose their output on each call: a Logger from the static LoggerProvider
 * when one is set, otherwise Android Logcat under the tag. That tag is the class name for the
 * Class overload. Each getLogger call creates a new DelegatingLogger.
 */
package com.newland.mtype.log;

import android.util.Log;

public class LoggerFactory {

	private static Object LOCK = new Object();
	private static LoggerProvider provider = null;

	public static final Logger getLogger(Class<?> clazz) {
		return getLogger(clazz.getName());
	}

	public static final Logger getLogger(String name) {
		return new DelegatingLogger(name);
	}

	private static class DelegatingLogger implements Logger {
		private String tag;
		private Logger delegate = null;
		private LoggerProvider provider = null;

		DelegatingLogger(String tag) {
			this.tag = tag;
		}

		/**
		 * The delegate is re-fetched only when the static provider is non-null and differs from
		 * the one last used. Resetting the provider to null keeps the old delegate, and a provider
		 * returning null falls back to Logcat.
		 */
		private Logger getDelegate() {
			boolean needUpdate = false;
			synchronized (LOCK) {
				if (provider != LoggerFactory.provider
						&& LoggerFactory.provider != null) {
					needUpdate = true;
					this.provider = LoggerFactory.provider;
				}
			}
			if (needUpdate && provider != null) {
				delegate = provider.getLogger(this.tag);
			}
			if (delegate == null) {
				delegate = new LogcatLogger(tag);
			}
			return delegate;
		}

		@Override
		public void warn(String msg) {
			getDelegate().warn(msg);
		}

		@Override
		public void error(String msg, Throwable t) {
			getDelegate().error(msg, t);
		}

		@Override
		public void info(String msg) {
			getDelegate().info(msg);
		}

	}

	private static class LogcatLogger implements Logger {
		private String tag;

		LogcatLogger(String tag) {
			this.tag = tag;
		}

		@Override
		public void warn(String msg) {
			Log.w(tag, msg);
		}

		@Override
		public void error(String msg, Throwable t) {
			Log.e(tag, msg, t);
		}

		@Override
		public void info(String msg) {
			Log.i(tag, msg);
		}
	}
}
