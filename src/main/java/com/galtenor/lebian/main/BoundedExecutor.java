/*
 * Creates a ThreadPoolExecutor lazily, hands it tasks, and builds a fresh pool whenever the
 * previous one is shut down or terminated. The work queue is an unbounded LinkedBlockingDeque, so
 * the pool never starts threads beyond corePoolSize. Rejected tasks are dropped silently by
 * DiscardPolicy.
 */
package com.galtenor.lebian.main;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BoundedExecutor {


    volatile ThreadPoolExecutor executor;
    private int maxPoolSize;
    private int corePoolSize;

    public BoundedExecutor(int corePoolSize, int maxPoolSize) {
        this.corePoolSize = corePoolSize;
        this.maxPoolSize = maxPoolSize;
    }

    private void ensureExecutor() {
        // Uses double-checked creation: the volatile field lets the unlocked check see a fully
        // built executor. The lock is the class object, so every BoundedExecutor instance contends
        // on the same lock.
        if (executor == null || executor.isShutdown() || executor.isTerminated()) {
            synchronized (BoundedExecutor.class) {
                if (executor == null || executor.isShutdown() || executor.isTerminated()) {
                    TimeUnit unit = TimeUnit.MILLISECONDS;
                    BlockingQueue<Runnable> workQueue = new LinkedBlockingDeque<Runnable>();
                    ThreadFactory threadFactory = Executors.defaultThreadFactory();
                    RejectedExecutionHandler handler = new ThreadPoolExecutor.DiscardPolicy();
                    // The 3000 ms keep-alive applies only to threads above the core size, and the
                    // unbounded queue keeps such threads from starting.
                    executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 3000, unit,
                        workQueue, threadFactory, handler);
                }
            }
        }
    }

    public void execute(Runnable task) {
        ensureExecutor();
        executor.execute(task);
    }
}
