/*
 * Follows the encrypted server list from download to choice. It covers MainActivity fetching the
 * list from a local server and storing it with its countries, a bad body leaving the old list in
 * place, ProfilePriorityArrangement filtering by selected country, and the country chooser dialog.
 * Entries have the form address:port:protocol|country and are joined by '~'.
 */
package com.lansania.moonvpn.tools;

import static com.lansania.moonvpn.TestSupport.await;
import static com.lansania.moonvpn.TestSupport.cacheConfig;
import static com.lansania.moonvpn.TestSupport.encrypted;
import static com.lansania.moonvpn.TestSupport.storeList;
import static com.lansania.moonvpn.TestSupport.storedList;
import static com.lansania.moonvpn.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.lansania.moonvpn.R;
import com.lansania.moonvpn.TestSupport;
import com.lansania.moonvpn.data.Settings;
import com.lansania.moonvpn.logic.moonVPNApplication;
import com.lansania.moonvpn.ui.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ServerListTest {

    /**
     * There are two USA entries, so one country can match more than one server.
     */
    private static final String LIST = "127.0.0.1:1:udp|USA~127.0.0.1:2:tcp|Netherlands~127.0.0.1:3:udp|France~127.0.0.1:4:tcp|USA";
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // ReadyConfig is static, so it is cleared to keep a list decrypted by an earlier test from
        // being reused.
        moonVPNApplication.ReadyConfig = null;
    }

    /**
     * The cached server_ips_site points at the local server, which returns the same body at every
     * path, so the name of the requested list file does not matter. The server is stopped even if
     * the wait times out.
     */
    private void startWithServedList(String body, BooleanSupplier finished) throws Exception {
        HttpServer server = TestSupport.serve(body);
        cacheConfig(context, "{\"server_ips_site\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/\"}");
        try {
            Robolectric.setupActivity(MainActivity.class);
            await(finished, 5);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void downloadStoresTheListAndItsCountries() throws Exception {
        storeList(context, "127.0.0.1:9:udp|Japan");
        // The wait treats "Random|" as meaning the downloaded countries are not written yet.
        startWithServedList(encrypted(LIST), () -> !new Settings(context).getCountries().equals("Random|"));
        // The stored copy is compared after trimming, while the failed-decrypt case below compares
        // it exactly.
        assertEquals(encrypted(LIST), storedList(context).trim());
        // Countries follow Random in first-seen order, and the second USA entry adds nothing.
        assertEquals("Random|USA|Netherlands|France", new Settings(context).getCountries());
    }

    @Test
    public void aBodyThatDoesNotDecryptLeavesTheStoredList() throws Exception {
        storeList(context, LIST);
        // A body that does not decrypt changes nothing visible, so the "Decrypt finish" log is the
        // only signal the test can wait for.
        startWithServedList("not a server list",
                () -> ShadowLog.getLogsForTag("TAGOFLOAD").stream().anyMatch(log -> log.msg.equals("Decrypt finish")));
        assertEquals(encrypted(LIST), storedList(context));
    }

    /**
     * Shuffle hands its result to the callback in random order, so the result is sorted to compare
     * it as a fixed list.
     */
    private List<String> ordered(String selected) {
        List<String> result = new ArrayList<>();
        new ProfilePriorityArrangement(result::addAll, context).Shuffle(LIST.split("~"), selected);
        Collections.sort(result);
        return result;
    }

    @Test
    public void orderingKeepsTheSelectedCountryOrRandomWithoutTheBlackList() {
        assertEquals(List.of("127.0.0.1:2:tcp|Netherlands"), ordered("Netherlands"));
        // Under Random, the France entry is dropped and the three others stay.
        assertEquals(List.of("127.0.0.1:1:udp|USA", "127.0.0.1:2:tcp|Netherlands", "127.0.0.1:4:tcp|USA"), ordered("Random"));

        // Japan has no entry in LIST, so ordering falls back to the Random result and the saved
        // choice is reset to Random.
        new Settings(context).writeSelectedCountry("Japan");
        assertEquals(ordered("Random"), ordered("Japan"));
        assertEquals("Random", new Settings(context).getSelectedCountry());
    }

    @Test
    public void withNoServerLeftConnectKeepsRandomAndSaysSo() throws Exception {
        // The only entry is France, which Random drops, so no server is left when connecting.
        storeList(context, "127.0.0.1:3:udp|France");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.button_connect).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Servers in Random are not in access in this time .", ShadowToast.getTextOfLatestToast());
        assertEquals("Random", new Settings(context).getSelectedCountry());
    }

    @Test
    public void chooseServerListsTheCountriesAndKeepsTheChoice() throws Exception {
        storeList(context, LIST);
        // The countries are written directly, and the dialog lists exactly these three, with
        // Random at position 0.
        new Settings(context).writeCountries("Random|USA|Netherlands");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.button_choose_server).performClick();
        ListView countries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(3, countries.getAdapter().getCount());
        assertEquals("Random", countries.getAdapter().getItem(0));

        // Position 2 is Netherlands, the third name in the stored countries string.
        shadowOf(countries).performItemClick(2);
        assertEquals("Netherlands", new Settings(context).getSelectedCountry());
        assertEquals("Netherlands", text(activity, R.id.text_selected_server));
    }
}
