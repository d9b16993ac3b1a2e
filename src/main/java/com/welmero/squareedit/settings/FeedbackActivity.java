/*
 * A feedback form that sends the user's message by email together with device and app details.
 * onCreate binds the views, wires the send button, the send icon and the back button, and fills
 * debugInfo with version, device and permission lines once. Either send control goes through
 * sendFeedback, which checks the message, appends it to debugInfo and launches an ACTION_SEND
 * intent through emailLauncher. When the launched activity returns, onEmailResult shows a toast
 * and closes the screen.
 */
package com.welmero.squareedit.settings;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;
import androidx.core.graphics.Insets;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.welmero.squareedit.R;

import java.util.List;

import app.background.AppUtils;
import util.FontUtils;

public class FeedbackActivity extends AppCompatActivity {

  RelativeLayout rootLayout;

  AppCompatImageView sendIcon, backButton;

  AppCompatTextView titleView, headerText;
  AppCompatEditText messageInput;

  AppCompatButton sendButton;
  /**
   * Built in onCreate and read by sendFeedback. If the package lookup throws, it keeps only the
   * lines appended before the exception.
   */
  private StringBuilder debugInfo;

  /**
   * registerForActivityResult must run before the activity reaches STARTED, which this field
   * initializer guarantees. Results are routed to onEmailResult.
   */
  private final ActivityResultLauncher<Intent> emailLauncher = registerForActivityResult(
      new StartActivityForResult(),
      this::onEmailResult
  );

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    EdgeToEdge.enable(this);
    setContentView(R.layout.activity_fb);

    // Apply the system bar insets as padding
    ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.navigation_view), (v, insets) -> {
      Insets barInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
      // This overwrites any padding the layout gave the view with the bar sizes. Returning the
      // insets unconsumed lets child views receive them too.
      v.setPadding(barInsets.left, barInsets.top, barInsets.right, barInsets.bottom);
      return insets;
    });

    rootLayout = findViewById(R.id.rootLayout);
    headerText = findViewById(R.id.txtFeedbackHead);
    sendButton = (AppCompatButton) findViewById(R.id.btnSend);
    backButton = (AppCompatImageView) findViewById(R.id.back_btn);
    sendIcon = (AppCompatImageView) findViewById(R.id.submit_icon);
    titleView = (AppCompatTextView) findViewById(R.id.main_title);
    titleView.setText(getString(R.string.submit_feedback));
    messageInput = (AppCompatEditText) findViewById(R.id.edt_message);
    sendIcon.setImageResource(R.drawable.app_btn_send);


    // The button and the send icon both call sendFeedback, so the two behave identically.
    sendButton.setOnClickListener(this::onSendButtonClick);
    backButton.setOnClickListener(this::onBackButtonClick);
    sendIcon.setOnClickListener(this::onSendIconClick);

    debugInfo = new StringBuilder();
    try {
      PackageManager pm = getPackageManager();
      String packageName = getPackageName();
      PackageInfo pi = pm.getPackageInfo(packageName, 0);
      String appVersion = pi.versionName;
      int versionCode = pi.versionCode;

      debugInfo.append("App: ").append(getString(R.string.app_name)).append("\n");
      debugInfo.append("Version: ").append(appVersion).append("\n");
      debugInfo.append("Version Code: ").append(versionCode).append("\n");
      // The suffix is "001" when AppUtils reports a purchase and "000" otherwise.
      debugInfo.append("App Client: ").append("#113899_")
          .append(AppUtils.isPurchased(getApplicationContext()) ? "001" : "000").append("\n");
      debugInfo.append("MODEL: ").append(Build.MODEL).append("\n");
      debugInfo.append("Manufacture: ").append(Build.MANUFACTURER).append("\n");
      debugInfo.append("Brand: ").append(Build.BRAND).append("\n");
      debugInfo.append("SDK: ").append(Build.VERSION.SDK_INT).append("\n");
      debugInfo.append("BOARD: ").append(Build.BOARD).append("\n");
      debugInfo.append("Android Version Code: ").append(Build.VERSION.RELEASE).append("\n");
      // The write and read storage permissions are reported as true or false, each taken from a
      // separate checkSelfPermission call.
      boolean writePermission = (checkSelfPermission(
          Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager
          .PERMISSION_GRANTED);
      boolean readPermission = (checkSelfPermission(
          Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager
          .PERMISSION_GRANTED);
      debugInfo.append("Permission Write: ").append(writePermission).append("\n");
      debugInfo.append("Permission Read: ").append(readPermission).append("\n");
    } catch (Exception e) {
      e.printStackTrace();
    }

    // This runs after the views are bound, since it sets the font on four of them.
    applyTypeface();
  }

  private void applyTypeface() {
    // If getTypeface throws, none of the four views gets the font. If a later setter throws, the
    // views before it keep the new font.
    try {
      Typeface regularTypeface = FontUtils.getTypeface(this.getApplicationContext(),
          "fonts/AvenirLTStd-Roman.otf");

      titleView.setTypeface(regularTypeface);
      headerText.setTypeface(regularTypeface);
      messageInput.setTypeface(regularTypeface);
      sendButton.setTypeface(regularTypeface);

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void onSendButtonClick(View view) {
    sendFeedback();
  }

  private void onBackButtonClick(View view) {
    finish();
  }

  private void onSendIconClick(View view) {
    sendFeedback();
  }

  /**
   * getPackageInfo throws NameNotFoundException when the named package is not installed, and that
   * exception becomes false here.
   */
  private boolean isGmailInstalled() {
    PackageManager pm = this.getApplicationContext().getPackageManager();
    try {
      pm.getPackageInfo("com.google.android.gm", PackageManager.GET_ACTIVITIES);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  /**
   * The result code is ignored, so backing out of the mail composer without sending still shows
   * the toast and closes this screen.
   */
  private void onEmailResult(ActivityResult result) {
    Toast.makeText(getApplicationContext(), R.string.let_get_feedback, Toast.LENGTH_SHORT).show();
    finish();
  }

  /**
   * Validates and submits the feedback.
   */
  private void sendFeedback() {
    // Trimming makes whitespace-only input count as empty. For example, "   " becomes "" and only
    // shows the hint toast, without launching anything.
    if (messageInput.getText() == null) {
      return;
    }
    String message = messageInput.getText().toString().trim();
    if (message.isEmpty()) {
      Toast.makeText(this.getApplicationContext(), R.string.fb_hint, Toast.LENGTH_SHORT).show();
      return;
    }
    String debugMessage = "Message: " + message;
    // The message is appended after the device lines, separated by a newline, and the whole
    // builder becomes the mail body below.
    debugInfo.append("\n").append(debugMessage);
    String emailSubject = "Android: Request - " + getString(R.string.app_name);

    if (isGmailInstalled()) {
      Intent emailIntent = new Intent(Intent.ACTION_SEND);
      emailIntent.setType("text/plain");
      PackageManager packageManager = getPackageManager();
      List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(emailIntent, 0);
      ResolveInfo gmailResolveInfo = null;
      // Every text/plain ACTION_SEND handler is checked. A later match overwrites an earlier one,
      // so the last activity whose package ends in ".gm" or whose class name contains "gmail"
      // (case-insensitive) is used.
      for (ResolveInfo info : resolveInfos) {

        if ((info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name
            .toLowerCase().contains("gmail"))) {
          gmailResolveInfo = info;
        }
      }
      // With no match, the intent stays implicit and the system decides which handler opens it.
      if (gmailResolveInfo != null) {
        emailIntent.setClassName(gmailResolveInfo.activityInfo.packageName,
            gmailResolveInfo.activityInfo.name);
      }
      emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{
          "feedback@appstudio.example"
      });
      emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
      emailIntent.putExtra(Intent.EXTRA_TEXT, debugInfo.toString());

      // The intent is launched directly, with no chooser wrapper; the result still reaches
      // onEmailResult.
      emailLauncher.launch(emailIntent);
    } else {
      Intent emailIntent = new Intent(Intent.ACTION_SEND);
      emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{
          "feedback@appstudio.example"
      });
      emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
      emailIntent.putExtra(Intent.EXTRA_TEXT, debugInfo.toString());
      emailIntent.setType("text/plain");

      // Without that mail package, the user picks any text/plain sender from a chooser whose title
      // comes from R.string.support_choose.
      emailLauncher.launch(Intent.createChooser(emailIntent, getString(R.string.support_choose)));
    }

  }
}
