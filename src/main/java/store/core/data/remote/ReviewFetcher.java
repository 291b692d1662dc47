/*
 * Fetches one page of a product's reviews with a GET request and turns the JSON answer into a new
 * Product that carries only the given id and the parsed reviews. The inner callback turns
 * ApiClient's JSONObject result into the caller's Product type and passes errors on unchanged.
 */
package store.core.data.remote;

import com.qualaro.robin.network.ApiCallback;
import com.qualaro.robin.network.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.model.AppConfig;
import app.data.model.Product;
import store.core.model.ProductReview;

/**
 * One page of a product's reviews from GET /v1/reviews (the review list's endpoint), handed back
 * as a product that holds them.
 */
public class ReviewFetcher {

    public static void fetchReviews(final ApiCallback<Product> callback, final String productId, int page) {
        String url = AppConfig.BASE_API_URL + "/v1/reviews?appid=" + AppConfig.APP_ID + "&productid=" + productId + "&page=" + page;
        ApiClient.get(url, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                Product product = new Product();
                product.productID = productId;
                JSONArray reviews = response.optJSONArray("reviews");
                // A missing or empty "reviews" array yields a product with no reviews rather than
                // an error, and entries that are not objects are skipped.
                for (int i = 0; reviews != null && i < reviews.length(); i++) {
                    JSONObject review = reviews.optJSONObject(i);
                    if (review == null) continue;
                    // optString turns missing text fields into empty strings, and a missing rating
                    // becomes 0.
                    product.reviews.add(new ProductReview(review.optString("name"), review.optString("title"),
                            review.optString("description"), (float) review.optDouble("rating", 0),
                            review.optString("createdAt")));
                }
                callback.onSuccess(product);
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }
}
