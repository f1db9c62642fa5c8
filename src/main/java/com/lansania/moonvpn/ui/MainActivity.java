/*
 * Runs the VPN client's main screen: it binds the views, creates the profile, VPN, ad and settings
 * helpers, and turns the state strings reported through its listener methods into button text,
 * colours and the mainState field. A connect tap loads stored profiles and passes the reader
 * result to ProfilePriorityArrangement. Done then starts the first server when disconnected or
 * stops the VPN otherwise, so one button both connects and disconnects. While a start is pending,
 * a background watcher moves to the next server every 10 seconds, sharing ConfigIndex and
 * mainState with the callbacks. Settings holds the selected country, the unlimited-time flag and
 * the counter that gates interstitial ads, and remote config sets the version, country and ad
 * rules.
 */
package com.lansania.moonvpn.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.lansania.moonvpn.R;
import com.lansania.moonvpn.data.Settings;
import com.lansania.moonvpn.google.AdGenerator;
import com.lansania.moonvpn.google.PlayStoreComment;
import com.lansania.moonvpn.logic.ConnectToVPN;
import com.lansania.moonvpn.logic.moonVPNApplication;
import com.lansania.moonvpn.tools.Intents;
import com.lansania.moonvpn.tools.ProfilePrepare;
import com.lansania.moonvpn.tools.ProfilePriorityArrangement;
import com.lansania.moonvpn.tools.crypto_engine;
import com.lansania.moonvpn.tools.enums;
import com.lansania.moonvpn.tools.interfaces;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import java.util.List;

public class MainActivity extends AppCompatActivity implements interfaces.FileReaderListener, interfaces.OpenVPNListener, View.OnClickListener, NavigationView.OnNavigationItemSelectedListener, interfaces.ResultListener {
    public Settings settings;
    /**
     * Starts as DISCONNECTED and is written by setState. Done, getThingsReady and the watcher
     * thread read it, so it decides whether a connect tap connects or disconnects.
     */
    private enums.MainState mainState = enums.MainState.DISCONNECTED;
    private CardView MenuButton, ConnectButton, RewardButton;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ImageView MoonImageView, ChooseServerButton;
    private ProgressBar progressBar;
    private TextView StatusPresenter, SelectedServerText, RewardTextView;
    private FloatingActionButton ShareButton;
    private TemplateView TemplateAdView;
    private String TAG = "TAG_DEBUG";
    private int VersionCode;
    private Intents intents;
    private ConnectToVPN connectToVPN;
    /**
     * Index into the current server list; Done resets it to 0 and the watcher advances it with
     * wraparound.
     */
    private int ConfigIndex;
    /**
     * The pending failover thread, kept so that arming a new watcher can interrupt the old one.
     */
    private Thread timeOutWatcher;
    crypto_engine cryptoengine = new crypto_engine();
    private ProfilePrepare profilePrepare;
    private ProfilePriorityArrangement profilePriorityArrangement;
    public AdGenerator adGenerator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: InitializeUI binds the views and InitializeMethods creates settings and
        // the helpers, and the later steps use both. CheckAppAndUser reads navigationView and
        // settings.
        InitializeUI();
        InitializeMethods();
        getThingsReady();
        AdArrangement();
        CheckAppAndUser();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Repeated on each resume so the update or country dialog comes back after returning to
        // the app; the tag lookups inside stop duplicates stacking up.
        CheckAppAndUser();

        // The reward button is hidden while unlimited connection time is already granted.
        if (settings.getUnlimitedConnectionTime())
            RewardButton.setVisibility(View.INVISIBLE);
        else
            RewardButton.setVisibility(View.VISIBLE);

        SelectedServerText.setText(settings.getSelectedCountry());

    }

    public void InitializeUI() {
        setContentView(R.layout.activity_main);

        Window window = this.getWindow();
        // Clearing translucency and allowing system-bar background drawing let setStatusBarColor
        // take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.status_bar_color));
        RewardButton = findViewById(R.id.button_box_ten_hour);
        ConnectButton = findViewById(R.id.button_connect);
        drawerLayout = findViewById(R.id.drlayt);
        navigationView = findViewById(R.id.navigation);
        MenuButton = findViewById(R.id.ic_menu_card);
        progressBar = findViewById(R.id.progressbar);
        StatusPresenter = findViewById(R.id.text_view_main_button);
        ShareButton = findViewById(R.id.drawer_item_share);
        TemplateAdView = findViewById(R.id.ad_view_native_ad_main);
        ChooseServerButton = findViewById(R.id.button_choose_server);
        SelectedServerText = findViewById(R.id.text_selected_server);
        MoonImageView = findViewById(R.id.moon_image);
        RewardTextView = findViewById(R.id.textview_reward);

        MenuButton.setOnClickListener(this);
        ConnectButton.setOnClickListener(this);
        navigationView.setNavigationItemSelectedListener(this);
        RewardButton.setOnClickListener(this);
        ChooseServerButton.setOnClickListener(this);
             // The reward label is the box_ten_hours format filled with the remote
             // second-connection timeout.
             String textReward = String.format(getResources().getString(R.string.box_ten_hours), moonVPNApplication.remoteConfigReceiver.SecondConnectionTimeout());
        // A timeout of 0 means unlimited time
        if (moonVPNApplication.remoteConfigReceiver.SecondConnectionTimeout() == 0)
            textReward = textReward.replaceAll("0", "\u221e");
        RewardTextView.setText(textReward);
    }

    public void InitializeMethods() {
        // A new server list is tried from its first entry.
        ConfigIndex = 0;

        // Both helpers receive this activity for both arguments; it implements the listener
        // interfaces whose callbacks appear below.
        profilePrepare = new ProfilePrepare(this, this);
        connectToVPN = new ConnectToVPN(this, this);
        connectToVPN.initialize();
        connectToVPN.isServiceRunning();
        adGenerator = new AdGenerator(this);
        intents = new Intents(this);
        intents.Initialize();
        // Created after the helpers and first read in getThingsReady, so it must stay before that
        // call in onCreate.
        settings = new Settings(this);
        profilePriorityArrangement = new ProfilePriorityArrangement(this, this);
    }

    public void getThingsReady() {
        // This runs only from onCreate, where mainState still has its initial DISCONNECTED value,
        // so a fresh download is always requested here.
        if (mainState != enums.MainState.CONNECTED)
            profilePrepare.LoadStream(enums.StreamJob.DOWNLOAD);
      profilePrepare.CheckLoadFromSharedPreferences();
       // The count stored here is what onAdToShow compares with the remote IncreaseAdOnTime
       // threshold.
       settings.writeHowManyTimes();
            moonVPNApplication.remoteConfigReceiver.LoadStream();
    }

    public void AdArrangement() {
        adGenerator.NativeAdFiller(TemplateAdView);
        // The interstitial is set up and loaded here, before the ShowInterstitialAd calls in
        // onAdToShow and Done.
        adGenerator.InterstitialAdInitializer();
        adGenerator.InterstitialAdLoader();
        adGenerator.RewardedAdInitializer();

    }

    /**
     * Compares versionCode with the remote minimum and shows the blocking update dialog when it is
     * lower and not already showing. The country check is skipped entirely for developers.
     */
    private void CheckAppAndUser() {
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            VersionCode = pInfo.versionCode;
            String version = pInfo.versionName;
            // Header view 0 is the drawer header that holds the version label.
            TextView tx = navigationView.getHeaderView(0).findViewById(R.id.version_name);
            tx.setText("Version : " + version);
            // For example, versionCode 5 against a remote minimum of 7 shows the dialog once.
            // Later resumes find it by tag and do not add another.
            if (VersionCode < moonVPNApplication.remoteConfigReceiver.LeastVersion() && getSupportFragmentManager().findFragmentByTag("force_update") == null) {
                DialogFragment dialog = new DialogFragments.ForceUpdateDialogFragment();
                dialog.show(getSupportFragmentManager(), "force_update");

            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, only the version part is skipped; the country check
            // below still runs.
            e.printStackTrace();
        }
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // The SIM's ISO country code, used in lowercase form; the empty case is excluded below.
        String countryCodeValue = manager.getSimCountryIso();
        Log.v("CountryCode", "is" + countryCodeValue);
        if (!settings.getIsDeveloper()) {

            // With a SIM from a listed country, the first call shows the dialog, and later resumes
            // find the "illegal_country" tag and skip it.
            if (moonVPNApplication.remoteConfigReceiver.CountryLimit().contains(countryCodeValue) && !countryCodeValue.equals("") && getSupportFragmentManager().findFragmentByTag("illegal_country") == null) {
                DialogFragment dialog = new DialogFragments.IllegalCountryFragment();
                dialog.show(getSupportFragmentManager(), "illegal_country");

            }
        }
    }



    /**
     * Picking a country saves it and updates the label but does not reconnect.
     * OnOVPNFileReaderResult reads the saved choice on the next connect.
     */
    public void ChooseServerDialog(String[] countries){

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Server");
                builder.setItems(countries, (dialogInterface, i) -> {
                  new Settings(MainActivity.this).writeSelectedCountry(countries[i]);
                    SelectedServerText.setText(countries[i]);
                }
                );
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }


            @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }


    // Moves on to the next server if still connecting after 10 seconds
    public void TimeOutNotifier(final List<String> avaServers) {
        // Runs off the UI thread. Each retry re-arms another 10 s watcher, so servers are tried in
        // a cycle until the state leaves CONNECTING. Arming a watcher cancels the one before. An
        // exception from stopping or starting ends the chain silently.
        if (timeOutWatcher != null) timeOutWatcher.interrupt();
        timeOutWatcher = new Thread(() -> {
            try {
                // An interrupt from a newer watcher returns before any state is read, so only the
                // latest watcher can act.
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                return;
            }
            // Read from this background thread. Any other state, such as CONNECTED after a
            // successful start, lets the watcher end without doing anything.
            if (mainState == enums.MainState.CONNECTING) {
                setState("NEXT_SERVER");
                // With three servers at index 2, the increment gives 3, which equals the size and
                // wraps back to 0.
                ConfigIndex += 1;
                if (ConfigIndex == avaServers.size()) {
                    ConfigIndex = 0;
                }
                try {
                    connectToVPN.stopVpn();
                    // Each list entry goes through single_file_generator to produce the config
                    // text that StartConnection takes.
                    String loadedConfig = cryptoengine.single_file_generator(avaServers.get(ConfigIndex));
                    connectToVPN.StartConnection(loadedConfig);
                    TimeOutNotifier(avaServers);
                } catch (Exception ignored) {
                }

            }
        });
        timeOutWatcher.start();

    }



    /**
     * Maps state strings from the VPN layer to the button label, colour, spinner and mainState.
     * DISCONNECTED or an empty string count as disconnected. Every other value, known or not,
     * counts as connected or connecting. Label and colour changes are posted with runOnUiThread
     * because the timeout watcher also calls this from its own thread.
     */
    private void setState(String state) {
        if (!("DISCONNECTED".equals(state)) && !("".equals(state))) {
            if ("CONNECTED".equals(state)) {
                runOnUiThread(() -> {
                    StatusPresenter.setText(R.string.connected);
                    ConnectButton.setCardBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.connected));
                    progressBar.setVisibility(View.INVISIBLE);
                });
                // Remote config and a fresh server download are requested once a connection is up.
                moonVPNApplication.remoteConfigReceiver.LoadStream();
                profilePrepare.LoadStream(enums.StreamJob.DOWNLOAD);
                mainState = enums.MainState.CONNECTED;
            } else if ("WAIT".equals(state)) {
                runOnUiThread(() -> {
                    StatusPresenter.setText(R.string.connecting);
                    ConnectButton.setCardBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.connecting));
                    // In this branch mainState changes only when the UI thread runs the posted
                    // block. AUTH and RECONNECTING set it at once on the calling thread.
                    mainState = enums.MainState.CONNECTING;

                });
                progressBar.setVisibility(View.VISIBLE);

            } else if ("AUTH".equals(state)) {
                runOnUiThread(() -> {
                    StatusPresenter.setText(R.string.auth);
                    ConnectButton.setCardBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.connecting));
                    progressBar.setVisibility(View.VISIBLE);

                });

                mainState = enums.MainState.CONNECTING;
            } else if ("RECONNECTING".equals(state)) {
                runOnUiThread(() -> {
                    StatusPresenter.setText(R.string.reconnecting);
                    ConnectButton.setCardBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.connecting));
                    progressBar.setVisibility(View.VISIBLE);
                });

                mainState = enums.MainState.CONNECTING;
            } else if ("NONETWORK".equals(state)) {

                runOnUiThread(() -> {
                    StatusPresenter.setText(R.string.no_network);
                    ConnectButton.setCardBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.disconnected));
                });

                // No network still counts as CONNECTING, so the watcher keeps rotating servers;
                // the spinner is left as it was.
                mainState = enums.MainState.CONNECTING;
            } else if ("NEXT_SERVER".equals(state)) {

                runOnUiThread(() -> {
                    StatusPresenter.setText(R.string.next_server);
                    ConnectButton.setCardBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.connecting));
                    mainState = enums.MainState.CONNECTING;
                    progressBar.setVisibility(View.VISIBLE);

                });

            } else {
                // Any state string not matched above also gets the connecting display.
                runOnUiThread(() -> {
                    StatusPresenter.setText(R.string.connecting);
                    ConnectButton.setCardBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.connecting));
                    mainState = enums.MainState.CONNECTING;
                    progressBar.setVisibility(View.VISIBLE);
                });

            }
        } else {

            runOnUiThread(() -> {
                StatusPresenter.setText(R.string.connect);
                ConnectButton.setCardBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.disconnected));
                progressBar.setVisibility(View.INVISIBLE);
            });

            // Setting DISCONNECTED is what makes the next Done call start a connection instead of
            // stopping one.
            mainState = enums.MainState.DISCONNECTED;
        }
        Log.v("VPNSTATUS", state);

    }

    @Override
    public void onClick(View view) {

        // The same button connects and disconnects: loading stored profiles leads through the
        // reader and arrangement callbacks to Done, which checks mainState.
        if (ConnectButton.equals(view)) {
            profilePrepare.LoadFromSharedPreferences();
        }

        if (MenuButton.equals(view)) {
            drawerLayout.openDrawer(Gravity.START);
        }

        if (RewardButton.equals(view)) {

                adGenerator.ShowRewardedAd();
        }
        if (ChooseServerButton.equals(view)) {
            // Stored countries are one pipe-separated string; for example "Random|DE" splits into
            // two menu items.
            ChooseServerDialog(settings.getCountries().split("\\|"));

        }

    }

    @Override
    public void onNewState(String state) {
        setState(state);
    }

    @Override
    public void onAdToShow() {


        // && binds tighter than ||, so the ad shows when the force flag is set, or when ads on
        // connect are on and the stored count has reached IncreaseAdOnTime. With a threshold of 3,
        // counts 0 to 2 show nothing unless the ad is forced.
        if (moonVPNApplication.remoteConfigReceiver.AdOnTryToConnect() && settings.getHowManyTimes() >= moonVPNApplication.remoteConfigReceiver.IncreaseAdOnTime() || moonVPNApplication.remoteConfigReceiver.ForceAdOnTryToConnect()) {
            Log.v("TAG_AD", "Interstitial show is fired !");
            adGenerator.ShowInterstitialAd();
        }
    }


    @Override
    public void TimeUP() {

        // While unlimited time is granted, the time-up signal is ignored and the tunnel stays up.
        if (!settings.getUnlimitedConnectionTime()) {
            connectToVPN.stopVpn();
        }

    }

    @Override
    public void SecondTimeOut() {

        // The grant is cleared before stopping, so TimeUP will stop the connection again later.
        settings.writeUnlimitedConnectionTime(false);
        connectToVPN.stopVpn();

    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.drawer_item_rate_us) {
            new PlayStoreComment(this).initialize();


        }
        if (menuItem.getItemId() == R.id.drawer_item_share) {
            intents.InitializeShareAppIntent();
            this.startActivity(Intent.createChooser(intents.getShareAppIntent(), "Share Using"));
        }
        // Returning false leaves the tapped item unselected in the drawer.
        return false;
    }

    @Override
    public void OnOVPNFileReaderResult(String[] result) {
        // Passes the loaded configs with the saved country choice to ProfilePriorityArrangement,
        // which was created with this activity as its listener.
        profilePriorityArrangement.Shuffle(result, settings.getSelectedCountry());
    }

    @Override
    public void OVPNFileNotLoadedYet() {
        // OVPNFileDecrypting and OVPNFileDownloadFinish compare against this exact text to tell
        // whether the first-load message is still showing.
        StatusPresenter.setText(R.string.try_get_server_first_time);
        profilePrepare.TimeOutNotifier();
    }

    @Override
    public void OVPNFileDownloadFinish() {

        runOnUiThread(() -> {
            // Only the two loading messages are replaced, so a connection status already on the
            // button is left alone; the "Saving servers" literal must match the one set in
            // OVPNFileDecrypting.
            if (StatusPresenter.getText().equals("Saving servers...\nPlease wait") || StatusPresenter.getText().equals(getResources().getString(R.string.try_get_server_first_time)))
                StatusPresenter.setText(getResources().getText(R.string.connect));
        });

    }

    @Override
    public void OVPNFileDecrypting() {
        runOnUiThread(() -> {
            if (StatusPresenter.getText().equals(getResources().getString(R.string.try_get_server_first_time))) {
                StatusPresenter.setText("Saving servers...\nPlease wait");
            }
        });

    }

    @Override
    public void OVPNFileTimeout() {

        // After a download timeout, profiles are loaded from local storage instead.
        profilePrepare.LoadStream(enums.StreamJob.LOAD_FROM_STORAGE);
    }


        @Override
    public void Done(List<String> avaServer) {
        ConfigIndex = 0;
        Log.v("TAGOFLOAD", String.valueOf(ConfigIndex));
        SelectedServerText.setText(settings.getSelectedCountry());
        // Any other state, CONNECTED or CONNECTING, makes this the disconnect path.
        if (mainState == enums.MainState.DISCONNECTED) {

            // The watcher is armed before the first start, so a start that stays in CONNECTING
            // moves to the next entry after 10 seconds.
            TimeOutNotifier(avaServer);
            if (avaServer.size() > 0) {
                String loadedConfig = cryptoengine.single_file_generator(avaServer.get(ConfigIndex));
                connectToVPN.StartConnection(loadedConfig);

            } else {
                // An empty list resets the choice to Random, so the next connect is not tied to
                // the unavailable country.
                new Settings(this).writeSelectedCountry("Random");
                Toast.makeText(this, "Servers in " + settings.getSelectedCountry() + " are not in access in this time .", Toast.LENGTH_LONG).show();

            }
        } else {
            runOnUiThread(() -> {
                // Disconnecting while unlimited time is active uses up the grant: the toast
                // reports it and the flag is cleared.
                if (settings.getUnlimitedConnectionTime()) {
                    String text = getResources().getString(R.string.toast_spent, moonVPNApplication.remoteConfigReceiver.SecondConnectionTimeout());
                    if (moonVPNApplication.remoteConfigReceiver.SecondConnectionTimeout() == 0)
                        text = text.replace("0", "\u221e");

                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    settings.writeUnlimitedConnectionTime(false);
                }
            });
            connectToVPN.stopVpn();
            // The interstitial on disconnect depends only on the remote flag, not on the stored
            // counter.
            if (moonVPNApplication.remoteConfigReceiver.AdOnDisconnected()) {
                adGenerator.ShowInterstitialAd();
            }
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Every result goes to ConnectToVPN first. Request code 0 is then kept from the
        // superclass, and other codes still reach it.
        connectToVPN.OnActivityResult(requestCode, resultCode, data);

        if (requestCode != 0) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
