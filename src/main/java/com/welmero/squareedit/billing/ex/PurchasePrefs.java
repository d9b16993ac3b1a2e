/*
 * Static helpers that write purchase state into the private "app_preferences" SharedPreferences
 * file. One sets the ad-removed flag and the other stores a list as a JSON string. Both commit
 * with apply(), which updates the in-memory values at once and writes to disk asynchronously.
 */
package com.welmero.squareedit.billing.ex;

import android.content.Context;

import java.util.ArrayList;

public abstract class PurchasePrefs {

    private static String[] backgroundCategories = {"creative_backgrounds", "nature_backgrounds", "poster_mockup", "dreamy_backgrounds",
            "artistic_backgrounds", "floral_texture_backgrounds", "grunge_backgrounds", "cloudy_backgrounds", "autumn_backgrounds",
            "christmas_backgrounds", "light_backgrounds", "love_backgrounds", "night_backgrounds", "paper_backgrounds", "texture_backgrounds",
            "water_color_backgrounds", "geometric_backgrounds", "space_backgrounds", "spring_backgrounds", "star_backgrounds", "winter_backgrounds"};


    /**
     * Only ever writes true; nothing in this class clears the flag.
     */
    public static final void markAdRemoved(Context context) {
        context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE).edit().putBoolean("is_ad_removed", true).apply();
    }


    /**
     * Gson writes the raw list as a JSON array under "_purchased_items_v2_". Reading it back as
     * strings needs a type token, because the list type carries no element type here.
     */
    public static final void savePurchasedItems(Context context, ArrayList list) {
        context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
                .edit()
                .putString("_purchased_items_v2_", new com.google.gson.Gson().toJson(list))
                .apply();
    }

}
