package app.data.api;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.qualaro.robin.network.ApiCallback;
import com.qualaro.robin.network.ApiClient;
import com.qualaro.robin.network.ProductParser2;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.List;

import app.core.model.AppConfig;

/**
 * Search by picture: the home screen takes a photo (or picks one), turns it into the search
 * query, and the search results page pages through the products the backend finds for it
 * (POST /v4/imagesearch).
 */
public class ImageSearcher {

    /** Request codes the home screen answers: the camera's picture and the camera permission. */
    public static final int REQUEST_CAMERA = 1324;
    public static final int REQUEST_CAMERA_PERMISSION = 1234;

    private final Context context;
    private final Activity activity;

    public ImageSearcher(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    /** Takes a picture, asking for the camera permission first when needed. */
    public void openCamera() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            activity.startActivityForResult(intent, REQUEST_CAMERA);
        }
    }

    /** The picture as the search query: a JPEG in Base64, at most 800 px wide. */
    public String searchByBitmap(Bitmap bitmap) {
        Bitmap scaled = bitmap;
        if (bitmap.getWidth() > 800) {
            scaled = Bitmap.createScaledBitmap(bitmap, 800, bitmap.getHeight() * 800 / bitmap.getWidth(), true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scaled.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** One page of products looking like the picture (imageData) or the picture at imageUrl. */
    public static void search(int page, String imageData, String imageUrl, final ApiCallback<List> callback) {
        JSONObject body = new JSONObject();
        try {
            if (imageData != null) body.put("image", imageData);
            if (imageUrl != null) body.put("image_url", imageUrl);
        } catch (Exception e) {
            callback.onError(e.getMessage());
            return;
        }
        String url = AppConfig.BASE_API_URL + "/v4/imagesearch?appid=" + AppConfig.APP_ID + "&page=" + page;
        ApiClient.postJson(url, body, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray products = response.optJSONArray("products");
                    callback.onSuccess(ProductParser2.parseProducts(products == null ? new JSONArray() : products, null));
                } catch (Exception e) {
                    callback.onError(e.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }
}
