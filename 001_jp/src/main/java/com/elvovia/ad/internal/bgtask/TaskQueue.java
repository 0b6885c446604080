package com.elvovia.ad.internal.bgtask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.AdErrorInfo;

import java.util.ArrayList;

public final class TaskQueue {
    // guards tasks
    @NonNull public final Object lock;
    // You may use this list only when you acquire "lock".
    @NonNull public final ArrayList<QueuedTask> tasks;
    @NonNull public final AdErrorInfo logger;

    public TaskQueue(@NonNull AdErrorInfo logger) {
        this.lock = new Object();
        this.tasks = new ArrayList<>();
        this.logger = logger;
    }

    // Removes and returns the due task with the lowest rank, or null if no task is due.
    @Nullable
    public final QueuedTask pollReadyTask(long currentTime) {
        @Nullable QueuedTask chosenTask = null;
        for (QueuedTask qt : tasks) {
            if (qt.runAt <= currentTime) {
                if ((chosenTask == null)
                        || (TaskPriority.rank(qt.task.priority)
                                < TaskPriority.rank(chosenTask.task.priority))) {
                    chosenTask = qt;
                }
            }
        }
        if (chosenTask != null) {
            tasks.remove(chosenTask);
        }
        return chosenTask;
    }
}
