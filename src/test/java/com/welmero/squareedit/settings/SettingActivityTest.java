/*
 * Drives the settings screen through its RecyclerView of seven rows, in the order TITLES gives.
 * Tests click rows by position, then read the next started intent, the snackbar text and the
 * stored purchase flag. Purchase and restore run with no billing service and must report "Billing
 * error" without changing the flag. A purchase delivered through billingManager's update callback
 * removes ads only when the result is OK. Back returns the stored purchase flag to the caller.
 */
package com.welmero.squareedit.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.welmero.squareedit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import app.background.AppUtils;
import util.RateDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

  /**
   * Row titles in adapter order. The click positions in the tests index into this order, so
   * reordering the list means updating both.
   */
  private static final int[] TITLES = {R.string.setting_rate, R.string.setting_share, R.string.setting_policy,
      R.string.setting_feedback, R.string.setting_open_source, R.string.setting_purchase, R.string.setting_restore};

  private SettingActivity start() {
    // visible() attaches the window so the RecyclerView lays out and creates view holders. Idling
    // the looper runs work posted during setup.
    SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().visible().get();
    ShadowLooper.idleMainLooper();
    return activity;
  }

  private void click(SettingActivity activity, int position) {
    RecyclerView list = activity.findViewById(R.id.rvSettings);
    // The row must already be laid out, or findViewHolderForAdapterPosition returns null and this
    // line throws.
    list.findViewHolderForAdapterPosition(position).itemView.performClick();
    // Lets click handlers that post to the main looper finish before anything is asserted.
    ShadowLooper.idleMainLooper();
  }

  private static String snackbarText(SettingActivity activity) {
    // Reads the default message text view inside the Material snackbar the activity keeps in its
    // snackbar field.
    TextView text = activity.snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
    return text.getText().toString();
  }

  private static Intent next(Activity activity) {
    // getNextStartedActivity removes the intent it returns, so each call yields the next one, or
    // null when none is left.
    return shadowOf(activity).getNextStartedActivity();
  }

  @Test
  public void listShowsEveryActionAndOpensItsScreens() throws Exception {
    SettingActivity activity = start();
    RecyclerView list = activity.findViewById(R.id.rvSettings);
    assertEquals(TITLES.length, list.getAdapter().getItemCount());
    for (int i = 0; i < TITLES.length; i++) {
      // Each row's item view is itself the TextView.
      TextView row = (TextView) list.findViewHolderForAdapterPosition(i).itemView;
      assertEquals(activity.getString(TITLES[i]), row.getText().toString());
    }
    click(activity, 2);
    // The policy row's intent is replayed into OpenSourceActivity, which must then load
    // privacy_policy.html instead of its default page.
    OpenSourceActivity policy = Robolectric.buildActivity(OpenSourceActivity.class, next(activity)).setup().get();
    assertEquals("file:///android_asset/privacy_policy.html",
        shadowOf((WebView) policy.findViewById(R.id.webView)).getLastLoadedUrl());
    // Fails if privacy_policy.html is not packaged.
    policy.getAssets().open("privacy_policy.html").close();
    click(activity, 3);
    assertEquals(FeedbackActivity.class.getName(), next(activity).getComponent().getClassName());
    click(activity, 4);
    assertEquals(OpenSourceActivity.class.getName(), next(activity).getComponent().getClassName());
  }

  @Test
  public void backReturnsStoredPurchaseFlag() {
    // The flag is stored before the activity starts, so the back button has a true value to
    // return.
    AppUtils.setPurchased(RuntimeEnvironment.getApplication(), true);
    SettingActivity activity = start();
    activity.findViewById(R.id.back_btn).performClick();
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    // The caller receives the flag in the "is_purchased" extra with RESULT_OK.
    assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("is_purchased", false));
  }

  @Test
  public void socialButtonsOpenTheirPages() {
    SettingActivity activity = start();
    // Each social button must start ACTION_VIEW with its fixed page address.
    activity.findViewById(R.id.btnFacebook).performClick();
    Intent facebook = next(activity);
    assertEquals(Intent.ACTION_VIEW, facebook.getAction());
    assertEquals("https://www.facebook.com/123456789012345", facebook.getDataString());
    activity.findViewById(R.id.btnInstagram).performClick();
    Intent instagram = next(activity);
    assertEquals(Intent.ACTION_VIEW, instagram.getAction());
    assertEquals("http://instagram.com/_u/appstudio", instagram.getDataString());
  }

  @Test
  public void purchaseWithoutBillingServiceReportsErrorAndStaysUnpaid() {
    SettingActivity activity = start();
    // Position 5 is purchase. Billing cannot succeed here, so the snackbar must show an error and
    // the flag must stay false.
    click(activity, 5);
    assertTrue(snackbarText(activity).startsWith("Billing error"));
    assertFalse(AppUtils.isPurchased(activity));
  }

  @Test
  public void restoreWithoutBillingServiceReportsErrorAndKeepsStoredPurchase() {
    SettingActivity activity = start();
    // The flag is set after start, so this checks that a failed restore leaves an existing
    // purchase untouched.
    AppUtils.setPurchased(activity, true);
    click(activity, 6);
    assertTrue(snackbarText(activity).startsWith("Billing error"));
    assertTrue(AppUtils.isPurchased(activity));
  }

  @Test
  public void deliveredPurchaseRemovesAdsOnlyWhenCompleted() throws Exception {
    SettingActivity activity = start();
    // purchaseState 0 is what the billing library reports as PURCHASED, for the remove_ads
    // product.
    Purchase purchase = new Purchase(
        "{\"productId\":\"remove_ads\",\"purchaseState\":0,\"purchaseToken\":\"token\"}", "");
    // USER_CANCELED has response code 1, which appears in the snackbar text. With a null list
    // nothing is stored.
    activity.billingManager.onPurchasesUpdated(BillingResult.newBuilder()
        .setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED).build(), null);
    ShadowLooper.idleMainLooper();
    assertFalse(AppUtils.isPurchased(activity));
    assertTrue(snackbarText(activity).startsWith("Billing error 1"));

    // An OK result with the purchase sets is_ad_removed and stores the product ids as a JSON
    // array.
    activity.billingManager.onPurchasesUpdated(BillingResult.newBuilder()
        .setResponseCode(BillingClient.BillingResponseCode.OK).build(), Collections.singletonList(purchase));
    ShadowLooper.idleMainLooper();
    assertTrue(activity.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
        .getBoolean("is_ad_removed", false));
    assertEquals("[\"remove_ads\"]", activity.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
        .getString("_purchased_items_v2_", null));
    // The success message goes into a custom snack_textview, while the default snackbar text is
    // made INVISIBLE.
    TextView progress = activity.snackbar.getView().findViewById(R.id.snack_textview);
    assertEquals("You are Purchase Unlocked Pro....", progress.getText().toString());
    assertEquals(View.INVISIBLE, activity.snackbar.getView().findViewById(R.id.snackbar_text).getVisibility());
    assertTrue(activity.snackbar.isShownOrQueued());
  }

  @Test
  public void rateDialogOpensStorePage() {
    SettingActivity activity = start();
    // Row 0 opens RateDialog, and its positive button must open the store page for the app's own
    // package.
    click(activity, 0);
    RateDialog dialog = (RateDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertEquals("market://details?id=com.welmero.squareedit", next(activity).getDataString());
  }

  @Test
  public void shareStartsChooserWithStoreLink() {
    SettingActivity activity = start();
    // Row 1 wraps an ACTION_SEND in a chooser whose text contains the app's store link.
    click(activity, 1);
    Intent chooser = next(activity);
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)
        .contains("https://play.google.com/store/apps/details?id=com.welmero.squareedit"));
  }
}
