/*
 * Serves app settings such as ad unit IDs, connection timeouts, ad toggles and server list
 * addresses from a remote JSON config cached on the device. LoadStream downloads the config text
 * on a background thread and stores it through Settings. Every getter then builds a
 * RemoteConfigDataPrepare, which re-reads and parses that cached string on each call. The getter
 * returns its given default when nothing is cached, when the text is not valid JSON, or when the
 * key is missing or cannot be read as the requested type. Until a first download has been stored,
 * callers see only the defaults.
 */
package com.lansania.moonvpn.data;

import android.content.Context;

import com.lansania.moonvpn.logic.moonVPNApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfigReceiver {
    /**
     * Used only to reach the shared preferences through Settings; each getter hands it to a fresh
     * RemoteConfigDataPrepare.
     */
    private Context context;
    public RemoteConfigReceiver(Context context) {
        this.context = context;
    }
    public int LeastVersion() {
        int leastversion = 0;
        RemoteConfigDataPrepare rd = new RemoteConfigDataPrepare(context);
        // Falls back to 0 when no config is cached or the key is absent.
        leastversion = rd.getInt("leastversion",0);
        return leastversion;
    }
    public int ConnectionTimeout() {
        int connection_timeout;
        RemoteConfigDataPrepare rd = new RemoteConfigDataPrepare(context);
        // The default of 3 applies when the key is missing or its value cannot be read as an int;
        // no unit is fixed here.
        connection_timeout = rd.getInt("connection_timeout",3);
        return connection_timeout;
    }
    public int SecondConnectionTimeout() {
        int second_connection_timeout;
        RemoteConfigDataPrepare rd = new RemoteConfigDataPrepare(context);
        second_connection_timeout = rd.getInt("second_connection_timeout",10);
        return second_connection_timeout;
    }
    public String InterstitialAdId() {
        String ad_interstitial_id_default = "YOUR_INTERSTITIAL_AD_UNIT_ID";
        String ad_interstitial_id;
        RemoteConfigDataPrepare rd = new RemoteConfigDataPrepare(context);
        ad_interstitial_id = rd.getString("ad_interstitial_id",ad_interstitial_id_default);
        return ad_interstitial_id;
    }
    public String RewardedAdId() {
        String ad_rewarded_id_default = "YOUR_REWARDED_AD_UNIT_ID";
        String ad_rewarded_id;
        RemoteConfigDataPrepare rd = new RemoteConfigDataPrepare(context);
        ad_rewarded_id = rd.getString("ad_rewarded_id",ad_rewarded_id_default);
        return ad_rewarded_id;
    }
    public String AppOpenAdId() {
        String ad_app_open_id_default = "YOUR_APP_OPEN_AD_UNIT_ID";
        String ad_app_open_id;
        RemoteConfigDataPrepare rd = new RemoteConfigDataPrepare(context);
        ad_app_open_id = rd.getString("ad_app_open_id",ad_app_open_id_default);
        return ad_app_open_id;
    }
    public String NativeAdId() {
        String ad_native_id_default = "YOUR_NATIVE_AD_UNIT_ID";
        String ad_native_id;
        RemoteConfigDataPrepare rd = new RemoteConfigDataPrepare(context);
        ad_native_id = rd.getString("ad_native_id", ad_native_id_default);
        return ad_native_id;
    }
    // Uses a per-country server list when the user's location is covered by the geo rule
    public String LinksAddress() {
        String BaseAddress = IPsSite();
        // contains is a substring test on the raw rule text: with a rule of "AB|CD" and location
        // "CD", the result is IPsSite() + "CD.list". The empty-location check is needed because
        // every string contains "", which would otherwise produce a bare ".list" file name.
        if (GeoRule().contains(moonVPNApplication.UserGeoLocation) == true && moonVPNApplication.UserGeoLocation.equals("") == false) {
            BaseAddress = BaseAddress + moonVPNApplication.UserGeoLocation + ".list";
        } else {
            BaseAddress = BaseAddress + "global.list";
        }
        return BaseAddress;
    }
    public String IPsSite() {
        // The built-in base depends on IsCommonWithBlue, which itself defaults to true, so with no
        // cached config the base ends in "blue/".
        String server_ips_site = "https://config.example/vpn/main/";
        if (IsCommonWithBlue()) {
            server_ips_site += "blue/";
        } else {
            server_ips_site += "moon/";
        }
        RemoteConfigDataPrepare rd = new RemoteConfigDataPrepare(context);
        // A remote server_ips_site replaces the whole base, including the folder chosen above;
        // LinksAddress appends file names directly, so the remote value needs a trailing slash.
        server_ips_site = rd.getString("server_ips_site", server_ips_site);
        return server_ips_site;
    }
    public boolean IsCommonWithBlue() {
        boolean is_common_with_blue;
        RemoteConfigDataPrepare rd = new RemoteConfigDataPrepare(context);
        is_common_with_blue = rd.getBoolean("is_common_with_blue",true);
        return is_common_with_blue;
    }
    public String GeoRule() {
        String server_geo_rule;
        RemoteConfigDataPrepare rd = new RemoteConfigDataPrepare(context);
        // With the empty default, no non-empty location matches in LinksAddress, so the global
        // list is used.
        server_geo_rule = rd.getString("server_geo_rule","");
        return server_geo_rule;
    }
    public boolean Cancelable() {
        boolean update_cancelable;
        RemoteConfigDataPrepare rd = new RemoteConfigDataPrepare(context);
        update_cancelable = rd.getBoolean("update_cancelable",false);
        return update_cancelable;
    }
    public int IncreaseAdOnTime() {
        int increase_ad_on_time;
        RemoteConfigDataPrepare rd = new RemoteConfigDataPrepare(context);
        increase_ad_on_time = rd.getInt("increase_ad_on_time",7);
        return increase_ad_on_time;
    }
    public boolean AppOpenAd() {
        boolean ad_app_open;
        RemoteConfigDataPrepare rd = new RemoteConfigDataPrepare(context);
        ad_app_open = rd.getBoolean("ad_app_open",true);
        return ad_app_open;
    }
    public boolean AdOnTryToConnect() {
        boolean ad_on_try_to_connect;
        RemoteConfigDataPrepare rd = new RemoteConfigDataPrepare(context);
        ad_on_try_to_connect = rd.getBoolean("ad_on_try_to_connect",true);
        return ad_on_try_to_connect;
    }
    public boolean ForceAdOnTryToConnect() {
        boolean force_ad_on_try_to_connect;
        RemoteConfigDataPrepare rd = new RemoteConfigDataPrepare(context);
        force_ad_on_try_to_connect = rd.getBoolean("force_ad_on_try_to_connect",true);
        return force_ad_on_try_to_connect;
    }
    public boolean AdOnDisconnected() {
        boolean ad_on_disconnected;
        RemoteConfigDataPrepare rd = new RemoteConfigDataPrepare(context);
        // The key carries a "_1" suffix that the method name lacks, so the remote config must use
        // "ad_on_disconnected_1".
        ad_on_disconnected = rd.getBoolean("ad_on_disconnected_1",true);
        return ad_on_disconnected;
    }
    public String[] ServerLocations() {
        String[] server_locations;
        RemoteConfigDataPrepare rd = new RemoteConfigDataPrepare(context);
        String locations_string = rd.getString("server_locations",
                "USA|"+
                "United Kingdom|" +
                "Netherlands|" +
                "Romania|" +
                "France|" +
                "Poland");
        // split takes a regex, so the pipe separator must be escaped
        server_locations = locations_string.split("\\|");
        // Example: "USA|France" gives ["USA", "France"]; split drops trailing empty entries, so
        // "USA|" gives just ["USA"].
        return server_locations;
    }
    public String RandomCountryBlackList() {
        String servers_random_black_list;
        RemoteConfigDataPrepare rd = new RemoteConfigDataPrepare(context);
        // Returned as raw pipe-separated text rather than split like ServerLocations; the default
        // names two of the six default locations.
        servers_random_black_list = rd.getString("servers_random_black_list","France|Poland");
        return servers_random_black_list;
    }
    public String CountryLimit() {
        String servers_random_black_list;
        RemoteConfigDataPrepare rd = new RemoteConfigDataPrepare(context);
        // Reads the same key as RandomCountryBlackList but with an empty default, so the two
        // results differ only when the key is absent.
        servers_random_black_list = rd.getString("servers_random_black_list","");
        return servers_random_black_list;
    }
    // Downloads the remote config in the background and caches it in the settings
    public void LoadStream() {
        // Network access runs on a new thread and this method returns at once, so values read
        // right after the call may still be the old cache or the defaults.
        Thread thread = new Thread(() -> {
            String url = "https://config.example/ads_unit/main/remote_config_moon.txt";
            String result = "";
            String inputLine;
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new URL(url).openStream()))) {
                while ((inputLine = bufferedReader.readLine()) != null) {
                    // Each line gets a trailing newline; JSON parsing treats it as whitespace.
                    result += inputLine + "\n";
                }
                Settings settings = new Settings(context);
                // The text is stored without checking that it parses, so a non-JSON response
                // replaces the cache and makes every getter return its default until a later valid
                // download.
                settings.WriteJsonString(result);
            } catch (IOException e) {
                // On a connection or read failure nothing is written and the previously cached
                // config stays in use.
                e.printStackTrace();
            }
        });
        thread.start();
    }
    /**
     * Each instance reads the cache afresh on every lookup; its three typed getters share the same
     * fallback rule.
     */
    public class RemoteConfigDataPrepare {
        private Context context;
        public RemoteConfigDataPrepare(Context context) {
            this.context = context;
        }
        public String getString(String key, String default_value) {
            String result = default_value;
            JSONObject jo = FetchAndParseJson();
            if (jo == null) {
                result = default_value;
            } else {
                try {
                    // Throws JSONException when the key is absent, so the catch below supplies the
                    // default.
                    result = jo.getString(key);
                } catch (JSONException e) {
                    e.printStackTrace();
                    result = default_value;
                }
            }
            return result;
        }
        public int getInt(String key, int default_value) {
            int result = default_value;
            JSONObject jo = FetchAndParseJson();
            if (jo == null) {
                result = default_value;
            } else {
                try {
                    // A value that cannot be read as an int throws and falls back to the default,
                    // just like a missing key.
                    result = jo.getInt(key);
                } catch (JSONException e) {
                    e.printStackTrace();
                    result = default_value;
                }
            }
            return result;
        }
        public boolean getBoolean(String key, boolean default_value) {
            boolean result = default_value;
            JSONObject jo = FetchAndParseJson();
            if (jo == null) {
                result = default_value;
            } else {
                try {
                    result = jo.getBoolean(key);
                } catch (JSONException e) {
                    e.printStackTrace();
                    result = default_value;
                }
            }
            return result;
        }
        public JSONObject FetchAndParseJson() {
            JSONObject jObject = null;
            Settings settings = new Settings(context);
            try {
                // Null means no config has been stored yet; the method then returns null and each
                // getter uses its default.
                if (settings.ReadJsonString() != null) {
                    jObject = new JSONObject(settings.ReadJsonString());
                }
            } catch (JSONException e) {
                // Invalid JSON is logged and also yields null.
                e.printStackTrace();
            }
            return jObject;
        }
    }
}
