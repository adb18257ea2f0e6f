/*
 * Builds one shared executor for background work, sized from the processor count, whose threads
 * are daemon threads named "MyAsyncTask #n". Example: with 8 processors the core size is max(2,
 * min(7, 4)) = 4 and the maximum is 8 * 2 + 1 = 17.
 */
package com.velvivex.itofoolibrary.common;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The library's pool for background work. */
public class MyAsyncTask
{
	private static final int CORE_POOL_SIZE = Math.max(2, Math.min(Runtime.getRuntime().availableProcessors() - 1, 4));
	private static final int MAXIMUM_POOL_SIZE = Runtime.getRuntime().availableProcessors() * 2 + 1;

	public static final Executor THREAD_POOL_EXECUTOR;

	static
	{
		// Tasks wait in an unbounded queue; idle threads, core ones included, end after 30
		// seconds.
		ThreadPoolExecutor executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, 30, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), new ThreadFactory()
				{
					private final AtomicInteger mCount = new AtomicInteger(1);

					@Override
					public Thread newThread(Runnable r)
					{
						Thread thread = new Thread(r, "MyAsyncTask #" + mCount.getAndIncrement());
						// Daemon threads don't keep the process's JVM alive.
						thread.setDaemon(true);
						return thread;
					}
				});
		executor.allowCoreThreadTimeOut(true);
		THREAD_POOL_EXECUTOR = executor;
	}
}
