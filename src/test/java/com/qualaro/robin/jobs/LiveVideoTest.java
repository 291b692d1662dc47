/*
 * Exercises live video from two entry points: the home page's replay list and a splash intent
 * carrying a live sale's extras. openLiveNotification() launches the app normally first, then
 * starts the splash with name, type and value extras and follows it to whatever screen the routing
 * picks. That pick depends on two static states, the signed-in user set by signIn() and the
 * new-design feature flag, so reset() clears both after each test. A signed-out start goes to
 * login instead of any audience screen.
 */
package com.qualaro.robin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import com.google.android.exoplayer2.ui.PlayerView;
import com.qualaro.integrations.agora.ui.activity.AgoraLiveAudienceActivity;
import com.qualaro.robin.AppRun;
import com.qualaro.robin.R;
import com.qualaro.robin.kotlin.integrations.liveVideo.audienceView.activity.AudienceLiveVideoActivity;
import com.qualaro.robin.kotlin.integrations.liveVideo.replayLiveVideo.activity.ReplayLiveVideoActivity;
import com.qualaro.robin.kotlin.ui.login.activity.LoginActivityKt;
import com.qualaro.robin.kotlin.ui.splash.activity.SplashActivityKt;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import app.core.model.AppConfig;
import app.core.model.FeatureFlags;
import app.core.model.UserSession;

/** The home page's live replays play one; a live sale, announced by a notification, opens its audience screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LiveVideoTest {

    @BeforeClass
    public static void backends() throws Exception {
        AppRun.startBackends();
    }

    @After
    public void reset() {
        // UserSession and the flag are static, so a sign-in or flag set in one test would
        // otherwise carry into the next.
        UserSession.logoutUser();
        FeatureFlags.android_new_live_video_design_enabled = false;
    }

    @Test
    public void aReplayOfTheHomePagePlaysWithItsProducts() {
        // Waits 4000 ms here, longer than the other launches, so the home page's replay widget is
        // loaded before the tap.
        Activity home = AppRun.follow(AppRun.launch(), 4000);
        assertTrue(AppRun.tap(home, "Autumn drop"));
        Activity replay = AppRun.follow(home, 3000);
        assertEquals(ReplayLiveVideoActivity.class, replay.getClass());
        // The replay's products load after the screen opens, so the last product is waited for
        // before the rest are read.
        assertTrue(AppRun.waitFor(() -> AppRun.visibleTexts(replay).contains("Fleece Crew"), 5000));
        List<String> texts = AppRun.visibleTexts(replay);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Autumn drop", "120", "Pocket Tee")));

        ViewGroup video = replay.findViewById(R.id.replay_video_container);
        PlayerView player = (PlayerView) video.getChildAt(0);
        // The first child of the container is the ExoPlayer view; its current item must point to
        // the store URL plus the replay's path.
        assertEquals(Uri.parse(AppConfig.STORE_URL + "/videos/replay-1.mp4"), player.getPlayer().getCurrentMediaItem().localConfiguration.uri);
        // True play-when-ready means playback starts on its own once the media is ready.
        assertTrue(player.getPlayer().getPlayWhenReady());

        replay.findViewById(R.id.replay_close).performClick();
        assertTrue(replay.isFinishing());
    }

    /** The notification of a live sale, as it opens the app. */
    static Activity openLiveNotification() {
        AppRun.follow(AppRun.launch(), 4000);
        Intent opened = new Intent(RuntimeEnvironment.getApplication(), SplashActivityKt.class)
                .putExtra("name", "We are live").putExtra("type", "live_video").putExtra("value", "live-1");
        return AppRun.follow(AppRun.start(opened), 4000);
    }

    /**
     * Sets the session directly, with only an id and an email and no access token, so no login
     * request is made.
     */
    static void signIn() {
        UserSession user = new UserSession();
        user.id = "6200000001";
        user.email = "ann.lee@example.com";
        UserSession.setCurrentUser(user);
    }

    @Test
    public void aLiveSaleOpensItsAudienceScreen() {
        signIn();
        Activity live = openLiveNotification();
        assertEquals(AgoraLiveAudienceActivity.class, live.getClass());
        assertTrue(AppRun.waitFor(() -> AppRun.visibleTexts(live).contains("Winter layers, live"), 5000));
        assertTrue(AppRun.visibleTexts(live).containsAll(Arrays.asList("58", "Zip Hoodie", "Wool Beanie")));
    }

    @Test
    public void theNewDesignHasItsOwnAudienceScreen() {
        signIn();
        // Set before the notification is opened, since the routing reads the flag when picking the
        // audience screen.
        FeatureFlags.android_new_live_video_design_enabled = true;
        Activity live = openLiveNotification();
        assertEquals(AudienceLiveVideoActivity.class, live.getClass());
    }

    @Test
    public void signedOutALiveSaleAsksToLogInFirst() {
        Activity login = openLiveNotification();
        assertEquals(LoginActivityKt.class, login.getClass());
        // The source extra lets the login screen know it was opened for the live video.
        assertEquals("live_video", login.getIntent().getStringExtra("source"));
    }
}
