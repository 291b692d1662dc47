package standin.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The REST stand-in over HTTP: the catalogue's search, sorting and paging; the phone login. */
public class RestServerTest {

    private static RestServer server;
    private static int port;

    @BeforeClass
    public static void startServer() throws IOException {
        server = new RestServer();
        port = server.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static JsonObject get(String pathAndQuery) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + pathAndQuery).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static JsonObject post(String path, String json, String... header) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        if (header.length == 2) connection.setRequestProperty(header[0], header[1]);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static List<String> titles(JsonObject answer) {
        List<String> titles = new ArrayList<>();
        for (JsonElement p : answer.getAsJsonArray("products")) titles.add(p.getAsJsonObject().get("title").getAsString());
        return titles;
    }

    @Test
    public void searchFindsTheKeywordAndSortsByPrice() throws IOException {
        String search = "/api/v1/products?appid=robin-demo&q=hoodie&page=1&filter=&cursor=&sort=";
        assertEquals(List.of("Fleece Crew", "Pullover Hoodie", "Zip Hoodie"), titles(get(search + "pricea")));
        assertEquals(List.of("Zip Hoodie", "Pullover Hoodie", "Fleece Crew"), titles(get(search + "priced")));
        // By relevance a match in the title comes before one in the product type
        assertEquals("Fleece Crew", titles(get(search + "relevance")).get(2));
    }

    @Test
    public void searchFiltersByOptionAndPrice() throws IOException {
        // filter={"color":["Navy","White"],"price":"20:30"}
        JsonObject answer = get("/api/v1/products?appid=robin-demo&q=tee&sort=pricea&filter="
                + "%7B%22color%22%3A%5B%22Navy%22%2C%22White%22%5D%2C%22price%22%3A%2220%3A30%22%7D");
        assertEquals(List.of("Pocket Tee"), titles(answer));
        JsonArray filters = answer.getAsJsonArray("filters");
        assertTrue(filters.toString().contains("{\"name\":\"Navy\",\"alias\":\"Navy\",\"count\":1,\"selected\":true}"));
    }

    @Test
    public void listingsArePaged() throws IOException {
        JsonObject first = get("/api/v1/products?appid=robin-demo&page=1&sort=titlea");
        assertEquals(6, first.getAsJsonArray("products").size());
        assertTrue(first.get("hasNextPage").getAsBoolean());
        JsonObject next = get("/api/v1/products?appid=robin-demo&page=1&sort=titlea&cursor=" + first.get("cursor").getAsString());
        assertEquals(6, next.getAsJsonArray("products").size());
        assertFalse(next.get("hasNextPage").getAsBoolean());
        assertEquals("Zip Hoodie", titles(next).get(5));
        assertEquals(404, ((HttpURLConnection) new URL("http://localhost:" + port
                + "/api/v1/products?appid=robin-demo&collection=no-such").openConnection()).getResponseCode());
    }

    @Test
    public void phoneLoginEndsInAMultipassTokenTheShopAccepts() throws IOException {
        String login = "{\"appId\":\"robin-demo\",\"phoneNumber\":\"4155550101\",\"action\":";
        assertEquals("verify_phone_otp", post("/api/v1/login", login + "\"phone_number_login\"}").get("action").getAsString());
        String code = server.lastCode("4155550101");
        JsonObject wrong = post("/api/v1/login", login + "\"verify_phone_otp\",\"otp\":\"" + (code.equals("111111") ? "222222" : "111111") + "\"}");
        assertEquals("error", wrong.get("status").getAsString());
        JsonObject right = post("/api/v1/login", login + "\"verify_phone_otp\",\"otp\":\"" + code + "\"}");
        assertEquals("multipass", right.get("action").getAsString());

        JsonObject token = post("/api/2023-07/graphql.json", "{\"query\":\"mutation { customerAccessTokenCreateWithMultipass(multipassToken: \\\""
                + right.get("multiPassToken").getAsString() + "\\\") { customerAccessToken { accessToken } customerUserErrors { message } } }\"}",
                "X-Shopify-Storefront-Access-Token", "robin-demo-storefront-token");
        JsonObject payload = token.getAsJsonObject("data").getAsJsonObject("customerAccessTokenCreateWithMultipass");
        assertEquals(0, payload.getAsJsonArray("customerUserErrors").size());
        assertFalse(payload.getAsJsonObject("customerAccessToken").get("accessToken").getAsString().isEmpty());
    }
}
