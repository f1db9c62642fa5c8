/*
 * Robolectric tests that start MainActivity and check its main screen: the first-launch button
 * text, the reward line, the selected server, the navigation header version and the launch count.
 * They then wait until a server list is stored and the country setting changes. A second test
 * checks that a zero second-connection timeout shows as infinity. TestSupport helpers poll, seed
 * and read the app's state.
 */
package com.lansania.moonvpn.ui;

import static com.lansania.moonvpn.TestSupport.await;
import static com.lansania.moonvpn.TestSupport.cacheConfig;
import static com.lansania.moonvpn.TestSupport.storeList;
import static com.lansania.moonvpn.TestSupport.storedList;
import static com.lansania.moonvpn.TestSupport.text;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.lansania.moonvpn.R;
import com.lansania.moonvpn.data.Settings;
import com.lansania.moonvpn.logic.moonVPNApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsTheMainScreenThenFallsBackToTheBundledList() throws Exception {
        assertEquals(moonVPNApplication.class, RuntimeEnvironment.getApplication().getClass());
        // ReadyConfig is static, so it outlives a single test; clearing it makes this start begin
        // without one.
        moonVPNApplication.ReadyConfig = null;
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals(activity.getString(R.string.try_get_server_first_time), text(activity, R.id.text_view_main_button));
        assertEquals("10 hours without a time limit", text(activity, R.id.textview_reward));
        assertEquals("Random", text(activity, R.id.text_selected_server));
        NavigationView navigation = activity.findViewById(R.id.navigation);
        assertEquals("Version : 5.07 - BOOST", ((TextView) navigation.getHeaderView(0).findViewById(R.id.version_name)).getText().toString());
        assertEquals(2, new Settings(activity).getHowManyTimes());

        // The list arrives asynchronously, so the test polls with a limit instead of asserting at
        // once.
        await(() -> !storedList(activity).isEmpty(), 12);
        // Countries are updated after the list is stored, so this needs its own wait.
        await(() -> !new Settings(activity).getCountries().equals("Random|"), 3);
        assertEquals("Random|USA|Netherlands|France", new Settings(activity).getCountries());
        assertEquals(activity.getString(R.string.connect), text(activity, R.id.text_view_main_button));
    }

    @Test
    public void noSecondTimeoutIsShownAsInfinity() throws Exception {
        // Both are seeded before setupActivity so the activity finds them when it starts.
        storeList(RuntimeEnvironment.getApplication(), "127.0.0.1:1:udp|USA");
        cacheConfig(RuntimeEnvironment.getApplication(), "{\"second_connection_timeout\":0}");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // A timeout of 0 gives the infinity sign rather than "0".
        assertEquals("\u221e hours without a time limit", text(activity, R.id.textview_reward));
    }
}
