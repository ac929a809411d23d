/*
 * Runs submitted tasks on a thread pool, caps how many run at once, and holds the rest in a
 * first-in, first-out queue. All access to the queue and the counter is synchronized on the
 * instance.
 */
package com.lanviza.views;

import java.util.LinkedList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ThrottledExecutor {
    private int maxConcurrent;
    private int activeCount;
    private Executor executor;
    private LinkedList<Runnable> queue = new LinkedList<Runnable>();

    /**
     * max must be positive, because a fixed pool of zero or fewer threads throws
     * IllegalArgumentException.
     */
    public ThrottledExecutor(int max) {
        this.maxConcurrent = max;
        this.executor = (max == 1 ? Executors.newSingleThreadExecutor() : Executors.newFixedThreadPool(max));
    }

    public synchronized void submit(Runnable task) {
        queue.add(task);
        drainQueue();
    }

    /**
     * Drops only waiting tasks; tasks already handed to the executor keep running.
     */
    public synchronized void clear() {
        queue.clear();
    }

    /**
     * Runs on a worker thread after each task, freeing its slot and starting the next queued task.
     * For example, with max 2 and three submits, two start at once and the third waits until one
     * of them finishes.
     */
    private synchronized void onTaskFinished() {
        activeCount--;
        drainQueue();
    }

    private synchronized void drainQueue() {

        while (!queue.isEmpty() && activeCount < maxConcurrent) {

            final Runnable task = queue.removeFirst();
            activeCount++;

            // The finally block frees the slot even when the task throws, so a failing task does
            // not permanently reduce capacity.
            Runnable wrapped = new Runnable() {
                public void run() {
                    try {
                        task.run();
                    } finally {
                        onTaskFinished();
                    }
                }
            };

            executor.execute(wrapped);

        }

    }

}
