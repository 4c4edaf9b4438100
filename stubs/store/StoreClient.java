// Stands in for the store's billing service. It answers unpaid: no purchases, and every purchase
// flow ends with NOT_PAID. Only tests replace purchaseFlow with one that answers OK.
package store;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps a per-instance connected flag that connect sets and endConnection clears; each query and
 * purchase call throws IllegalStateException while it is clear, and the static purchaseFlow is
 * shared by every instance.
 */
public class StoreClient {
    public static final int OK = 0;
    public static final int NOT_PAID = 1;

    public interface PurchaseFlow {
        Result launch(Activity activity, String productJson);
    }

    public static final PurchaseFlow UNPAID = (activity, json) -> new Result(NOT_PAID, "Purchase not paid");
    public static PurchaseFlow purchaseFlow = UNPAID;

    private final List<String> purchased = new ArrayList<>();
    private boolean connected;

    public static class Result {
        public final int code;
        public final String message;

        public Result(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    public void connect(Runnable onConnected) {
        connected = true;
        onConnected.run();
    }

    public void endConnection() {
        connected = false;
    }

    public List<String> queryPurchases() {
        checkConnected();
        return new ArrayList<>(purchased);
    }

    public List<String> queryProductDetails(List<String> productIds) {
        checkConnected();
        List<String> details = new ArrayList<>();
        for (String id : productIds) {
            details.add("{\"productId\":" + JSONObject.quote(id) + "}");
        }
        return details;
    }

    public Result launchPurchaseFlow(Activity activity, String productJson) {
        checkConnected();
        Result result = purchaseFlow.launch(activity, productJson);
        if (result.code == OK) {
            try {
                purchased.add(new JSONObject(productJson).getString("productId"));
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return result;
    }

    private void checkConnected() {
        if (!connected) {
            throw new IllegalStateException("store not connected");
        }
    }
}
