package app.core.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import model.Order;

/**
 * The signed-in customer. The current one is kept in memory and, each time it is set, in prefs,
 * so that SessionManager can bring it back when the app starts again.
 */
public class UserSession {

    private static final String PREFS = "user_session";
    private static final String KEY_USER = "current_user";

    private static UserSession currentUser;

    public String id = "";
    public String email = "";
    public String firstName = "";
    public String lastName = "";
    public String name = "";
    public String initial = "";
    public String phoneNumber = "";
    public String accessToken = "";
    public List<String> tags = new ArrayList<>();
    public List<Address> addressList = new ArrayList<>();
    public Address defaultAddress;
    public Float currentRewardPoints = 0f;
    // Fetched again when shown, and the password is only needed while signing in
    public transient List<Order> orders = new ArrayList<>();
    public transient String password = "";

    public static UserSession getCurrentUser() {
        return currentUser;
    }

    public static void setCurrentUser(UserSession user) {
        currentUser = user;
        save();
    }

    /** An empty session, for a guest who has just saved an address. */
    public static void initCurrentUser() {
        setCurrentUser(new UserSession());
    }

    /**
     * Signs in from the REST login answer: the customer in "data" (or "customer", or the answer
     * itself) with id, email, first_name, last_name, phone and access_token.
     */
    public static void initCurrentUserForLogin(JSONObject response) {
        UserSession user = new UserSession();
        user.fill(customerOf(response));
        setCurrentUser(user);
    }

    /**
     * Signs in the customer just registered: the form's details, completed by the answer (its id
     * and token, and any field the form left empty).
     */
    public static void initCurrentUserForRegister(JSONObject response, UserSession user) {
        JSONObject customer = customerOf(response);
        String email = user.email, firstName = user.firstName, lastName = user.lastName;
        user.fill(customer);
        if (email != null && !email.isEmpty()) user.email = email;
        if (firstName != null && !firstName.isEmpty()) user.firstName = firstName;
        if (lastName != null && !lastName.isEmpty()) user.lastName = lastName;
        user.name = fullName(user.firstName, user.lastName, user.email);
        setCurrentUser(user);
    }

    public static void logoutUser() {
        setCurrentUser(null);
    }

    /** Brings back the customer saved by the last run, if any. */
    public static void restore() {
        SharedPreferences prefs = prefs();
        if (prefs == null) return;
        String json = prefs.getString(KEY_USER, "");
        if (json.isEmpty()) return;
        try {
            UserSession user = new Gson().fromJson(json, UserSession.class);
            user.orders = new ArrayList<>();
            user.password = "";
            currentUser = user;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void save() {
        SharedPreferences prefs = prefs();
        if (prefs == null) return;
        String json = currentUser == null ? "" : new Gson().toJson(currentUser);
        prefs.edit().putString(KEY_USER, json).apply();
    }

    private static SharedPreferences prefs() {
        Context context = AppConfig.getAppContext();
        return context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static JSONObject customerOf(JSONObject response) {
        if (response.optJSONObject("data") != null) return response.optJSONObject("data");
        if (response.optJSONObject("customer") != null) return response.optJSONObject("customer");
        return response;
    }

    private void fill(JSONObject customer) {
        id = customer.optString("id", customer.optString("customer_id", id));
        email = customer.optString("email", email);
        firstName = customer.optString("first_name", firstName);
        lastName = customer.optString("last_name", lastName);
        phoneNumber = customer.optString("phone", phoneNumber);
        accessToken = customer.optString("access_token", accessToken);
        name = fullName(firstName, lastName, email);
        initial = initials(firstName, lastName, name);
    }

    // "Ann" and "Lee" give "Ann Lee"; with no names the email stands in
    private static String fullName(String firstName, String lastName, String email) {
        if (firstName.isEmpty() && lastName.isEmpty()) return email;
        return (firstName + " " + lastName).trim();
    }

    private static String initials(String firstName, String lastName, String name) {
        if (!firstName.isEmpty() && !lastName.isEmpty()) return "" + firstName.charAt(0) + lastName.charAt(0);
        return name.isEmpty() ? "" : name.substring(0, 1);
    }
}
