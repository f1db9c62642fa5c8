/*
 * Drives MainActivity under Robolectric to check where AdGenerator's ads land: the native ad in
 * its template, the rewarded ad behind the ten-hour button, and the interstitial that a connect
 * attempt shows or skips depending on the cached config. Each test stores a one-server list before
 * any activity starts.
 */
package com.lansania.moonvpn.google;

import static com.lansania.moonvpn.TestSupport.cacheConfig;
import static com.lansania.moonvpn.TestSupport.interstitialsShown;
import static com.lansania.moonvpn.TestSupport.storeList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.nativead.NativeAd;
import com.lansania.moonvpn.R;
import com.lansania.moonvpn.data.Settings;
import com.lansania.moonvpn.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Before
    public void storeAList() throws Exception {
        storeList(RuntimeEnvironment.getApplication(), "127.0.0.1:1:udp|USA");
    }

    @Test
    public void theMainScreenShowsANativeAd() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // A NativeAd in the view's tag is taken as the sign that an ad reached the template.
        assertTrue(activity.findViewById(R.id.ad_view_native_ad_main).getTag() instanceof NativeAd);
    }

    @Test
    public void theRewardLiftsTheTimeLimitAndHidesItsButton() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.button_box_ten_hour).performClick();
        // Idling runs whatever the click posted to the main looper before the flag is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new Settings(activity).getUnlimitedConnectionTime());

        // The button's visibility is checked after a pause and resume; by then, with the flag set,
        // the button is invisible.
        controller.pause().resume();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.button_box_ten_hour).getVisibility());
    }

    @Test
    public void theInterstitialOnAConnectAttemptFollowsTheConfig() {
        // the start count is 2 after one start
        String[] configs = {"{}", "{\"force_ad_on_try_to_connect\":false,\"increase_ad_on_time\":2}",
                "{\"force_ad_on_try_to_connect\":false,\"increase_ad_on_time\":3}",
                "{\"force_ad_on_try_to_connect\":false,\"ad_on_try_to_connect\":false,\"increase_ad_on_time\":0}"};
        // Matches configs index by index. The empty config forces the ad. With forcing off,
        // increase_ad_on_time 2 shows one and 3 does not at a start count of 2. With
        // ad_on_try_to_connect also off, none is shown.
        boolean[] shown = {true, true, false, false};
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        for (int i = 0; i < configs.length; i++) {
            cacheConfig(activity, configs[i]);
            // Cleared each round, so interstitialsShown counts only this round's show.
            ShadowLog.clear();
            // Called directly instead of through the connect button, so no tunnel is started.
            activity.onAdToShow();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(configs[i], shown[i], interstitialsShown() > 0);
        }
    }
}
