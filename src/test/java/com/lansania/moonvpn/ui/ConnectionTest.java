/*
 * Runs real connect attempts from MainActivity against a local ServerSocket, so the engine's
 * target either accepts or refuses. Each test stores a two-server list (USA on the socket's port,
 * France on port 1), selects USA and turns off the permission prompt. It then checks the button's
 * text and colour, the engine state, the interstitial count and the time limits. After each test
 * the engine is stopped and the socket closed.
 */
package com.lansania.moonvpn.ui;

import static com.lansania.moonvpn.TestSupport.await;
import static com.lansania.moonvpn.TestSupport.cacheConfig;
import static com.lansania.moonvpn.TestSupport.interstitialsShown;
import static com.lansania.moonvpn.TestSupport.storeList;
import static com.lansania.moonvpn.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.lansania.moonvpn.R;
import com.lansania.moonvpn.data.Settings;
import com.lansania.moonvpn.logic.moonVPNApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import openvpn.engine.OpenVpnEngine;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    private final ServerSocket server;
    private MainActivity activity;

    public ConnectionTest() throws Exception {
        // Port 0 picks a free port, bound to loopback only. It is opened in the constructor so its
        // port is known when @Before writes the list.
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    }

    @Before
    public void storeListOfThisServer() throws Exception {
        moonVPNApplication.ReadyConfig = null;
        storeList(RuntimeEnvironment.getApplication(), "127.0.0.1:" + server.getLocalPort() + ":tcp|USA~127.0.0.1:1:udp|France");
        new Settings(RuntimeEnvironment.getApplication()).writeSelectedCountry("USA");
        // With a null result, VpnService.prepare returns null, so StartConnection starts the
        // engine at once.
        ShadowVpnService.setPrepareResult(null);
    }

    @After
    public void stopTunnel() throws Exception {
        // OpenVpnEngine's state is static, so a tunnel left running would carry into the next
        // test.
        OpenVpnEngine.stop();
        server.close();
    }

    private void startAndConnect() throws Exception {
        activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.button_connect).performClick();
        awaitStatus(R.string.connected, 5);
    }

    private void awaitStatus(int text, int seconds) throws Exception {
        // await idles the main looper between checks, which lets posted state changes reach the
        // text view.
        await(() -> activity.getString(text).equals(text(activity, R.id.text_view_main_button)), seconds);
    }

    @Test
    public void connectReachesTheServerOfTheSelectedCountry() throws Exception {
        startAndConnect();
        assertEquals(ContextCompat.getColor(activity, R.color.connected),
                ((CardView) activity.findViewById(R.id.button_connect)).getCardBackgroundColor().getDefaultColor());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressbar).getVisibility());
        assertTrue(OpenVpnEngine.isRunning());
        // One interstitial comes from the connect attempt under the default forced-ad config.
        assertEquals(1, interstitialsShown());

        activity = Robolectric.setupActivity(MainActivity.class); // made again while the tunnel is up
        // The test expects the new activity to show connected without another click.
        awaitStatus(R.string.connected, 5);
    }

    @Test
    public void connectAsksForTheVpnPermissionFirst() throws Exception {
        // A non-null result makes StartConnection hold the config and start the permission screen,
        // so the engine stays stopped until a result arrives.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.button_connect).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertFalse(OpenVpnEngine.isRunning());

        // RESULT_OK is sent back to the activity; the test expects the engine to start only after
        // this.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);
        awaitStatus(R.string.connected, 5);
    }

    @Test
    public void aServerThatDoesNotAnswerGivesWayToTheNextRoundTheList() throws Exception {
        // The port is kept so a socket can be reopened on the same number later.
        int port = server.getLocalPort();
        server.close();
        activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.button_connect).performClick();
        awaitStatus(R.string.reconnecting, 5);

        try (ServerSocket reopened = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
            // 16 s leaves room for the attempt's 10 s watcher plus the retry. With USA selected,
            // only the USA entry is in play, so the next server round the list is the same port,
            // now open.
            awaitStatus(R.string.connected, 16);
            assertTrue(ShadowLog.getLogsForTag("VPNSTATUS").stream().anyMatch(log -> log.msg.equals("NEXT_SERVER")));
        }
    }

    @Test
    public void aNewAttemptIsNotMovedOnByTheWatcherOfTheOneBefore() throws Exception {
        // With the socket closed, every attempt stays in reconnecting.
        server.close();
        activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.button_connect).performClick();
        awaitStatus(R.string.reconnecting, 5);
        // A click during reconnecting cancels the attempt back to connect.
        activity.findViewById(R.id.button_connect).performClick();
        awaitStatus(R.string.connect, 5);
        // The 4 s gap means the first attempt's watcher would fire 4 s before the second's.
        Thread.sleep(4000);
        activity.findViewById(R.id.button_connect).performClick();
        awaitStatus(R.string.reconnecting, 5);

        Thread.sleep(8000); // past the first attempt's 10 s, short of the second's
        // At about 12 s after the first click, the first watcher has passed its 10 s while the
        // second attempt is only at about 8 s. No NEXT_SERVER means the old watcher did not move
        // the new attempt on.
        assertFalse(ShadowLog.getLogsForTag("VPNSTATUS").stream().anyMatch(log -> log.msg.equals("NEXT_SERVER")));
        activity.findViewById(R.id.button_connect).performClick();
        awaitStatus(R.string.connect, 5);
    }

    @Test
    public void disconnectStopsTheTunnelAndEndsTheUnlimitedPeriod() throws Exception {
        startAndConnect();
        // The flag is set after connecting, so the disconnect below is what must clear it.
        new Settings(activity).writeUnlimitedConnectionTime(true);
        activity.findViewById(R.id.button_connect).performClick();
        awaitStatus(R.string.connect, 5);

        assertFalse(OpenVpnEngine.isRunning());
        assertEquals(activity.getString(R.string.toast_spent, 10), ShadowToast.getTextOfLatestToast());
        assertFalse(new Settings(activity).getUnlimitedConnectionTime());
        // Two interstitials: one from connecting and one from disconnecting.
        assertEquals(2, interstitialsShown());
    }

    @Test
    public void noInterstitialOnDisconnectWhenTheConfigTurnsItOff() throws Exception {
        // With both keys off, neither connecting nor disconnecting shows an interstitial.
        cacheConfig(RuntimeEnvironment.getApplication(), "{\"ad_on_disconnected_1\":false,\"force_ad_on_try_to_connect\":false}");
        startAndConnect();
        activity.findViewById(R.id.button_connect).performClick();
        awaitStatus(R.string.connect, 5);
        assertEquals(0, interstitialsShown());
    }

    @Test
    public void theTimeLimitStopsTheTunnelUnlessUnlimited() throws Exception {
        startAndConnect();
        // Advancing the looper clock 3 hours reaches the default TimeUP, 3 × 3,600,000 ms, which
        // stops the tunnel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3));
        awaitStatus(R.string.connect, 5);

        new Settings(activity).writeUnlimitedConnectionTime(true);
        activity.findViewById(R.id.button_connect).performClick();
        awaitStatus(R.string.connected, 5);
        // With the flag set, 3 hours pass without stopping. After 7 more (10 in total) the tunnel
        // stops and the flag is cleared, so the second limit falls after 3 h and by 10 h.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3));
        assertTrue(OpenVpnEngine.isRunning());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(7));
        awaitStatus(R.string.connect, 5);
        assertFalse(new Settings(activity).getUnlimitedConnectionTime());
    }

    @Test
    public void eachStateShowsOnTheButton() throws Exception {
        activity = Robolectric.setupActivity(MainActivity.class);
        // The four arrays are parallel by index. An unknown state shows connecting, and an empty
        // state shows connect.
        String[] states = {"WAIT", "AUTH", "RECONNECTING", "NONETWORK", "SOMETHING_ELSE", "", "DISCONNECTED"};
        int[] texts = {R.string.connecting, R.string.auth, R.string.reconnecting, R.string.no_network, R.string.connecting, R.string.connect, R.string.connect};
        int[] colours = {R.color.connecting, R.color.connecting, R.color.connecting, R.color.disconnected, R.color.connecting, R.color.disconnected, R.color.disconnected};
        String[] mainStates = {"CONNECTING", "CONNECTING", "CONNECTING", "CONNECTING", "CONNECTING", "DISCONNECTED", "DISCONNECTED"};
        for (int i = 0; i < states.length; i++) {
            // Each step starts from the opposite main state, so every assertion sees a change
            // rather than a repeat.
            activity.onNewState("DISCONNECTED".equals(mainStates[i]) ? "WAIT" : "DISCONNECTED");
            activity.onNewState(states[i]);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(states[i], activity.getString(texts[i]), text(activity, R.id.text_view_main_button));
            assertEquals(states[i], ContextCompat.getColor(activity, colours[i]),
                    ((CardView) activity.findViewById(R.id.button_connect)).getCardBackgroundColor().getDefaultColor());
            assertEquals(states[i], mainStates[i], mainState());
        }
    }

    private String mainState() throws Exception {
        // A private field read by reflection; String.valueOf turns its value into a comparable
        // string.
        java.lang.reflect.Field field = MainActivity.class.getDeclaredField("mainState");
        field.setAccessible(true);
        return String.valueOf(field.get(activity));
    }
}
