/*
 * Robolectric tests of how UserSession persists the signed-in customer. Each test starts logged
 * out, and restartApp empties only the in-memory user, so SessionManager.initialize must rebuild
 * it from what was stored. The tests cover a login that survives a restart, a logout that stays in
 * effect, and registration that takes its names from the form.
 */
package app.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import app.core.feature.SessionManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserSessionTest {

    @Before
    public void start() {
        AppConfig.loadConstants(RuntimeEnvironment.getApplication());
        // Gives each test an empty session, whatever an earlier test stored.
        UserSession.logoutUser();
    }

    // What a new process sees: nothing in memory, the prefs as they were
    private static void restartApp() throws Exception {
        Field current = UserSession.class.getDeclaredField("currentUser");
        current.setAccessible(true);
        current.set(null, null);
    }

    @Test
    public void theSignedInCustomerSurvivesARestart() throws Exception {
        UserSession.initCurrentUserForLogin(new JSONObject(
                "{\"data\": {\"id\": \"42\", \"email\": \"ann@example.com\", \"first_name\": \"Ann\","
                        + " \"last_name\": \"Lee\", \"phone\": \"+15550100\", \"access_token\": \"tok\"}}"));
        Address address = new Address();
        address.setCity("Springfield");
        UserSession.getCurrentUser().addressList.add(address);
        UserSession.getCurrentUser().tags.add("vip");
        // Storing the user again is what carries the added address and tag through the restart.
        UserSession.setCurrentUser(UserSession.getCurrentUser());

        restartApp();
        // Confirms the restart emptied memory, so the values checked below can only come from
        // storage.
        assertNull(UserSession.getCurrentUser());
        SessionManager.initialize();

        UserSession user = UserSession.getCurrentUser();
        assertEquals("42", user.id);
        // First and last name join with a space into name, and their first letters form initial.
        assertEquals("Ann Lee", user.name);
        assertEquals("AL", user.initial);
        assertEquals("+15550100", user.phoneNumber);
        assertEquals("tok", user.accessToken);
        assertEquals("Springfield", user.addressList.get(0).getCity());
        assertEquals("vip", user.tags.get(0));
        assertEquals(0, user.orders.size());
    }

    @Test
    public void aLogoutIsRememberedToo() throws Exception {
        // A user is created and then logged out; no user may come back after the restart, so
        // logout must clear the stored copy too.
        UserSession.initCurrentUser();
        UserSession.logoutUser();
        restartApp();
        SessionManager.initialize();
        assertNull(UserSession.getCurrentUser());
    }

    @Test
    public void aRegisteredCustomerKeepsTheFormsNames() throws Exception {
        UserSession form = new UserSession();
        form.email = "bo@example.com";
        form.firstName = "Bo";
        form.lastName = "";
        // The answer carries only the id, so name and email come from the form; an empty last name
        // leaves just the first name, with no trailing space.
        UserSession.initCurrentUserForRegister(new JSONObject("{\"data\": {\"id\": \"7\"}}"), form);
        assertEquals("7", UserSession.getCurrentUser().id);
        assertEquals("Bo", UserSession.getCurrentUser().name);
        assertEquals("bo@example.com", UserSession.getCurrentUser().email);
    }
}
