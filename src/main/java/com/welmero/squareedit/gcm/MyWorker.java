/*
 * A WorkManager job that the messaging service enqueues when a data message arrives. On
 * WorkManager's background executor, doWork only logs a line and reports success.
 */
package com.welmero.squareedit.gcm;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class MyWorker extends Worker {

    /**
     * WorkManager builds the worker through this two-argument constructor, so its signature has to
     * stay as is.
     */
    public MyWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        Log.d("MyWorker", "Performing long running task in scheduled job");
        // success() reports the work done, so WorkManager never retries it.
        return ListenableWorker.Result.success();
    }
}
