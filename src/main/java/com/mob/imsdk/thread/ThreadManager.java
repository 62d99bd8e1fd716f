/*
 * Offers two static background pools. submit() uses a fixed-size pool whose threads are named "IM
 * #n", whose queue is unbounded and whose idle threads end after 30 seconds. execute() uses an
 * unbounded cached pool. Both ignore a null task, and submit() returns null for one.
 */
package com.mob.imsdk.thread;

import com.mob.tools.MobLog;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadManager {

	private static final int cpuCount = Runtime.getRuntime().availableProcessors();
	/**
	 * Larger of 2 × cores + 1 and 16. For example, 4 cores give 9, so 16 is used, while 10 cores
	 * give 21. Core and maximum sizes are equal, so the pool does not grow beyond this.
	 */
	private static final int poolSize = cpuCount * 2 + 1 > 16 ? cpuCount * 2 + 1 : 16;
	private static final long keepAliveSeconds = 30;

	/**
	 * 线程创建工厂类
	 */
	private static final ThreadFactory threadFactory = new ThreadFactory() {
		// Shared by pool threads and by threads the rejection handler starts, so names keep
		// increasing across both.
		private final AtomicInteger threadCounter = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable runnable) {
			return new Thread(runnable, "IM #" + threadCounter.getAndIncrement());
		}
	};

	/**
	 * 创建一个线程池线程执行器
	 */
	private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(poolSize, poolSize, keepAliveSeconds,
			TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>(), threadFactory);
	static {
		/**
		 * 当线程池中的线程在设置的值以内处于闲置状态的时候,是否要执行销毁逻辑
		 */
		executor.allowCoreThreadTimeOut(true);
		/**
		 * 任务被拒绝时,直接新建线程执行
		 */
		executor.setRejectedExecutionHandler(new RejectedExecutionHandler() {
			@Override
			public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
				try {
					MobLog.getInstance().d("ThreadManager rejectedExecution");
					// With an unbounded queue, tasks normally wait rather than being rejected.
					// When rejection does occur, the task runs on a fresh unpooled thread, and a
					// failure to start it is only logged.
					threadFactory.newThread(r).start();
				} catch (Throwable t) {
					MobLog.getInstance().d(t);
				}
			}
		});
	}

	// 可复用线程池，没有容量上限
	private static final Executor cachedExecutor = Executors.newCachedThreadPool();

	public static Future<?> submit(Runnable runnable) {
		if (runnable == null) {
			return null;
		}
		return executor.submit(runnable);
	}

	/**
	 * Unlike submit(), this goes to the cached pool, so it returns no Future and its threads do
	 * not carry the "IM #" names.
	 */
	public static void execute(Runnable command) {
		if (command == null) {
			return;
		}
		cachedExecutor.execute(command);
	}

}
