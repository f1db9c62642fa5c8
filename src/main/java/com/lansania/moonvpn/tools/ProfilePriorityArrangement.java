/*
 * Orders server entries for connecting: it shuffles them, keeps those matching the selected
 * country, and passes the list to the ResultListener. When no entry matches, the saved selection
 * resets to "Random". "Random" keeps every entry whose country is not on the remote blacklist.
 */
package com.lansania.moonvpn.tools;

import android.content.Context;
import android.util.Log;

import com.lansania.moonvpn.data.Settings;
import com.lansania.moonvpn.logic.moonVPNApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class ProfilePriorityArrangement {

    private interfaces.ResultListener resultListener;
    private Context context;

    public ProfilePriorityArrangement(interfaces.ResultListener resultListener, Context context){
        this.resultListener=resultListener;
        this.context=context;
    }

    public void Shuffle(String[] wholeConfigSplit, String selectedCountry){

        // Arrays.asList is backed by the given array, so the shuffle below also reorders the
        // caller's array.
        List<String> allServers = Arrays.asList(wholeConfigSplit);

        // Seeding with the current time makes calls made in different milliseconds produce
        // different orders.
        Collections.shuffle(allServers, new Random(System.currentTimeMillis()));

        List<String> chosenServers= new ArrayList<>();

        if (!(selectedCountry.equals("Random"))) {
            Log.v("selectedcountry","not random");

            for (String listItem : allServers
            ) {

                if (getConfigCountry(listItem).equals(selectedCountry)) {
                    chosenServers.add(listItem);
                }

            }

            // Resetting here lets the Random branch below fill chosenServers, which is still
            // empty, so the caller still gets a list.
            if (chosenServers.isEmpty()) {

                Settings setting = new Settings(context);
                setting.writeSelectedCountry("Random");
                selectedCountry="Random";

            }

        }

        if (selectedCountry.equals("Random")){
            Log.v("selectedcountry","random");
            for (String listItem : allServers
            ) {
                if (!(moonVPNApplication.remoteConfigReceiver.RandomCountryBlackList().contains(getConfigCountry(listItem)))){

                    chosenServers.add(listItem);

                }

            }
        }

        resultListener.Done(chosenServers);

    }

    public String getConfigCountry(String item){

        String[]splitted = item.split("\\|");
        String country="UNDEF";
        if (splitted.length>1) {
            country=splitted[1];
        }
        return country;
    }

    /**
     * Passes the entries through unshuffled and unfiltered, as a fixed-size list backed by the
     * array.
     */
    public void Nothing(String[] wholeConfigSplit){

        resultListener.Done(Arrays.asList(wholeConfigSplit));

    }
}
