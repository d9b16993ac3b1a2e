/*
 * A screen that shows one web page. computeBannerPadding must run before setupViews, because the
 * back button's padding is derived from bannerPadding. setupViews then hides the second header
 * icon, sets the title and loads the page's URL from string resources. After that the regular font
 * is applied to the title.
 */
package com.welmero.squareedit.settings;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.welmero.squareedit.R;

import app.background.AppUtils;
import util.FontUtils;

/**
 * Shows the open-source notice page, or with "show_policy" the privacy policy, in a WebView under
 * a header with a back button.
 */
public class OpenSourceActivity extends AppCompatActivity {

  AppCompatImageView backButton;
  AppCompatImageView hiddenIcon;
  /**
   * 8% of the screen height in pixels, set by computeBannerPadding.
   */
  int bannerPadding;
  AppCompatTextView titleView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_opensource);
    computeBannerPadding();
    setupViews();

    try {
      Typeface regularTypeface = FontUtils.getTypeface(this.getApplicationContext(),
          "fonts/AvenirLTStd-Roman.otf");

      titleView.setTypeface(regularTypeface);
    } catch ( Exception e) {
      e.printStackTrace();
    }
  }

  private void computeBannerPadding() {

    int screenHeight = getResources().getDisplayMetrics().heightPixels;

    // 8% of screen height
    bannerPadding = (screenHeight * 8) / 100;
  }

  private void onBackButtonClick(View view) {
    finish();
  }


  private void setupViews() {
    backButton = (AppCompatImageView) findViewById(R.id.back_btn);
    hiddenIcon = (AppCompatImageView) findViewById(R.id.submit_icon);
    hiddenIcon.setVisibility(View.GONE);
    backButton.setOnClickListener(this::onBackButtonClick);
    // With bannerPadding 192, 192 / 1.5 = 128.0, cast to 128 before AppUtils.computePadding
    // converts it. The result is used on all four sides.
    int padding = AppUtils.computePadding(getApplicationContext(), (int) (bannerPadding / 1.5));
    backButton.setPadding(padding, padding, padding, padding);

    titleView = (AppCompatTextView) findViewById(R.id.main_title);
    // Without the extra, the flag defaults to false and the open-source page is shown.
    boolean showPolicy = getIntent().getBooleanExtra("show_policy", false);
    titleView.setText(showPolicy ? R.string.setting_policy : R.string.open_source_title);

    WebView webView = (WebView) findViewById(R.id.webView);
    webView.loadUrl(getString(showPolicy ? R.string.policy_url : R.string.open_source_url));
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Every link the user taps is loaded in this same WebView. Returning true stops the system
        // from handing the URL to another app.
        webView.loadUrl(String.valueOf(request.getUrl()));
        return true;
      }
    });
  }
}
