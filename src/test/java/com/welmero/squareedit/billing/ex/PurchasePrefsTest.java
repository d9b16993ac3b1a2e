/*
 * Checks that PurchasePrefs writes into the shared "app_preferences" file. The ad-removed flag
 * must go from its default false to true, and the purchased item list must be stored as JSON under
 * the v2 key and read back in the same order.
 */
package com.welmero.squareedit.billing.ex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import org.robolectric.RuntimeEnvironment;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchasePrefsTest {
  @Test
  public void storesAdRemovedFlagAndPurchasedItems() {
    Context context = RuntimeEnvironment.getApplication();
    // Opens the same preferences file that PurchasePrefs writes to, so the assertions see its
    // writes directly.
    SharedPreferences prefs = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
    // The flag starts out absent, so the default false comes back before markAdRemoved runs.
    assertFalse(prefs.getBoolean("is_ad_removed", false));
    PurchasePrefs.markAdRemoved(context);
    assertTrue(prefs.getBoolean("is_ad_removed", false));

    PurchasePrefs.savePurchasedItems(context, new ArrayList<>(List.of("remove_ads", "pro")));
    // The token's type tells Gson to build an ArrayList of strings rather than a raw list.
    ArrayList<String> items = new Gson().fromJson(
        prefs.getString("_purchased_items_v2_", null), new StringListTypeToken().getType());
    assertEquals(List.of("remove_ads", "pro"), items);
  }
}
