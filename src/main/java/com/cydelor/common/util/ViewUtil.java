/*
 * Small helpers for assertions, thread joins and rect conversion, plus a flow that shows a modal
 * progress dialog, runs a task on a new thread and posts the dialog's dismissal back through the
 * given Handler.
 */
package com.cydelor.common.util;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;

import com.cydelor.makeup.R;

public class ViewUtil {
    public static void checkTrue(boolean expression) {
        if (!expression) {
            throw new AssertionError();
        }
    }

    public static void joinThread(Thread thread) {
        if (thread != null) {
            try {
                // An interrupt is printed and swallowed, so this can return before the thread has
                // finished.
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public static Rect toRect(RectF rect) {
        // Casts truncate toward zero, so 1.7 becomes 1 and -1.7 becomes -1.
        return new Rect((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
    }

    public static void showProgressAndRun(Activity activity, Runnable task, Handler handler) {
        // Any exception while building or showing the dialog is swallowed, and the task then never
        // starts.
        try {
            Dialog progress = new Dialog(activity, R.style.Theme_dialog);
            progress.setContentView(R.layout.camera_panel_progress);
            progress.setCancelable(false);
            progress.show();
            new Thread(new ProgressTask(activity, task, progress, handler)).start();
        } catch (Exception e) {
        }
    }

    private static class ProgressTask implements Runnable {
        private final Dialog dialog;
        private final Runnable task;
        private final Handler handler;
        private final Activity activity;

        public ProgressTask(Activity activity, Runnable task, Dialog dialog, Handler handler) {
            this.dialog = dialog;
            this.task = task;
            this.handler = handler;
            this.activity = activity;
        }

        @Override
        public void run() {
            try {
                task.run();
            } finally {
                // Posting from finally dismisses the dialog even when the task throws.
                handler.post(dismissAction);
            }
        }

        private final Runnable dismissAction = new Runnable() {

            @Override
            public void run() {
                // Skips dismissal once the activity is finishing or the dialog has no window.
                if (!activity.isFinishing() && dialog.getWindow() != null) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                    }
                }
            }

        };
    }

    private static int pendingCount = 0;
}
