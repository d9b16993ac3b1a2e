/*
 * Drives the messaging service through three steps in order, with WorkManager in test mode, and
 * state carries from one step to the next. A data-only message must enqueue one MyWorker job and
 * post no notification. A notification message built from gcm.n.* keys must post a notification
 * whose title and text come from the message and whose tap opens HomeActivity, and it must not
 * enqueue more work. A new token must be logged under the service's tag.
 */
package com.welmero.squareedit.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;

import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.messaging.RemoteMessage;
import com.welmero.squareedit.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    @Test
    public void dataMessageEnqueuesWorkerNotificationMessageOpensHomeTokenAccepted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The test WorkManager is installed before the service runs, so work it enqueues can be
        // queried by tag afterwards.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // setupService creates the service and runs its onCreate, as the system would before
        // delivering messages.
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);

        Bundle data = new Bundle();
        data.putString("from", "sender");
        data.putString("pack", "animals");
        service.onMessageReceived(new RemoteMessage(data));
        // WorkManager tags every request with its worker's class name, so this counts the MyWorker
        // jobs. Exactly one is expected.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag(MyWorker.class.getName()).get().size());
        // A data-only message must not post anything.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // A notification message as FCM delivers it: the gcm.n.* keys.
        Bundle message = new Bundle();
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "New stickers");
        message.putString("gcm.n.body", "Spring pack is out");
        service.onMessageReceived(new RemoteMessage(message));
        // Index 0 is the first and only notification posted so far.
        Notification posted = shadowOf(notifications).getNotification(0);
        assertEquals("New stickers", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Spring pack is out", posted.extras.getString(Notification.EXTRA_TEXT));
        // The content intent must name HomeActivity as its component, so tapping the notification
        // opens that screen.
        assertEquals(HomeActivity.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        // The count is still one, which shows the notification message did not enqueue a second
        // job.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag(MyWorker.class.getName()).get().size());

        service.onNewToken("token-1");
        // onNewToken is checked only through the log line it writes under the service's tag.
        assertTrue(ShadowLog.getLogsForTag("MyFirebaseMsgService").stream()
                .anyMatch(log -> log.msg.equals("Refreshed token: token-1")));
    }
}
