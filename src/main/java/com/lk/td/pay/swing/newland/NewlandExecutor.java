package com.lk.td.pay.swing.newland;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 刷卡器命令的后台执行器。Reader commands are queued here and run one after another on a single
 * background thread, off the UI thread and in the order they were given.
 */
public class NewlandExecutor implements Executor {

	private static NewlandExecutor instance;

	private final ThreadPoolExecutor worker;

	private NewlandExecutor() {
		worker = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						Thread t = new Thread(r, "reader-executor");
						t.setDaemon(true);
						return t;
					}
				});
	}

	public static synchronized NewlandExecutor getInstance() {
		if (instance == null) {
			instance = new NewlandExecutor();
		}
		return instance;
	}

	@Override
	public void execute(Runnable command) {
		worker.execute(command);
	}
}
