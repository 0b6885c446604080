/*
 * Runs queued background tasks, each worker on its own HandlerThread. runTasks loops: under the
 * queue's lock it takes the lowest-ranked due task, or finds the earliest runAt when none is due.
 * It runs the task outside the lock and retries a false result up to three times with growing
 * delays. When only future tasks remain, it posts a WakeUpRunnable timed for the earliest one. A
 * task's TaskGuard is marked inactive once the task is finished for good.
 */
package com.elvovia.ad.internal.bgtask;

import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.AdErrorInfo;
import com.elvovia.ad.ErrorReporter;
import com.elvovia.ad.internal.TaskGuard;
import com.elvovia.ad.internal.util.Clock;

public final class TaskWorker {
    @NonNull public final TaskQueue queue;
    @NonNull public final Clock environment;
    @NonNull public final AdErrorInfo logger;
    @NonNull public final HandlerThread thread;
    @NonNull public Handler handler;
    /**
     * Earliest wake-up this worker has already posted, or null; a later candidate time does not
     * post another wake-up.
     */
    @Nullable public Long nextWakeTime;

    public TaskWorker(
            int index,
            @NonNull TaskQueue queue,
            @NonNull Clock environment,
            @NonNull AdErrorInfo logger) {
        String name = TaskWorker.class.getName() + ":" + index;
        this.queue = queue;
        this.environment = environment;
        this.logger = logger;
        this.thread = new HandlerThread(name);
        this.thread.start();
        this.handler = new Handler(this.thread.getLooper());
        this.nextWakeTime = null;
    }

    // 1. Runs on the worker's own handler thread.
    // 2. The queue's tasks are only touched while holding the queue's lock.
    // clearWakeAt: clears the pending wake-up time before running.
    public static void runTasks(@NonNull TaskWorker tw, boolean clearWakeAt) {
        if (clearWakeAt) {
            tw.nextWakeTime = null;
        }

        while (true) {
            long now = System.currentTimeMillis();
            PollResult pollResult;
            TaskQueue q = tw.queue;
            synchronized (q.lock) {
                // An empty queue ends the loop with no wake-up scheduled; the next enqueue posts
                // work again.
                if (q.tasks.isEmpty()) {
                    pollResult = null;
                } else {
                    @Nullable QueuedTask chosenTask = q.pollReadyTask(now);
                    if (chosenTask != null) {
                        pollResult = new PollResult(chosenTask, 0L);
                    } else {
                        // No task is due, so the smallest runAt across the queue becomes the
                        // wake-up time.
                        long nearest = q.tasks.get(0).runAt;
                        for (QueuedTask qt : q.tasks) {
                            nearest = Math.min(nearest, qt.runAt);
                        }
                        pollResult = new PollResult(null, nearest);
                    }
                }
            }
            if (pollResult == null) {
                break;
            } else if (pollResult.task != null) {
                QueuedTask qt = pollResult.task;
                // The task runs without holding the queue lock and is out of the list meanwhile,
                // so no other worker can pick it up.
                try {
                    if (qt.task.run()) {
                        TaskGuard guard = qt.task.guard;
                        if (guard != null) {
                            synchronized (guard.lock) {
                                guard.active = false;
                            }
                        }
                        continue;
                    }
                } catch (Exception e) {
                    // A thrown exception is reported and the task is dropped with no retry.
                    ErrorReporter.report(e);
                    TaskGuard guard = qt.task.guard;
                    if (guard != null) {
                        synchronized (guard.lock) {
                            guard.active = false;
                        }
                    }
                    continue;
                }
                if (qt.retryCount < 3) {
                    // Back off exponentially from one minute.
                    qt.runAt = now + ((60L * 1000L) << qt.retryCount);
                    qt.retryCount++;
                    synchronized (tw.queue.lock) {
                        tw.queue.tasks.add(qt);
                    }
                } else {
                    TaskGuard guard = qt.task.guard;
                    if (guard != null) {
                        synchronized (guard.lock) {
                            guard.active = false;
                        }
                    }
                }
            } else {
                long nextWakeAt = pollResult.nextWakeAt;
                if ((tw.nextWakeTime == null) || (tw.nextWakeTime > nextWakeAt)) {
                    tw.nextWakeTime = nextWakeAt;
                    // The delay is clamped to zero, so a runAt already past fires at once.
                    tw.handler.postDelayed(
                            new WakeUpRunnable(
                                    tw),
                            Math.max(
                                    tw.nextWakeTime - now, 0L));
                }
                break;
            }
        }
    }
}
