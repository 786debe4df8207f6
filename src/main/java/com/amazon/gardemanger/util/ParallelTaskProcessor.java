/*
 * Runs a batch of named Callable jobs at once on a caller-supplied ExecutorService and limits how
 * long it waits for them. submit() only queues jobs; execute() hands each to the pool inside a
 * CountDownCallable that shares one CountDownLatch, then starts a monitor thread and returns at
 * once. The monitor waits up to maxWaitTime milliseconds and then cancels any task not yet done.
 * Callers read output by name through getResults() and timing or failure through getTaskStats().
 */
package com.amazon.gardemanger.util;

import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ParallelTaskProcessor<T> {

    private static final String TAG = Utils.getTag(ParallelTaskProcessor.class);

    /**
     * Keyed by task name; submitting a name twice replaces the earlier task, so only the last job
     * under that name runs.
     */
    private final Map<String, Task<T>> tasks;
    private final ExecutorService threadPool;
    /**
     * Milliseconds the monitor thread waits on the latch before cancelling unfinished tasks.
     */
    private final long maxWaitTime;

    /**
     * Recreated on each execute() with a count equal to the number of tasks; with no tasks it
     * starts at zero and the wait ends at once.
     */
    private CountDownLatch  latch;
    private Thread monitorThread;

    public ParallelTaskProcessor(final ExecutorService threadPool,
                                 final long maxWaitTime) {
        this.maxWaitTime = maxWaitTime;
        this.threadPool = threadPool;

        tasks = new HashMap<String, Task<T>>();
    }

    /**
     * Submit a task/job with a specific name. The name is used to retrieve the output of the task.
     * Note: The actual tasks run after invoking @execute
     *
     * @param taskName the name of the job, used to get the task/result.
     * @param job the job to be executed in parallel
     */
    public void submit(final String taskName, final Callable<T> job) {
        Log.d(TAG, "Submitting Job: " + taskName);
        tasks.put(taskName, new Task<T>(taskName, job));
    }

    /**
     * Start the execution of all submitted tasks/jobs. Tasks still running when
     * maxWaitTime expires are cancelled.
     */
    public void execute() {
        Log.d(TAG, "Executing...");
        // Create the latch
        latch = new CountDownLatch(tasks.size());

        // Submit all jobs
        for (Task<T> task : tasks.values()) {
            final Callable<T> job = new CountDownCallable<T>(latch, task);
            // The Future is kept on the task so the monitor can test and cancel it and
            // getResults() can read from it.
            task.setFuture(threadPool.submit(job));
        }

        monitorThread = new Thread(new Runnable() {
            @Override
            public void run() {
                awaitResults();
            }
        });
        monitorThread.start();
    }

    private boolean awaitResults() {
        boolean threadsAreDone = false;
        try {
            Log.d(TAG, "Waiting for results...");
            // Returns false if the count has not reached zero within maxWaitTime; an interruption,
            // as from shutdown(), also leaves it false.
            threadsAreDone = latch.await(maxWaitTime, TimeUnit.MILLISECONDS);
            Log.d(TAG, "Finished waiting for threads/timeout, all threads done: " + threadsAreDone);
        } catch (InterruptedException ie) {
            Log.w(TAG, "Unexpected interruption, we might cancel queries early!!");
        }

        // Cancel jobs that are still running if we are past the deadline
        for (Task<T> task : tasks.values()) {
            // Cancellation happens only after a timeout or interruption; cancel(true) interrupts a
            // running job, and a job still queued never starts, so its execution time stays 0.
            if (!threadsAreDone && !task.isDone()) {
                Log.w(TAG, "Cancelling task (" + task.getName() + ") that's still running past deadline");
                task.cancel(true);
            }
        }

        return threadsAreDone;
    }

    /**
     * Blocks until the named task finishes if it is still running; returns null for an unknown
     * name, a cancelled task, or a job that threw.
     */
    public T getResults(final String taskName) {
        final Task<T> task = tasks.get(taskName);
        return task == null ? null : task.getResult();
    }

    public TaskStats getTaskStats(final String taskName) {
        final Task<T> task = tasks.get(taskName);
        return task == null ? null :
            new TaskStats(task.isDone(), task.isCancelled(), task.getException(),
                          task.getExecutionTime());
    }

    /**
     * Interrupting the monitor ends its wait early, so it cancels every task not yet done; must
     * follow execute(), which creates the monitor thread.
     */
    public void shutdown() {
        monitorThread.interrupt();
    }

    private static class CountDownCallable<V> implements Callable<V> {
        private final CountDownLatch latch;
        private final Task<V> task;

        CountDownCallable(final CountDownLatch latch, final Task<V> task) {
            this.latch = latch;
            this.task = task;
        }

        @Override
        public V call() {
            try {
                task.start();
                return task.getJob().call();
            } catch (Exception e) {
                // The exception is kept on the task and null returned, so the Future completes
                // normally and the failure shows only through TaskStats.isFailed().
                task.setException(e);
            } finally {
                task.stop();
                // Counting down in finally lets the latch reach zero even when a job throws.
                latch.countDown();
            }
            return null;
        }
    }

    private static class Task<T> {
        private final String name;
        private final Callable<T> job;

        private Future<T> future = null;
        private long startTime = 0L;
        private long stopTime  = 0L;
        private Exception exception = null;

        public Task(final String name, final Callable<T> job) {
            this.name = name;
            this.job = job;
        }

        String getName() {
            return name;
        }

        Callable<T> getJob() {
            return job;
        }

        void start() {
            startTime = SystemClock.uptimeMillis();
        }

        void stop() {
            stopTime = SystemClock.uptimeMillis();
        }

        long getExecutionTime() {
            // For example, start 1000 and stop 1250 gives 250; started at 1000 and still running
            // at uptime 1400 gives 400; never started gives 0.
            return stopTime > 0 ? stopTime - startTime :
                   startTime > 0 ? SystemClock.uptimeMillis() - startTime : 0;
        }

        boolean isDone() {
            return future.isDone();
        }

        boolean cancel(boolean mayInterruptIfRunning) {
            return future.cancel(mayInterruptIfRunning);
        }

        boolean isCancelled() {
            return future.isCancelled();
        }

        void setException(Exception e) {
            this.exception = e;
        }

        Exception getException() {
            return exception;
        }

        void setFuture(final Future<T> future) {
            this.future = future;
        }

        T getResult() {
            T result = null;
            // Skips get() for cancelled tasks; the catch below still covers a cancellation that
            // lands between this check and get().
            if (!isCancelled()) {
                try {
                    result = future.get();
                } catch (CancellationException ce) {
                    // Ignore, we might have cancelled the task if it exceeded the
                    // max-time during awaitResults().
                    Log.w(TAG, "Ignoring cancellation exception", ce);
                } catch (InterruptedException ie) {
                    // If we get interrupted, we might not finish the tasks!
                    Log.wtf(TAG, "Why do I keep getting interrupted??? skipping this future", ie);
                } catch (ExecutionException ee) {
                    Log.e(TAG, "Query execution failed", ee);
                }
            }
            return result;
        }
    }

    public static class TaskStats {
        private final boolean isDone;
        private final boolean isCancelled;
        private final Exception exception;
        private final long executionTime;

        TaskStats(boolean isDone, boolean isCancelled,
                   Exception exception, long executionTime) {
            this.isDone = isDone;
            this.isCancelled = isCancelled;
            this.exception = exception;
            this.executionTime = executionTime;
        }

        public boolean isDone() {
            return isDone;
        }

        public boolean isCancelled() {
            return isCancelled;
        }

        public boolean isFailed() {
            return exception != null;
        }

        public Exception getException() {
            return exception;
        }

        public long getExecutionTime() {
            return executionTime;
        }
    }
}
