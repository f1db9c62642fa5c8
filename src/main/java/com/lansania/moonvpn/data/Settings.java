/*
 * Wraps Android SharedPreferences to persist small app state: a developer flag, a run counter, a
 * reward flag for unlimited connection time, the selected server country and country list, and the
 * raw remote config text. Each read and write pair uses its own preference file and key. Readers
 * swallow any exception and return a fixed default, and writers save with apply, which updates the
 * in-memory values at once and writes to disk asynchronously.
 */
package com.lansania.moonvpn.data;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings {
    /**
     * Package-private and not final; every call fetches its preference file from it anew.
     */
    Context context;
    public Settings(Context context) {
        this.context = context;
    }
    public void WriteIsDeveloper(Boolean setting) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("dev", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("developer", setting);
        editor.apply();
    }
    public boolean getIsDeveloper() {
        boolean res = false;
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("dev", Context.MODE_PRIVATE);
            // Yields false both when the key is missing and when an exception is swallowed.
            res = sharedPreferences.getBoolean("developer", false);
        } catch (Exception e) {
        }
        return res;
    }
    public int getHowManyTimes() {
        // Starts at 1 rather than 0, so the first writeHowManyTimes stores 2.
        int res = 1;
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("times", Context.MODE_PRIVATE);
            res = sharedPreferences.getInt("how_many_times",1);
        } catch (Exception e) {
        }
        return res;
    }
    public void writeHowManyTimes() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("times", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Stores the current count plus one, read through getHowManyTimes: an unset counter reads
        // as 1, so 2 is written.
        editor.putInt("how_many_times", getHowManyTimes()+1);
        editor.apply();
    }
    public boolean getUnlimitedConnectionTime() {
        boolean res = false;
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("reward", Context.MODE_PRIVATE);
            res = sharedPreferences.getBoolean("reward_unlimited_connection_time", false);
        } catch (Exception e) {
        }
        return res;
    }
    public void writeUnlimitedConnectionTime(boolean UnlimitedConnectionTime) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("reward", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("reward_unlimited_connection_time", UnlimitedConnectionTime);
        editor.apply();
    }
    public String getSelectedCountry() {
        // "Random" is returned when no country has been chosen yet.
        String res = "Random";
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("server_country", Context.MODE_PRIVATE);
            res = sharedPreferences.getString("selected_country","Random");
        } catch (Exception e) {
        }
        return res;
    }
    public void writeSelectedCountry(String selecteds) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("server_country", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("selected_country", selecteds);
        editor.apply();
    }
    public String getCountries() {
        // Countries are kept as one pipe-separated string; the default already ends with a
        // separator after "Random".
        String res = "Random|";
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("server_country", Context.MODE_PRIVATE);
            res = sharedPreferences.getString("countries","Random|");
        } catch (Exception e) {
        }
        return res;
    }
    public void writeCountries(String list) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("server_country", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("countries", list);
        editor.apply();
    }
    public void WriteJsonString(String json) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("remote_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Stores the whole downloaded text as is; RemoteConfigReceiver parses it again on each
        // read.
        editor.putString("jsons", json);
        editor.apply();
    }
    public String ReadJsonString() {
        // Null, not an empty string, signals that no config was ever stored; RemoteConfigReceiver
        // checks for it before parsing.
        String res = null;
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("remote_config", Context.MODE_PRIVATE);
            res = sharedPreferences.getString("jsons",null);
        } catch (Exception e) {
        }
        return res;
    }
}
