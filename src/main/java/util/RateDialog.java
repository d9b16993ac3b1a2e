/*
 * The title and message are set when the dialog is built, while the buttons are set in
 * show(Activity) because their actions need the activity. The positive button opens the store page
 * and the negative one dismisses the dialog.
 */
package util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.welmero.squareedit.R;

/**
 * Asks the user to rate the app; "Rate now" opens the app's store page.
 */
public class RateDialog extends AlertDialog {

  public RateDialog(Context context, int themeResId) {
    super(context, themeResId);
    setTitle(R.string.rate_title);
    setMessage(context.getString(R.string.rate_message));
  }

  public void show(Activity activity) {
    // A finishing activity can no longer host a window, so in that case the dialog is not shown.
    if (activity.isFinishing()) {
      return;
    }
    setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.rate_now),
        (dialog, which) -> openStore(activity));
    setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.rate_later),
        (dialog, which) -> dismiss());
    show();
  }

  private void openStore(Activity activity) {
    String packageName = activity.getPackageName();
    try {
      // The market scheme opens the store app; when no app handles it, ActivityNotFoundException
      // switches to the web page for the same package.
      activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    } catch (ActivityNotFoundException e) {
      activity.startActivity(new Intent(Intent.ACTION_VIEW,
          Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
    }
  }
}
