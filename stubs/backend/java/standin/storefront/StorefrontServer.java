// Stand-in for Shopify's Storefront API and web checkout: a GraphQL server (graphql-java) on loopback over StorefrontState.
package standin.storefront;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import graphql.ExecutionInput;
import graphql.ExecutionResult;
import graphql.GraphQL;
import graphql.GraphqlErrorBuilder;
import graphql.execution.DataFetcherResult;
import graphql.schema.DataFetcher;
import graphql.schema.GraphQLSchema;
import graphql.schema.idl.RuntimeWiring;
import graphql.schema.idl.SchemaGenerator;
import graphql.schema.idl.SchemaParser;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers POST /api/{version}/graphql.json (or /graphql) for the shop's storefront access token,
 * and serves each checkout's web page: GET /checkouts/{token}, POST /checkouts/{token}/complete,
 * GET /checkouts/{token}/thank_you. State is seeded from storefront.json in the data folder.
 */
public class StorefrontServer {

    private static final Pattern GRAPHQL_PATH = Pattern.compile("/api/[^/]+/graphql(\\.json)?");
    private static final Pattern CHECKOUT_PATH = Pattern.compile("/checkouts/([0-9a-f]+)(/complete|/thank_you)?");

    private final StorefrontState state;
    private final GraphQL graphQL;
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private HttpServer server;

    /** The shop's customers: id, email, password, firstName, lastName, phone. */
    public List<Map<String, Object>> customers() {
        return state.customerList();
    }

    /** Reads stubs/backend/data/ under the working folder (the project's root in tests and runs). */
    public StorefrontServer() throws IOException {
        this(new File("stubs/backend/data"));
    }

    public StorefrontServer(File dataFolder) throws IOException {
        try (Reader data = Files.newBufferedReader(new File(dataFolder, "storefront.json").toPath(), StandardCharsets.UTF_8)) {
            state = new StorefrontState(JsonParser.parseReader(data).getAsJsonObject());
        }
        String schemaText = new String(Files.readAllBytes(new File(dataFolder, "storefront.graphqls").toPath()), StandardCharsets.UTF_8);
        GraphQLSchema schema = new SchemaGenerator().makeExecutableSchema(new SchemaParser().parse(schemaText), wiring());
        graphQL = GraphQL.newGraphQL(schema).build();
    }

    /** Starts on loopback; port 0 picks a free one. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", handler());
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The handler of all its paths, for a server that shares one port with other stand-ins. */
    public HttpHandler handler() {
        return exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                Matcher checkout = CHECKOUT_PATH.matcher(path);
                if (GRAPHQL_PATH.matcher(path).matches() && exchange.getRequestMethod().equals("POST")) {
                    graphql(exchange);
                } else if (checkout.matches()) {
                    checkoutPage(exchange, checkout.group(1), checkout.group(2));
                } else {
                    send(exchange, 404, "text/plain", "Not found");
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e));
            } finally {
                exchange.close();
            }
        };
    }

    private RuntimeWiring wiring() {
        return RuntimeWiring.newRuntimeWiring()
                .type("QueryRoot", b -> b
                        .dataFetcher("customer", env -> state.customer(env.getArgument("customerAccessToken")))
                        .dataFetcher("node", env -> state.node(env.getArgument("id"))))
                .type("Mutation", b -> b
                        .dataFetcher("customerCreate", guard(env -> state.customerCreate(env.getArgument("input"))))
                        .dataFetcher("customerAccessTokenCreate", guard(env -> state.customerAccessTokenCreate(env.getArgument("input"))))
                        .dataFetcher("customerAccessTokenCreateWithMultipass", guard(env ->
                                state.customerAccessTokenCreateWithMultipass(env.getArgument("multipassToken"))))
                        .dataFetcher("customerRecover", guard(env -> state.customerRecover(env.getArgument("email"))))
                        .dataFetcher("customerUpdate", guard(env ->
                                state.customerUpdate(env.getArgument("customerAccessToken"), env.getArgument("customer"))))
                        .dataFetcher("customerAddressCreate", guard(env ->
                                state.customerAddressCreate(env.getArgument("customerAccessToken"), env.getArgument("address"))))
                        .dataFetcher("customerAddressUpdate", guard(env -> state.customerAddressUpdate(
                                env.getArgument("customerAccessToken"), env.getArgument("id"), env.getArgument("address"))))
                        .dataFetcher("customerAddressDelete", guard(env ->
                                state.customerAddressDelete(env.getArgument("id"), env.getArgument("customerAccessToken"))))
                        .dataFetcher("customerDefaultAddressUpdate", guard(env ->
                                state.customerDefaultAddressUpdate(env.getArgument("customerAccessToken"), env.getArgument("addressId"))))
                        .dataFetcher("checkoutCreate", guard(env ->
                                state.checkoutCreate(env.getArgument("input"), env.getGraphQlContext().get("baseUrl"))))
                        .dataFetcher("checkoutLineItemsReplace", guard(env ->
                                state.checkoutLineItemsReplace(env.getArgument("lineItems"), env.getArgument("checkoutId"))))
                        .dataFetcher("checkoutEmailUpdateV2", guard(env ->
                                state.checkoutEmailUpdate(env.getArgument("checkoutId"), env.getArgument("email"))))
                        .dataFetcher("checkoutShippingAddressUpdateV2", guard(env ->
                                state.checkoutShippingAddressUpdate(env.getArgument("shippingAddress"), env.getArgument("checkoutId"))))
                        .dataFetcher("checkoutShippingLineUpdate", guard(env ->
                                state.checkoutShippingLineUpdate(env.getArgument("checkoutId"), env.getArgument("shippingRateHandle"))))
                        .dataFetcher("checkoutDiscountCodeApplyV2", guard(env ->
                                state.checkoutDiscountCodeApply(env.getArgument("discountCode"), env.getArgument("checkoutId"))))
                        .dataFetcher("checkoutDiscountCodeRemove", guard(env -> state.checkoutDiscountCodeRemove(env.getArgument("checkoutId")))))
                .type("Node", b -> b.typeResolver(env -> env.getSchema().getObjectType("Checkout")))
                .type("Customer", b -> b.dataFetcher("addresses", connection("addresses")).dataFetcher("orders", connection("orders")))
                .type("Checkout", b -> b.dataFetcher("lineItems", connection("lineItems")))
                .build();
    }

    /** Turns a refusal into a top-level GraphQL error, as Shopify reports e.g. a completed checkout. */
    private static DataFetcher<Object> guard(DataFetcher<Object> fetcher) {
        return env -> {
            try {
                return fetcher.get(env);
            } catch (StorefrontState.Refused e) {
                return DataFetcherResult.newResult().error(GraphqlErrorBuilder.newError(env).message(e.getMessage()).build()).build();
            }
        };
    }

    /** A list field of the source answered as a connection: the first N as edges of nodes. */
    private static DataFetcher<Object> connection(String key) {
        return env -> {
            List<?> all = (List<?>) ((Map<?, ?>) env.getSource()).get(key);
            Integer first = env.getArgument("first");
            List<Map<String, Object>> edges = new ArrayList<>();
            for (Object node : all) {
                if (first != null && edges.size() >= first) break;
                edges.add(Collections.singletonMap("node", node));
            }
            return Collections.singletonMap("edges", edges);
        };
    }

    @SuppressWarnings("unchecked")
    private void graphql(HttpExchange exchange) throws IOException {
        if (!state.accessToken.equals(exchange.getRequestHeaders().getFirst("X-Shopify-Storefront-Access-Token"))) {
            send(exchange, 401, "application/json",
                    "{\"errors\":\"[API] Invalid API key or access token (unrecognized login or wrong password)\"}");
            return;
        }
        String body = read(exchange);
        String query = body;
        Map<String, Object> variables = Collections.emptyMap();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/json")) {
            JsonObject request = JsonParser.parseString(body).getAsJsonObject();
            query = request.get("query").getAsString();
            if (request.has("variables") && request.get("variables").isJsonObject()) {
                variables = gson.fromJson(request.get("variables"), Map.class);
            }
        }
        Map<String, Object> context = new HashMap<>();
        context.put("baseUrl", "http://" + exchange.getRequestHeaders().getFirst("Host"));
        ExecutionResult result = graphQL.execute(ExecutionInput.newExecutionInput()
                .query(query).variables(variables).graphQLContext(context).build());
        send(exchange, 200, "application/json", gson.toJson(json(result.toSpecification())));
    }

    /** The answer as Gson's tree (Gson can't reflect on the JDK's immutable collections). */
    private static JsonElement json(Object value) {
        if (value == null) return JsonNull.INSTANCE;
        if (value instanceof Map) {
            JsonObject object = new JsonObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) object.add(String.valueOf(e.getKey()), json(e.getValue()));
            return object;
        }
        if (value instanceof Iterable) {
            JsonArray array = new JsonArray();
            for (Object item : (Iterable<?>) value) array.add(json(item));
            return array;
        }
        if (value instanceof Number) return new JsonPrimitive((Number) value);
        if (value instanceof Boolean) return new JsonPrimitive((Boolean) value);
        return new JsonPrimitive(String.valueOf(value));
    }

    /** The checkout's web page, its "Pay now" and the page after it. */
    @SuppressWarnings("unchecked")
    private void checkoutPage(HttpExchange exchange, String token, String action) throws IOException {
        Map<String, Object> checkout = state.checkoutByToken(token);
        if (checkout == null) {
            send(exchange, 404, "text/plain", "Checkout not found");
            return;
        }
        String page = "/checkouts/" + token;
        // Pay now places the order at once, with no payment step, while Shopify's web checkout
        // first collects payment details before the order exists.
        if ("/complete".equals(action) && exchange.getRequestMethod().equals("POST")) {
            String refusal = state.complete(token);
            exchange.getResponseHeaders().set("Location", refusal == null ? page + "/thank_you" : page + "?error=" + refusal.replace(' ', '+'));
            send(exchange, 303, "text/plain", "");
            return;
        }
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Checkout</title></head><body>");
        Map<String, Object> order = (Map<String, Object>) checkout.get("order");
        if ("/thank_you".equals(action) && order != null) {
            html.append("<h1>Thank you!</h1><p>Order ").append(escape(order.get("name"))).append(" is confirmed.</p>");
        } else if (order != null) {
            exchange.getResponseHeaders().set("Location", page + "/thank_you");
            send(exchange, 303, "text/plain", "");
            return;
        } else {
            String query = exchange.getRequestURI().getQuery();
            if (query != null && query.startsWith("error=")) {
                html.append("<p class=\"error\">").append(escape(query.substring(6).replace('+', ' '))).append("</p>");
            }
            html.append("<h1>Checkout</h1><ul>");
            for (Map<String, Object> item : (List<Map<String, Object>>) checkout.get("lineItems")) {
                html.append("<li>").append(escape(item.get("title"))).append(" × ").append(item.get("quantity")).append("</li>");
            }
            html.append("</ul><p>Total: ").append(escape(((Map<String, Object>) checkout.get("totalPriceV2")).get("amount")))
                    .append("</p><form method=\"post\" action=\"").append(page).append("/complete\"><button>Pay now</button></form>");
        }
        send(exchange, 200, "text/html; charset=utf-8", html.append("</body></html>").toString());
    }

    private static String escape(Object text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String read(HttpExchange exchange) throws IOException {
        StringBuilder body = new StringBuilder();
        try (Reader in = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            char[] buffer = new char[4096];
            for (int n; (n = in.read(buffer)) > 0; ) body.append(buffer, 0, n);
        }
        return body.toString();
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /** Runs the stand-in on the given port (default 8090) until the process ends. */
    public static void main(String[] args) throws IOException {
        int port = new StorefrontServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Storefront stand-in on http://localhost:" + port);
    }
}
