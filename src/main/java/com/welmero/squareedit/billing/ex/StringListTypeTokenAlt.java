/*
 * A second Gson TypeToken capturing ArrayList<String>, identical to StringListTypeToken.
 */
package com.welmero.squareedit.billing.ex;

import java.util.ArrayList;

public final class StringListTypeTokenAlt extends com.google.gson.reflect.TypeToken<ArrayList<String>> {
    StringListTypeTokenAlt() {
    }
}
