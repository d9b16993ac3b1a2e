package purchase;

import com.android.billingclient.api.ProductDetails;

import java.util.ArrayList;

/**
 * Callbacks of {@link BillingManager}; each does nothing until a caller overrides it.
 */
public class BillingListener {

  /**
   * Also called with false when the service disconnects after a successful setup.
   */
  public void onBillingInitialized(boolean isInitialized) {
  }

  public void onBillingInitializedError(String error) {
  }

  public void onBillingError(String message) {
  }

  /**
   * isPurchased carries the flag given to {@link BillingManager#purchase}: true asks the listener
   * to start the purchase flow.
   */
  public void onBillingProductDetails(ProductDetails productDetail, boolean isPurchased) {
  }

  /**
   * isRestored is true only when productIds is non-empty; pending purchases are never included.
   */
  public void onBillingRestored(boolean isRestored, ArrayList<String> productIds) {
  }

  public void onBillingItemPurchased(String productId) {
  }
}
