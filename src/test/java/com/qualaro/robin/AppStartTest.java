package com.qualaro.robin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.qualaro.robin.activity.HomeActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

/**
 * The program's start: the app boots from the manifest's launcher against the stand-ins, loads the store's
 * settings and opens its home page. Run alone, this is the README's start command: it prints the screen
 * reached and its texts and saves target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    @BeforeClass
    public static void backends() throws Exception {
        AppRun.startBackends();
    }

    @Test
    public void startOpensTheHomePage() throws Exception {
        Activity screen = AppRun.follow(AppRun.launch(), 4000);
        List<String> texts = AppRun.visibleTexts(screen);
        System.out.println("Screen: " + screen.getClass().getName());
        System.out.println("Texts: " + texts);
        AppRun.screenshot(screen, new File("target/start-screen.png"));

        assertEquals(HomeActivity.class, screen.getClass());
        assertFalse(texts.isEmpty());
    }
}
