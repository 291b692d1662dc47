package app.core.feature.pricing;

import android.content.Context;
import android.os.Build;

import org.json.JSONObject;

import java.io.IOException;

import app.core.model.AppConfig;
import core.app.util.leaflet.LeafletPreferences;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Leaflet price testing: this device joins a test group once (registration gives it a Leaflet
 * device id and a session token) and afterwards only renews its session token. The same calls
 * as the contact screen's, for screens without a view model.
 */
public class PriceTestManager {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient client = new OkHttpClient();

    /** The Leaflet device id of this device, "" before it joined a test group. */
    public static String getTestGroup(Context context) {
        return LeafletPreferences.getLeafletDeviceId(context);
    }

    /** Registers the device (POST /v4/priceTesting) and keeps its device id and session token. */
    public static void createTestGroup(Context context) {
        final Context app = context.getApplicationContext();
        try {
            JSONObject body = new JSONObject()
                    .put("companyId", LeafletPreferences.getCompanyId(app))
                    .put("deviceType", LeafletPreferences.getDeviceType(app))
                    .put("companyId2", LeafletPreferences.getCompanyId(app))
                    .put("deviceId", LeafletPreferences.getDeviceId(app))
                    .put("deviceName", LeafletPreferences.getDeviceName(app))
                    .put("deviceVersion", Build.VERSION.RELEASE)
                    .put("companyId3", LeafletPreferences.getDeviceType(app));
            Request request = new Request.Builder()
                    .url(AppConfig.BASE_API_URL + "/v4/priceTesting?appId=" + AppConfig.APP_ID)
                    .post(RequestBody.create(JSON, body.toString()))
                    .build();
            send(request, app);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Renews the session token of the registered device (PUT /v4/priceTesting/{id}). */
    public static void refreshTestGroup(Context context) {
        final Context app = context.getApplicationContext();
        try {
            JSONObject body = new JSONObject().put("deviceName", LeafletPreferences.getDeviceName(app));
            Request request = new Request.Builder()
                    .url(AppConfig.BASE_API_URL + "/v4/priceTesting/" + getTestGroup(app) + "?appId=" + AppConfig.APP_ID)
                    .header("x-leaflet-session-token", LeafletPreferences.getLeafletSessionToken(app))
                    .put(RequestBody.create(JSON, body.toString()))
                    .build();
            send(request, app);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void send(Request request, final Context context) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (!response.isSuccessful() || response.body() == null) return;
                    JSONObject answer = new JSONObject(response.body().string());
                    if (answer.has("sessionToken")) {
                        LeafletPreferences.setLeafletSessionToken(context, answer.getString("sessionToken"));
                    }
                    if (answer.has("deviceId") && !answer.isNull("deviceId")) {
                        LeafletPreferences.setLeafletDeviceId(context, answer.get("deviceId").toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    response.close();
                }
            }
        });
    }
}
