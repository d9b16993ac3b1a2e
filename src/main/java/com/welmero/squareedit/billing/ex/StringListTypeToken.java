/*
 * A Gson TypeToken that captures the generic type ArrayList<String> for deserialization.
 */
package com.welmero.squareedit.billing.ex;

import java.util.ArrayList;

public final class StringListTypeToken extends com.google.gson.reflect.TypeToken<ArrayList<String>> {
    /**
     * Package-private, so only this package can create the token.
     */
    StringListTypeToken() {
    }
}
