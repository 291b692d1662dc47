package standin.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import app.core.model.AppConfig;
import app.core.model.FeatureFlags;
import app.core.model.PageConfig;
import app.core.model.Widget;
import app.data.model.Product;
import com.qualaro.robin.network.ProductParser2;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The REST stand-in's store settings, read by the app's parser into the settings the start routes on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StoreDataParseTest {

    @Test
    public void storeDataFillsTheSettingsAndServesProductRows() throws Exception {
        RestServer server = new RestServer();
        int port = server.start(0);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port
                    + "/api/v2/storedata?appid=robin-demo&version=498&language_code=en").openConnection();
            String body;
            try (InputStream in = connection.getInputStream()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            assertTrue(ProductParser2.parseStoreConfig(new JSONObject(body), RuntimeEnvironment.getApplication()));
            assertTrue(AppConfig.STORE_IS_ACTIVE);
            assertTrue(FeatureFlags.nativeCheckoutEnabled);
            PageConfig home = ProductParser2.parsePageConfig("home");
            Widget bestSellers = null;
            for (Widget widget : home.getWidgetList()) if (widget.getAddOnType() == 2) bestSellers = widget;
            List<Product> products = ProductParser2.parseProducts(bestSellers.getDataJSONArray());
            assertEquals(4, products.size());
            assertEquals("Classic Tee", products.get(0).getName());
            assertTrue(products.get(0).getImageUrl().startsWith("http://localhost:" + port + "/api/images/"));
        } finally {
            server.stop();
        }
    }
}
