/*
 * Owns one shared TaskQueue and a fixed set of TaskWorker threads that drain it. enqueue adds the
 * task under the queue's lock, then posts a RunTasksRunnable to every worker's handler so each one
 * checks the queue. Polling removes a task under that same lock, so two workers never take one
 * entry at once.
 */
package com.elvovia.ad.internal.bgtask;

import androidx.annotation.NonNull;

import com.elvovia.ad.AdErrorInfo;
import com.elvovia.ad.internal.util.Clock;

import java.util.ArrayList;

public final class TaskScheduler {

    @NonNull public final TaskQueue queue;
    @NonNull public final ArrayList<TaskWorker> workers;

    public TaskScheduler(
            int nWorkers,
            @NonNull Clock environment,
            @NonNull AdErrorInfo logger) {
        this.queue = new TaskQueue(logger);
        this.workers = new ArrayList<>(nWorkers);
        for (int i = 0; i < nWorkers; i++) {
            this.workers.add(new TaskWorker(i, this.queue, environment, logger));
        }
    }

    public final void enqueue(@NonNull BackgroundTask task) {
        TaskQueue queue = this.queue;
        QueuedTask queuedTask = new QueuedTask(task, queue.logger);
        synchronized (queue.lock) {
            queue.tasks.add(queuedTask);
        }
        for (TaskWorker w : this.workers) {
            w.handler.post(
                    new RunTasksRunnable(
                            w));
        }
    }
}
