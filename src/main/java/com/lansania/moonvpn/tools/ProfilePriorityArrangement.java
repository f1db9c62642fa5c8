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

    private interfaces.ResultListener resultListner;
    private Context context;

    public ProfilePriorityArrangement(interfaces.ResultListener resultListner, Context context){
        this.resultListner=resultListner;
        this.context=context;
    }

    public void Shuffle(String[] wholeConfigSplit, String selectedCountry){

        List listt = Arrays.asList(wholeConfigSplit);

        Collections.shuffle(listt, new Random(System.currentTimeMillis()));

        List<String> DoshowList= new ArrayList<>();

        if (!(selectedCountry.equals("Random"))) {
            Log.v("selectedcountry","not random");

            for (String listItem : (List<String>)listt
            ) {

                if (getConfigCountry(listItem).equals(selectedCountry)) {
                    DoshowList.add(listItem);
                }

            }

            if (DoshowList.isEmpty()) {

                Settings setting = new Settings(context);
                setting.writeSelectedCountry("Random");
                selectedCountry="Random";

            }

        }

        if (selectedCountry.equals("Random")){
            Log.v("selectedcountry","random");
            for (String listItem : (List<String>)listt
            ) {
                if (!(moonVPNApplication.remoteConfigReceiver.RandomCountryBlackList().contains(getConfigCountry(listItem)))){

                    DoshowList.add(listItem);

                }

            }
        }

        resultListner.Done(DoshowList);

    }

    public String getConfigCountry(String item){

        String[]splitted = item.split("\\|");
        String ipsum="UNDEF";
        if (splitted.length>1) {
            ipsum=splitted[1];
        }
        return ipsum;
    }

    public void Nothing(String[] wholeConfigSplit){

        resultListner.Done(Arrays.asList(wholeConfigSplit));

    }
}
