/*
 * Tests RemoteConfigReceiver through the instance the application holds. A download from a local
 * server fills the cache that the getters read. Each getter falls back to its default for a
 * missing, unparsable or wrongly typed value. The list address and the ips site are derived from
 * the cached keys.
 */
package com.lansania.moonvpn.data;

import static com.lansania.moonvpn.TestSupport.await;
import static com.lansania.moonvpn.TestSupport.cacheConfig;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lansania.moonvpn.TestSupport;
import com.lansania.moonvpn.logic.moonVPNApplication;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The receiver the application made in onCreate, used instead of a new instance.
     */
    private final RemoteConfigReceiver config = moonVPNApplication.remoteConfigReceiver;

    /** Sends the app's https addresses to the local server whose port the property names. */
    private static void routeHttpsToThisMachine() {
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new URL("http://127.0.0.1:" + System.getProperty("test.https.port") + url.getPath()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // set by an earlier test in this JVM
        }
    }

    @Test
    public void loadStreamDownloadsAndCachesTheConfig() throws Exception {
        HttpServer server = TestSupport.serve("{\"leastversion\":600,\"ad_native_id\":\"native-1\",\"ad_on_try_to_connect\":false,"
                + "\"server_locations\":\"USA|Japan\"}");
        // Must be set before LoadStream, because openConnection reads it when the connection is
        // made.
        System.setProperty("test.https.port", String.valueOf(server.getAddress().getPort()));
        routeHttpsToThisMachine();
        try {
            // The test waits for the cached JSON, up to 5 s, rather than relying on LoadStream's
            // return. The finally block stops the server even after a timeout.
            config.LoadStream();
            await(() -> new Settings(context).ReadJsonString() != null, 5);
        } finally {
            server.stop(0);
        }
        assertEquals(600, config.LeastVersion());
        assertEquals("native-1", config.NativeAdId());
        assertFalse(config.AdOnTryToConnect());
        // server_locations is split on '|', so "USA|Japan" becomes two entries.
        assertArrayEquals(new String[]{"USA", "Japan"}, config.ServerLocations());
    }

    @Test
    public void gettersFallBackToTheirDefaults() {
        // Three cases: no cache at all, a body that is not JSON, and JSON that lacks these keys
        // while giving connection_timeout a non-numeric value. The null case comes first because a
        // written cache is not removed here.
        String[] caches = {null, "not json", "{\"other\":1,\"connection_timeout\":\"soon\"}"};
        for (String cache : caches) {
            if (cache != null) cacheConfig(context, cache);
            // The cache string is the assertion message, so a failure names its case.
            assertEquals(cache, 3, config.ConnectionTimeout());
            assertEquals(cache, "YOUR_INTERSTITIAL_AD_UNIT_ID", config.InterstitialAdId());
            assertTrue(cache, config.ForceAdOnTryToConnect());
            // The default location list has six entries.
            assertEquals(cache, 6, config.ServerLocations().length);
        }
    }

    @Test
    public void linksAddressPicksTheListOfTheUsersLocation() {
        // server_geo_rule names the countries that have their own list. For a user country in the
        // rule, the address is site + country + ".list". Any other country, including an empty
        // one, gets global.list.
        cacheConfig(context, "{\"server_ips_site\":\"http://lists.test/\",\"server_geo_rule\":\"DE|IR\"}");
        moonVPNApplication.UserGeoLocation = "IR";
        assertEquals("http://lists.test/IR.list", config.LinksAddress());
        moonVPNApplication.UserGeoLocation = "US";
        assertEquals("http://lists.test/global.list", config.LinksAddress());
        moonVPNApplication.UserGeoLocation = "";
        assertEquals("http://lists.test/global.list", config.LinksAddress());
    }

    @Test
    public void ipsSiteDefaultsByIsCommonWithBlue() {
        // With nothing cached, is_common_with_blue counts as true and the site ends in /blue/.
        assertTrue(config.IPsSite().endsWith("/blue/"));
        cacheConfig(context, "{\"is_common_with_blue\":false}");
        assertTrue(config.IPsSite().endsWith("/moon/"));
    }
}
