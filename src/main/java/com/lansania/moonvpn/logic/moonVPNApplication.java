package com.lansania.moonvpn.logic;

import android.app.Application;
import android.telephony.TelephonyManager;

import com.lansania.moonvpn.data.RemoteConfigReceiver;

/**
 * Holds what every part reads: the remote config, the user's network country (upper-cased, "" when
 * there is none) and the decrypted server list that crypto_engine shares.
 */
public class moonVPNApplication extends Application {

    public static RemoteConfigReceiver remoteConfigReceiver;
    public static String UserGeoLocation = "";
    public static String ReadyConfig;

    @Override
    public void onCreate() {
        super.onCreate();
        remoteConfigReceiver = new RemoteConfigReceiver(this);
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        String countryIso = manager.getNetworkCountryIso();
        UserGeoLocation = countryIso == null ? "" : countryIso.toUpperCase();
    }
}
