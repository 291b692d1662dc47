package com.qualaro.robin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.qualaro.robin.AppRun;
import com.qualaro.robin.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.core.model.Address;
import app.core.model.UserSession;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CheckoutTest {

    @BeforeClass
    public static void backends() throws Exception {
        AppRun.startBackends();
    }

    @After
    public void restore() {
        StoreSettings.restore();
        UserSession.logoutUser();
    }

    @Test
    public void checkout() throws Exception {
        Activity home = ProductDetailsTest.home();
        Activity cart = CartTest.cart(CartTest.add(home, "1001", "Classic Tee", "Black", "M"));
        UserSession.initCurrentUserForLogin(new JSONObject("{\"data\": {\"id\": \"6200000001\", \"email\": \"ann.lee@example.com\","
                + " \"first_name\": \"Ann\", \"last_name\": \"Lee\"}}"));
        Address a = new Address();
        System.out.println("ADDR fields: " + java.util.Arrays.toString(Address.class.getFields()));
        UserSession.getCurrentUser().defaultAddress = a;
        cart.findViewById(R.id.checkout_button).performClick();
        Intent next = ProductDetailsTest.next();
        System.out.println("K1 " + next);
        Activity summary = AppRun.start(next);
        AppRun.waitFor(() -> false, 3000);
        System.out.println("K2 " + AppRun.visibleTexts(summary));
        AppRun.screenshot(summary, new java.io.File("/tmp/h-j13-sum.png"));
    }
}
