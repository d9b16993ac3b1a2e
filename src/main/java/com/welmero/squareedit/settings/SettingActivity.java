/*
 * A settings screen. A SettingsAdapter list sends taps to onItemAction, which opens the policy,
 * feedback or open-source screens, shares the store link, shows the rating dialog or starts
 * billing. onCreate runs in a fixed order: it registers the insets and back handlers, loads the
 * font and dialog before the views that use them, then creates and initializes the BillingManager,
 * whose callbacks update purchased, persist it through AppUtils and show snackbars on
 * listContainer. The back button and system back both go through finishWithResult, which returns
 * the stored purchase flag to the caller. The billing manager is released in onDestroy.
 */
package com.welmero.squareedit.settings;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.graphics.Insets;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.ProductDetails;
import com.google.android.material.snackbar.Snackbar;
import com.welmero.squareedit.R;

import java.util.ArrayList;
import java.util.Arrays;

import purchase.BillingListener;
import purchase.BillingManager;
import app.background.AppUtils;
import util.FontUtils;
import util.RateDialog;

public class SettingActivity extends AppCompatActivity implements View.OnClickListener,
    SettingsAdapter.OnItemClickListener {

  /**
   * Holds the last snackbar made. Only the -1 path of showSnackbar dismisses it before replacing
   * it.
   */
  Snackbar snackbar;
  LinearLayout listContainer;
  RelativeLayout rootLayout;
  AppCompatImageView homeButton;
  AppCompatImageView hiddenLogo;
  AppCompatTextView titleView;
  LinearLayout footerLayout;
  AppCompatImageView facebookButton;
  AppCompatImageView instagramButton;
  RecyclerView recyclerView;
  SettingsAdapter adapter;
  RateDialog rateDialog;
  Typeface typeface;
  /**
   * Starts false and changes only in onBillingRestored. It decides whether PURCHASE and RESTORE
   * start billing or only show a snackbar.
   */
  boolean purchased = false;
  /**
   * Assigned near the end of onCreate and released in onDestroy.
   */
  BillingManager billingManager = null;

  /**
   * An inner (non-static) class, so it can read the activity's adapter for the item count. The
   * outer edges get 6 dp and inner edges 3 dp, so two adjacent rows are 3 + 3 = 6 dp apart,
   * matching the ends. For example, with three rows: row 0 gets 6/3, row 1 gets 3/3, row 2 gets
   * 3/6 for top/bottom.
   */
  private class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private SpacingItemDecoration() {
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
      super.getItemOffsets(outRect, view, parent, state);
      // getChildAdapterPosition gives the adapter position of the view; a single-row list only takes the first-row
      // branch.
      if (parent.getChildAdapterPosition(view) == 0) {
        outRect.top = AppUtils.dpToPx(getApplicationContext(), 6);
        outRect.bottom = AppUtils.dpToPx(getApplicationContext(), 3);
      } else if (parent.getChildAdapterPosition(view) == SettingActivity.this.adapter.getItemCount() - 1) {
        outRect.top = AppUtils.dpToPx(getApplicationContext(), 3);
        outRect.bottom = AppUtils.dpToPx(getApplicationContext(), 6);
      } else {
        outRect.top = AppUtils.dpToPx(getApplicationContext(), 3);
        outRect.bottom = AppUtils.dpToPx(getApplicationContext(), 3);
      }
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    this.billingManager.release();
  }

  /**
   * Only -2 and -1 are handled; any other duration shows nothing.
   */
  private void showSnackbar(String messageText, int duration) {
    // -2 is the indefinite duration: a progress layout is added and the message view is hidden.
    if (duration == -2) {
      snackbar = Snackbar.make(this.listContainer, messageText, duration);
      Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
      snackbarLayout.setBackground(
          androidx.core.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.bg_progbar));
      ((AppCompatTextView) snackbarLayout.findViewById(R.id.snackbar_text)).setVisibility(View.INVISIBLE);
      View customLayout = LayoutInflater.from(this).inflate(R.layout.layout_snack_progress, null);
      AppCompatTextView textView = customLayout.findViewById(R.id.snack_textview);
      // typeface is null if font loading failed, and TextView.setTypeface(null) falls back to the
      // default font.
      textView.setTypeface(typeface);
      textView.setText(messageText);
      snackbarLayout.addView(customLayout, 0);
      snackbar.show();
    } else if (duration == -1) {
      if (snackbar != null) {
        snackbar.dismiss();
      }
      snackbar = Snackbar.make(this.listContainer, messageText, duration);
      snackbar.getView()
          .setBackground(
              androidx.core.content.ContextCompat.getDrawable(getApplicationContext(),
                  R.drawable.bg_progbar));
      snackbar.show();
    }
  }

  /**
   * Must run before initViews, which hands typeface to the adapter and the title. The dialog uses
   * the R.style.MyDialog theme.
   */
  private void initDialogAndFont() {
    this.rateDialog = new RateDialog(this, R.style.MyDialog);

    try {
      // If this throws, typeface stays null.
      this.typeface = FontUtils.getTypeface(this.getApplicationContext(), "fonts/AvenirLTStd-Roman.otf");
    } catch ( Exception e) {
      e.printStackTrace();
    }
  }


  private void initViews() {

    this.listContainer = (LinearLayout) findViewById(R.id.settings_container);
    this.homeButton = (AppCompatImageView) findViewById(R.id.back_btn);
    this.hiddenLogo = (AppCompatImageView) findViewById(R.id.submit_icon);
    this.hiddenLogo.setVisibility(View.GONE);
    this.titleView = (AppCompatTextView) findViewById(R.id.main_title);
    this.titleView.setText(R.string.settings_title);
    this.rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
    this.footerLayout = (LinearLayout) findViewById(R.id.footerLayout);


    this.facebookButton = (AppCompatImageView) findViewById(R.id.btnFacebook);
    this.instagramButton = (AppCompatImageView) findViewById(R.id.btnInstagram);
    this.facebookButton.setOnClickListener(this::onFacebookClick);
    this.instagramButton.setOnClickListener(this::onInstagramClick);
    // The adapter receives the typeface at construction, so a font loaded after this point would
    // not reach the rows.
    this.adapter = new SettingsAdapter(this.typeface);
    this.recyclerView = (RecyclerView) findViewById(R.id.rvSettings);
    this.recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
    this.recyclerView.setAdapter(this.adapter);
    this.recyclerView.addItemDecoration(new SpacingItemDecoration());
    this.adapter.setOnItemClickListener(this);
    this.homeButton.setColorFilter(
        androidx.core.content.ContextCompat.getColor(getApplicationContext(), R.color.white));
    // Routed to onClick, which matches the back_btn id and calls finishWithResult.
    this.homeButton.setOnClickListener(this);
    this.titleView.setTypeface(this.typeface);
  }

  private void onFacebookClick(View view) {
    openFacebook();
  }

  private void onInstagramClick(View view) {
    openInstagram();
  }

  /**
   * Opens the page in the installed app through its own URI scheme when the package is present,
   * otherwise in a browser. If either launch throws, for example because no activity handles the
   * intent, the web URL is tried once more, and a failure there is swallowed.
   */
  private void openFacebook() {
    try {
      if (AppUtils.isAppInstalled(getApplicationContext(), "com.facebook.katana")) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse("fb://page/123456789012345"));
        startActivity(intent);
        return;
      }
      Intent intent = new Intent("android.intent.action.VIEW",
          Uri.parse("https://www.facebook.com/123456789012345"));
      startActivity(intent);
    } catch ( Exception e) {
      Intent intent = new Intent("android.intent.action.VIEW",
          Uri.parse("https://www.facebook.com/123456789012345"));
      try {
        startActivity(intent);
      } catch (Exception ignored) {
      }
    }
  }

  private void openInstagram() {
    // The same http URI is used for the app and for the browser. When the app is installed, its
    // VIEW handler can claim that URI.
    String instagramUri = "http://instagram.com/_u/appstudio";
    try {
      if (AppUtils.isAppInstalled(getApplicationContext(), "com.instagram.android")) {

        Intent appIntent = new Intent("android.intent.action.VIEW");
        appIntent.setData(Uri.parse(instagramUri));
        startActivity(appIntent);
        return;
      }
      Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(instagramUri));
      startActivity(browserIntent);
    } catch ( Exception e) {
      Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(instagramUri));
      try {
        startActivity(browserIntent);
      } catch (Exception ignored) {
      }
    }
  }


  /**
   * Only itemId ITEM_TYPE_ACTION is handled; other ids are ignored. Each case returns, so no case
   * falls through to the next.
   */
  @Override
  public void onItemAction(int itemId, SettingItem.ItemAction action) {
    if (itemId == SettingItem.ITEM_TYPE_ACTION) {
      switch (action) {

        case RATE:
          this.rateDialog.show(this);
          return;
        case SHARE:
          try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            // The share text is the intro line with the app name, then the store listing URL built
            // from this package name, then two newlines.
            String intro = "\nLet me recommend you \"" + getString(R.string.app_name)
                + "\" application" + "\n\n";
            String shareText = new StringBuilder().append(intro).append(
                    "https://play.google.com/store/apps/details?id=").append(getPackageName()).append(" ")
                .append("\n\n").toString();
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(Intent.createChooser(shareIntent, "Recommend via..."));
            return;
          } catch ( Exception e) {
            e.printStackTrace();
            return;
          }
        case POLICY:
          // The show_policy extra makes OpenSourceActivity load the policy page and its title
          // instead of the open-source page.
          startActivity(new Intent(this, OpenSourceActivity.class).putExtra("show_policy", true));
          return;
        case FEEDBACK:
          startActivity(new Intent(this, FeedbackActivity.class));
          return;
        case OPEN_SOURCE:
          startActivity(new Intent(this, OpenSourceActivity.class));
          return;
        case PURCHASE:
          if (!this.purchased) {
            // Only the shown product id "remove_ads" is requested. In this file, the purchase flow
            // itself is launched from onBillingProductDetails when that callback reports true.
            this.billingManager.purchase("remove_ads", true);
            return;
          }
          showSnackbar("You already Purchase Unlocked Pro.", -1);
          return;
        case RESTORE:
          if (!this.purchased) {
            // The result arrives in onBillingRestored, which sets purchased.
            this.billingManager.restorePurchases();
            return;
          }
          showSnackbar("You already Purchase Unlocked Pro", -1);
          return;
        default:
          return;
      }
    }
  }

  @Override
  public void onClick(View view) {
    if (view.getId() == R.id.back_btn) {
      finishWithResult();
    }
  }

  private void finishWithResult() {
    Intent resultIntent = new Intent();
    // The flag is read from AppUtils, not from the purchased field, so the caller gets the stored
    // state. RESULT_OK is always set, whatever that state is.
    resultIntent.putExtra("is_purchased", AppUtils.isPurchased(getApplicationContext()));
    setResult(RESULT_OK, resultIntent);
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    EdgeToEdge.enable(this);
    setContentView(R.layout.activity_setting);

    // Handle insets for this layout (not global)
    ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.settings_container), (v, insets) -> {
      Insets barInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
      v.setPadding(barInsets.left, barInsets.top, barInsets.right, barInsets.bottom);
      // Returning the insets unconsumed lets the container's children see them as well.
      return insets;
    });

    // Back handling: invoked-callback on API 33+, dispatcher callback below that
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // Both branches call finishWithResult, so system back returns the same result as the header
      // back button.
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
          OnBackInvokedDispatcher.PRIORITY_DEFAULT,
          new OnBackInvokedCallback() {
            @Override
            public void onBackInvoked() {
              finishWithResult();
            }
          }
      );
    } else {
      getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
          finishWithResult();
        }
      });
    }

    // The font has to be loaded before initViews passes it to the adapter and the title.
    initDialogAndFont();
    initViews();

    // Created after the views exist, because its callbacks show snackbars on listContainer. Each
    // override calls super before its own handling.
    this.billingManager = new BillingManager(this, new BillingListener() {
      @Override
      public void onBillingInitialized(boolean isInitialized) {
        super.onBillingInitialized(isInitialized);
        Log.d("SettingActivity", "onBillingInitialized: " + isInitialized);
      }

      @Override
      public void onBillingInitializedError(String error) {
        super.onBillingInitializedError(error);
        Log.d("SettingActivity", "onBillingInitializedError: " + error);
      }

      @Override
      public void onBillingError(String message) {
        super.onBillingError(message);
        Log.d("SettingActivity", "onBillingError: " + message);
        // Billing error text is shown to the user as a short snackbar.
        SettingActivity.this.showSnackbar(message, -1);
      }

      @Override
      public void onBillingProductDetails(ProductDetails productDetail, boolean isPurchased) {
        super.onBillingProductDetails(productDetail, isPurchased);
        Log.d("SettingActivity", "onBillingProductDetails: " + productDetail.getProductId() + " - " + isPurchased);
        // A true flag launches the purchase flow for that product, with this activity as host.
        if (isPurchased) {
          SettingActivity.this.billingManager.launchPurchaseFlow(SettingActivity.this, productDetail);
        }
      }

      @Override
      public void onBillingRestored(boolean isRestored, ArrayList iterable) {
        super.onBillingRestored(isRestored, iterable);
        Log.d("SettingActivity", "onBillingRestored: " + isRestored + " - " + Arrays.toString(
            iterable.toArray()));
        // The restore flag is stored both in the field and through AppUtils, so a false result
        // also overwrites the stored state with false.
        SettingActivity.this.purchased = isRestored;
        AppUtils.setPurchased(SettingActivity.this.getApplicationContext(), SettingActivity.this.purchased);
        if (isRestored) {
          SettingActivity.this.showSnackbar("Purchase Restored successfully.", -1);
        }
      }

      @Override
      public void onBillingItemPurchased(String purchase) {
        super.onBillingItemPurchased(purchase);
        Log.d("SettingActivity", "onBillingItemPurchased: " + purchase);
        // -2 shows the indefinite progress snackbar. In this file only a later -1 snackbar
        // dismisses it.
        SettingActivity.this.showSnackbar("You are Purchase Unlocked Pro....", -2);
      }
    });

    // Called last, once the listener above is attached, so every callback has a receiver.
    this.billingManager.initialize(true);
  }

}
