// Stand-in for nanotasks (com.fabiendevos:nanotasks), which is not served here: a small working
// replacement. The work runs on a new background thread; its result or exception is then handed
// to the completion on the main thread, unless the context is gone by then (an activity that is
// finishing or destroyed, or a context no longer referenced), in which case nothing is called.
package com.nanotasks;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

public final class Tasks {

    private Tasks() {
    }

    public static <T> void executeInBackground(Context context, final BackgroundWork<T> backgroundWork, final Completion<T> completion) {
        final WeakReference<Context> contextReference = new WeakReference<>(context);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                T result = null;
                Exception exception = null;
                try {
                    result = backgroundWork.doInBackground();
                } catch (Exception e) {
                    exception = e;
                }
                final T finalResult = result;
                final Exception finalException = exception;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Context context = contextReference.get();
                        if (context == null || isGone(context)) {
                            return;
                        }
                        if (finalException == null) {
                            completion.onSuccess(context, finalResult);
                        } else {
                            completion.onError(context, finalException);
                        }
                    }
                });
            }
        }, "nanotasks").start();
    }

    private static boolean isGone(Context context) {
        if (!(context instanceof Activity)) {
            return false;
        }
        Activity activity = (Activity) context;
        return activity.isFinishing() || (Build.VERSION.SDK_INT >= 17 && activity.isDestroyed());
    }
}
