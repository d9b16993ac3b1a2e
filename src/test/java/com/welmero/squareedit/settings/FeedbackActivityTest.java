/*
 * Exercises the feedback screen. A message made only of spaces shows the fb_hint toast and starts
 * nothing. A real message starts an ACTION_SEND email wrapped in a chooser, whose text holds a
 * client tag and the version name and code and ends with the message. A cancelled chooser result
 * shows the let_get_feedback toast and finishes the screen. When a package whose compose activity
 * accepts plain-text ACTION_SEND is installed, the email targets that activity directly instead of
 * a chooser.
 */
package com.welmero.squareedit.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.widget.EditText;

import com.welmero.squareedit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

  @Test
  public void emptyMessageShowsHintAndStartsNothing() {
    FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
    ((EditText) activity.findViewById(R.id.edt_message)).setText("   ");
    // The text is three spaces, so this checks that blank input counts as empty, not only
    // zero-length input.
    activity.findViewById(R.id.btnSend).performClick();
    assertEquals(activity.getString(R.string.fb_hint), ShadowToast.getTextOfLatestToast());
    // A null result means no activity was started.
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void messageStartsEmailWithDebugInfoAndResultClosesScreen() {
    FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
    ((EditText) activity.findViewById(R.id.edt_message)).setText("Great app");
    // The submit icon sends just as btnSend does in the other tests.
    activity.findViewById(R.id.submit_icon).performClick();
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    // The chooser carries the actual email intent in EXTRA_INTENT.
    Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, email.getAction());
    String text = email.getStringExtra(Intent.EXTRA_TEXT);
    assertTrue(text.contains("App Client: #113899_000"));
    // The version lines sit next to each other, each ending in a newline.
    assertTrue(text.contains("Version: 1.0\nVersion Code: 1\n"));
    // The user's message comes last, after its own label on a new line.
    assertTrue(text.endsWith("\nMessage: Great app"));

    // Hands a cancelled result back for the chooser. Even a cancel must lead to the toast and to
    // finishing.
    shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
    // Runs work posted to the main looper, so the toast and finish have happened before the
    // asserts.
    ShadowLooper.idleMainLooper();
    assertEquals(activity.getString(R.string.let_get_feedback), ShadowToast.getTextOfLatestToast());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void withGmailTheEmailGoesStraightToGmail() throws Exception {
    ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    PackageInfo gmail = new PackageInfo();
    gmail.packageName = "com.google.android.gm";
    // Installing the package and an activity that accepts plain-text ACTION_SEND makes the
    // activity's package-manager lookups find it.
    pm.installPackage(gmail);
    ComponentName compose = new ComponentName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
    pm.addActivityIfNotPresent(compose);
    pm.addIntentFilterForActivity(compose, new IntentFilter(Intent.ACTION_SEND, "text/plain"));
    FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
    ((EditText) activity.findViewById(R.id.edt_message)).setText("Hi");
    activity.findViewById(R.id.btnSend).performClick();
    Intent email = shadowOf(activity).getNextStartedActivity();
    // The intent names the compose activity explicitly, and no chooser wraps it.
    assertEquals(compose, email.getComponent());
    assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nMessage: Hi"));
  }
}
