/*
 * Checks that the open-source screen, started with no extras, loads the bundled open_source.html
 * asset into its WebView, and that the asset is packaged.
 */
package com.welmero.squareedit.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.welmero.squareedit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenSourceActivityTest {

  @Test
  public void webViewLoadsShippedNoticesPage() throws Exception {
    OpenSourceActivity activity = Robolectric.buildActivity(OpenSourceActivity.class).setup().get();
    WebView webView = activity.findViewById(R.id.webView);
    assertEquals("file:///android_asset/open_source.html", shadowOf(webView).getLastLoadedUrl());
    // open() throws if the file is not among the assets, so this line proves the page ships with
    // the app.
    activity.getAssets().open("open_source.html").close();
  }
}
