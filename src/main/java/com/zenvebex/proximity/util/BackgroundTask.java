/*
 * Runs a listener's doInBackground on a worker thread and then its onPostExecute on the main
 * thread, through AsyncTask. start chooses the executor. By default tasks go to a shared pool, but
 * once 600 tasks are waiting there they go to AsyncTask's serial executor; passing false uses
 * plain execute(). BackgroundExecutor creates that pool on first use and keeps it for the process.
 */
package com.zenvebex.proximity.util;

import android.os.AsyncTask;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class BackgroundTask extends AsyncTask<Void, Void, Void>
{
	private final BackgroundTaskListener listener;

	public static void start(BackgroundTaskListener listener)
	{
		BackgroundTask.start(listener,true);
	}

    public static void start(BackgroundTaskListener listener, boolean inParallel)
	{
		BackgroundTask task = new BackgroundTask(listener);

        if(inParallel)
        {
            // The queue holds 610, so this leaves headroom below capacity. Because
            // ThreadPoolExecutor adds threads above the core size only when its queue is full, the
            // pool usually stays at CORE_POOL_SIZE threads.
            if (BackgroundExecutor.getQueueSize() < BackgroundExecutor.QUEUE_SIZE) {
                task.executeOnExecutor(BackgroundExecutor.getExecutor());
            } else {
                task.executeOnExecutor(SERIAL_EXECUTOR);
            }
        } else task.execute();
	}

	private BackgroundTask(BackgroundTaskListener listener)
	{
		super();
		this.listener = listener;
	}

	/**
	 * Runs on the worker thread; listener is called without a null check.
	 */
	@Override
	protected Void doInBackground(Void... params)
	{
		listener.doInBackground();
		return null;
	}

	/**
	 * Runs on the main thread after doInBackground; AsyncTask skips it for a cancelled task.
	 */
	@Override
	protected void onPostExecute(Void result)
	{
		super.onPostExecute(result);
		listener.onPostExecute();
	}

	public static interface BackgroundTaskListener
	{
		public void doInBackground();
		public void onPostExecute();
	}

	/**
	 * No-op base so callers override only the callback they need.
	 */
	public static class BackgroundTaskCallback implements BackgroundTaskListener
    {
        @Override public void doInBackground()
        { }

        @Override public void onPostExecute()
        { }
    }

    /**
     * An {@link java.util.concurrent.Executor} that can be used to execute tasks in parallel.
     */
    public static class BackgroundExecutor {
        public static final int QUEUE_SIZE = 600;

        private static ThreadPoolExecutor executor;

        private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
        /**
         * CPU count minus one, clamped to 2..4: 8 CPUs give 4, 2 CPUs give 2. The maximum is
         * 2×CPUs+1, which is 17 on 8 CPUs.
         */
        private static final int CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT - 1, 4));
        private static final int MAX_POOL_SIZE = CPU_COUNT * 2 + 1;
        private static LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(QUEUE_SIZE + 10);

        private static final ThreadFactory threadFactory = new ThreadFactory() {
            private final AtomicInteger threadNumber = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable runnable) {
                return new Thread(runnable, "BackgroundTask #" + this.threadNumber.getAndIncrement());
            }
        };


        private BackgroundExecutor() { }

        /**
         * Synchronized so that concurrent first calls create one pool. Core threads may also exit
         * after 30 idle seconds.
         */
        private static synchronized ThreadPoolExecutor getExecutor() {
            if (executor == null) {
                executor =
                        new ThreadPoolExecutor(CORE_POOL_SIZE,
                                MAX_POOL_SIZE,
                                30,
                                TimeUnit.SECONDS,
                                workQueue,
                                threadFactory);
                executor.allowCoreThreadTimeOut(true);
            }
            return executor;
        }

        private static int getQueueSize()
        {
            return workQueue.size();
        }

    }
}
