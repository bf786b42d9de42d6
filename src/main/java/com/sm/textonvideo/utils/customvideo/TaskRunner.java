package com.sm.textonvideo.utils.customvideo;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks one after another on a background thread, each after its delay.
 */
public final class TaskRunner {
    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "TaskRunner");
        thread.setDaemon(true);
        return thread;
    });

    private TaskRunner() {
    }

    public static void execute(Task task) {
        EXECUTOR.schedule(task::doInBackground, task.delayMillis, TimeUnit.MILLISECONDS);
    }

    public abstract static class Task {
        private final long delayMillis;

        /**
         * @param id          names the task
         * @param delayMillis time to wait before running
         * @param serial      names the queue; all tasks share one queue here
         */
        public Task(String id, long delayMillis, String serial) {
            this.delayMillis = delayMillis;
        }

        public abstract void doInBackground();
    }
}
