/*
 * The manager is the purchase listener of its own BillingClient, so a purchase started by
 * launchPurchaseFlow ends in onPurchasesUpdated rather than in a callback of the call itself. The
 * expected order is initialize, then purchase, then launchPurchaseFlow once
 * onBillingProductDetails says launch; the queries rely on the connection that initialize starts,
 * and release ends it. Both restorePurchases and onPurchasesUpdated pass found products to store,
 * and every outcome, including errors, reaches the caller only through the listener.
 */
package purchase;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.welmero.squareedit.billing.ex.PurchasePrefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.background.AppUtils;

/**
 * Buys and restores one-time products through Google Play Billing and reports to a
 * {@link BillingListener}. Completed purchases are stored through PurchasePrefs and AppUtils.
 */
public class BillingManager implements PurchasesUpdatedListener {

  /**
   * Used as the context for the client and for storing purchases; launchPurchaseFlow takes its own
   * activity for the Play sheet.
   */
  private final Activity activity;
  private final BillingListener listener;
  private final BillingClient billingClient;

  /**
   * The client is built here but not connected until initialize runs; pending one-time purchases
   * are enabled, and later only PURCHASED ones are stored.
   */
  public BillingManager(Activity activity, BillingListener listener) {
    this.activity = activity;
    this.listener = listener;
    this.billingClient = BillingClient.newBuilder(activity)
        .setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build();
  }

  /**
   * Connects to Play; with restoreOnConnect the owned purchases are restored once connected.
   */
  public void initialize(boolean restoreOnConnect) {
    billingClient.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(BillingResult result) {
        // A failed setup goes to the error callback, and no restore is attempted even when
        // restoreOnConnect is set.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
          listener.onBillingInitializedError(message(result));
          return;
        }
        listener.onBillingInitialized(true);
        if (restoreOnConnect) {
          restorePurchases();
        }
      }

      @Override
      public void onBillingServiceDisconnected() {
        // A lost connection is reported through the same callback as a successful setup, with
        // false.
        listener.onBillingInitialized(false);
      }
    });
  }

  /**
   * Queries the in-app product and hands its details to the listener together with launch.
   */
  public void purchase(String productId, boolean launch) {
    QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
        .setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
            .setProductId(productId)
            .setProductType(BillingClient.ProductType.INAPP)
            .build()))
        .build();
    billingClient.queryProductDetailsAsync(params, (result, detailsList) -> {
      // An OK answer with an empty list, as for an unknown product id, is also reported as an
      // error; only the first entry is used, since exactly one product was asked for.
      if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && !detailsList.isEmpty()) {
        listener.onBillingProductDetails(detailsList.get(0), launch);
      } else {
        listener.onBillingError(message(result));
      }
    });
  }

  public void launchPurchaseFlow(Activity activity, ProductDetails productDetails) {
    BillingFlowParams params = BillingFlowParams.newBuilder()
        .setProductDetailsParamsList(Collections.singletonList(
            BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build()))
        .build();
    // This only opens the Play purchase sheet; the purchase's outcome arrives later in
    // onPurchasesUpdated, so only a failure to launch is reported here.
    BillingResult result = billingClient.launchBillingFlow(activity, params);
    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
      listener.onBillingError(message(result));
    }
  }

  /**
   * Reports restored when Play lists a purchased in-app product, with the ids of those products;
   * an error answer from Play goes to onBillingError.
   */
  public void restorePurchases() {
    QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
        .setProductType(BillingClient.ProductType.INAPP)
        .build();
    billingClient.queryPurchasesAsync(params, (result, purchases) -> {
      if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
        listener.onBillingError(message(result));
        return;
      }
      // A purchase can list several products, and all of them are collected. For example, one
      // PURCHASED purchase of "pro" and one PENDING purchase give ["pro"] and a restored result of
      // true.
      ArrayList<String> productIds = new ArrayList<>();
      for (Purchase purchase : purchases) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
          productIds.addAll(purchase.getProducts());
        }
      }
      // Nothing is written when nothing is found, but the listener is still told, with false and
      // an empty list.
      if (!productIds.isEmpty()) {
        store(productIds);
      }
      listener.onBillingRestored(!productIds.isEmpty(), productIds);
    });
  }

  public void release() {
    billingClient.endConnection();
  }

  @Override
  public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
    // Any non-OK code, a cancelled flow included, becomes onBillingError, and so does an OK answer
    // with no purchase list.
    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
      listener.onBillingError(message(result));
      return;
    }
    for (Purchase purchase : purchases) {
      // Pending purchases are skipped, so they are neither acknowledged nor stored here.
      if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
        continue;
      }
      // Play refunds purchases that stay unacknowledged; the result of the acknowledgement is not
      // checked.
      if (!purchase.isAcknowledged()) {
        billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.getPurchaseToken()).build(), ackResult -> {
        });
      }
      // The products are stored before the acknowledgement completes, and the listener gets only
      // the first product id.
      store(new ArrayList<>(purchase.getProducts()));
      listener.onBillingItemPurchased(purchase.getProducts().get(0));
    }
  }

  /**
   * Each call makes the same three writes whatever the product ids are, so any stored product also
   * marks ads as removed.
   */
  private void store(ArrayList<String> productIds) {
    PurchasePrefs.markAdRemoved(activity);
    PurchasePrefs.savePurchasedItems(activity, productIds);
    AppUtils.setPurchased(activity, true);
  }

  /**
   * Gives, for example, "Billing error 3: " followed by Play's debug text.
   */
  private static String message(BillingResult result) {
    return "Billing error " + result.getResponseCode() + ": " + result.getDebugMessage();
  }
}
