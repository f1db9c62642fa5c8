/*
 * Covers MainActivity's side screens: the navigation drawer with its rate and share items, the
 * forced update dialog, the limited-country dialog, and the broadcast receiver's log. Dialog
 * fragments are found by tag after idling the main looper. Intents the activity starts are read
 * from Robolectric's record of started activities.
 */
package com.lansania.moonvpn.ui;

import static com.lansania.moonvpn.TestSupport.cacheConfig;
import static com.lansania.moonvpn.TestSupport.storeList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.navigation.NavigationView;
import com.lansania.moonvpn.R;
import com.lansania.moonvpn.data.Settings;
import com.lansania.moonvpn.tools.BroadcastReceive;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DrawerAndDialogsTest {

    /**
     * Expected both from the drawer's rate item and from the update dialog's button.
     */
    private static final String STORE_PAGE = "market://details?id=com.lansania.moonvpn";
    private Context context;

    @Before
    public void storeAList() throws Exception {
        context = RuntimeEnvironment.getApplication();
        storeList(context, "127.0.0.1:1:udp|USA");
    }

    /**
     * Idles first so a pending fragment transaction is committed. Returns null both when the
     * fragment is missing and when it is not added, so callers can use assertNull.
     */
    private static DialogFragment shownDialog(MainActivity activity, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isAdded() ? fragment : null;
    }

    @Test
    public void theDrawerOpensAndRatesOrSharesTheApp() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.ic_menu_card).performClick();
        // One second of looper time lets the drawer's open animation run before its state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        DrawerLayout drawer = activity.findViewById(R.id.drlayt);
        drawer.computeScroll(); // what the next frame would draw
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(drawer.isDrawerOpen(Gravity.START));

        NavigationView navigation = activity.findViewById(R.id.navigation);
        // Selection is invoked directly instead of tapping the menu.
        activity.onNavigationItemSelected(navigation.getMenu().findItem(R.id.drawer_item_rate_us));
        Intent storePage = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, storePage.getAction());
        assertEquals(STORE_PAGE, storePage.getDataString());

        activity.onNavigationItemSelected(navigation.getMenu().findItem(R.id.drawer_item_share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent is wrapped inside the chooser's EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.intent_title_share_app), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(activity.getString(R.string.intent_body_share_app), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void anOldVersionMustUpdate() {
        // 508 requires an update and 507 (next test) does not, which places the running version
        // code at 507. The dialog must stay non-cancelable even though update_cancelable is true.
        cacheConfig(context, "{\"leastversion\":508,\"update_cancelable\":true}");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().recreate().get(); // turned
        // Found after recreation, so the dialog fragment survives the configuration change.
        DialogFragment update = shownDialog(activity, "force_update");
        assertFalse(update.isCancelable());
        ((AlertDialog) update.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The update button opens the same store page as the rate item.
        assertEquals(STORE_PAGE, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void theCurrentVersionNeedsNoUpdate() {
        cacheConfig(context, "{\"leastversion\":507}");
        assertNull(shownDialog(Robolectric.setupActivity(MainActivity.class), "force_update"));
    }

    @Test
    public void aLimitedCountryIsToldSoUnlessTheUserIsADeveloper() {
        // The test sets the SIM country, not the network country that moonVPNApplication keeps;
        // both it and the black list are lower case.
        cacheConfig(context, "{\"servers_random_black_list\":\"ir|cu\"}");
        shadowOf(context.getSystemService(TelephonyManager.class)).setSimCountryIso("ir");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().recreate();
        MainActivity activity = controller.get();
        DialogFragment limit = shownDialog(activity, "illegal_country");
        AlertDialog dialog = (AlertDialog) limit.getDialog();

        // A plain click alone does not make the user a developer; a long click followed by a click
        // does.
        dialog.findViewById(R.id.illegal).performClick();
        assertFalse(new Settings(context).getIsDeveloper());
        dialog.findViewById(R.id.illegal).performLongClick();
        dialog.findViewById(R.id.illegal).performClick();
        assertTrue(new Settings(context).getIsDeveloper());

        // The positive button asks to uninstall the app's own package.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.lansania.moonvpn", uninstall.getDataString());

        // Pausing and resuming must not show the dialog again, so the count of shown dialogs stays
        // the same.
        int shown = ShadowDialog.getShownDialogs().size();
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void noSimCountryIsNeverLimited() {
        cacheConfig(context, "{\"servers_random_black_list\":\"ir|cu\"}");
        // An empty SIM country gets no limited-country dialog.
        shadowOf(context.getSystemService(TelephonyManager.class)).setSimCountryIso("");
        assertNull(shownDialog(Robolectric.setupActivity(MainActivity.class), "illegal_country"));
    }

    @Test
    public void theReceiverLogsEachBroadcast() {
        // An explicit intent to BroadcastReceive; its first TAG_DEBUG log message is "Received".
        context.sendBroadcast(new Intent(context, BroadcastReceive.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Received", ShadowLog.getLogsForTag("TAG_DEBUG").get(0).msg);
    }
}
