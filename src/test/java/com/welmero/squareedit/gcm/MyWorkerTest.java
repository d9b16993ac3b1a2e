/*
 * Runs MyWorker once through a test WorkManager and checks that it ends in the SUCCEEDED state.
 */
package com.welmero.squareedit.gcm;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyWorkerTest {
  @Test
  public void workSucceeds() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // SynchronousExecutor runs the worker on the calling thread while the request is enqueued. The
    // state is therefore final when the assertion reads it, instead of possibly still ENQUEUED or
    // RUNNING.
    WorkManagerTestInitHelper.initializeTestWorkManager(context,
        new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(MyWorker.class).build();
    WorkManager workManager = WorkManager.getInstance(context);
    // get() blocks until the enqueue operation has completed.
    workManager.enqueue(request).getResult().get();
    assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(request.getId()).get().getState());
  }
}
