/*
 * Loads the encrypted server list, either downloaded from the remotely configured address or read
 * from a bundled raw resource, and decrypts it on a background thread. The still-encrypted text is
 * kept in the "ips" preferences under "ipsu", and the decrypted text is shared through
 * moonVPNApplication.ReadyConfig, which crypto_engine.Decrypt_processor sets as a side effect.
 * Progress and results go to the FileReaderListener. LoadFromSharedPreferences later hands the
 * decrypted entries, split on "~", to OnOVPNFileReaderResult. Each entry has "|"-separated fields,
 * with the country in the second field.
 */
package com.lansania.moonvpn.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lansania.moonvpn.R;
import com.lansania.moonvpn.data.Settings;
import com.lansania.moonvpn.logic.moonVPNApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Arrays;

public class ProfilePrepare {

    interfaces.FileReaderListener fileReaderListener;
    Context activity;
    crypto_engine cryptoengine = new crypto_engine();

    public ProfilePrepare(interfaces.FileReaderListener fileReaderListener, Context act){
        this.fileReaderListener=fileReaderListener;
        this.activity=act;
    }

    /**
     * Runs on a new thread at the highest priority, so every listener callback it triggers arrives
     * off the calling thread. Only DOWNLOAD reads from the network; any other job reads the
     * bundled resource.
     */
    public void LoadStream(enums.StreamJob job){

        new Thread(() -> {

            android.os.Process.setThreadPriority(-20);

            Log.v("TAGOFLOAD","started to stream servers");
            try (InputStream inputStream = this.activity.getResources().openRawResource(R.raw.test)) {

                InputStreamReader inputreader;

                if (job==enums.StreamJob.DOWNLOAD){

                    Log.v("TAGOFLOAD","started to link"+moonVPNApplication.remoteConfigReceiver.LinksAddress());
                    inputreader = new InputStreamReader(new URL(moonVPNApplication.remoteConfigReceiver.LinksAddress()).openStream());

                }else inputreader = new InputStreamReader(inputStream);

                BufferedReader buffreader = new BufferedReader(inputreader);

                String line;
                String wholeConfig="";

                Log.v("TAGOFLOAD","finish download link"+moonVPNApplication.remoteConfigReceiver.LinksAddress());

                // Reading stops at the end of the stream, and each line gets its newline back, so
                // the rebuilt text keeps its line breaks.
                try (buffreader) {
                    while ((line=buffreader.readLine()) !=null) {

                        wholeConfig+=line+"\n";

                    }
                }

                Log.v("TAGOFLOAD","Decrypt start");
                // OVPNFileDecrypting fires even when the text later fails to decrypt. A read or
                // network failure skips it and every later callback, and is only logged.
                fileReaderListener.OVPNFileDecrypting();
                Decrypt(wholeConfig,job);
                Log.v("TAGOFLOAD","Decrypt finish");

            } catch (IOException e) {
                e.printStackTrace();

                Log.e("TAGOFLOAD",e.toString());
            }
        }).start();

    }

    /**
     * Uses the in-memory ReadyConfig when it is set; otherwise it decrypts the stored text, which
     * also fills ReadyConfig. A null or empty result, including any thrown exception, reports
     * OVPNFileNotLoadedYet instead of a result.
     */
    public void LoadFromSharedPreferences() {


        String read_buffer;
        SharedPreferences prefReader=null;
        String decrypted=null;

        try {

            if (moonVPNApplication.ReadyConfig==null) moonVPNApplication.ReadyConfig="";

            if (moonVPNApplication.ReadyConfig.equals("")){

                prefReader=this.activity.getSharedPreferences("ips", Context.MODE_PRIVATE);
                read_buffer =  prefReader.getString("ipsu", "");

                decrypted = cryptoengine.Decrypt_processor(read_buffer);

                moonVPNApplication.ReadyConfig=decrypted;

            }else decrypted=moonVPNApplication.ReadyConfig;

        }catch (Exception t){
            Log.v("TAGOFLOAD","FAILED"+t.toString());
            decrypted="";
        }

        if (decrypted==null || decrypted.equals("")){
            fileReaderListener.OVPNFileNotLoadedYet();
        } else StringSplitter(decrypted);

    }

    public void TimeOutNotifier(){

        new Thread(() -> {

            try {
                // Gives a download seven seconds. An interruption only prints the trace, so the
                // check runs early.
                Thread.sleep(7*1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            String decrypted="";
            try {

                SharedPreferences prefReader = this.activity.getSharedPreferences("ips", Context.MODE_PRIVATE);
                decrypted = prefReader.getString("ipsu", "");

            }catch (Exception j){}

            // Only the stored encrypted text is checked, so text saved by an earlier run also
            // suppresses the timeout.
            if (decrypted.equals("")){
                fileReaderListener.OVPNFileTimeout();
            }

        }).start();

    }

    /**
     * Makes the same emptiness check as TimeOutNotifier, but immediately and on the calling
     * thread.
     */
    public void CheckLoadFromSharedPreferences(){

        String decrypted="";

        try {

            SharedPreferences prefReader = this.activity.getSharedPreferences("ips", Context.MODE_PRIVATE);
            decrypted = prefReader.getString("ipsu", "");

        }catch (Exception j){}

        if (decrypted.equals("")){
            fileReaderListener.OVPNFileNotLoadedYet();
        }
    }

    /**
     * An empty string yields a one-element array holding the empty string, not an empty array.
     */
    public void StringSplitter(String wholeConfig){

        fileReaderListener.OnOVPNFileReaderResult(wholeConfig.split("~"));

    }

    public void CountriesListWriter(String splitted_merge){

        String[] wholeConfigSplit = splitted_merge.split("~");

        String CountriesList="Random";

        for (String item:wholeConfigSplit
        ) {

            // Re-splitting the growing list on each pass makes the duplicate check match whole
            // names rather than substrings.
            if (!(Arrays.asList(CountriesList.split("\\|")).contains(getConfigCountry(item)))){

                CountriesList+="|"+getConfigCountry(item);

            }

        }

        // save to  SharedPreferences
        Settings settings= new Settings(activity);
        settings.writeCountries(CountriesList);

    }

    /**
     * A null result, meaning decryption failed, ends here silently: nothing is stored and no
     * finish callback is sent.
     */
    private void Decrypt(String inputBuffer,enums.StreamJob job){

        String decrypted = cryptoengine.Decrypt_processor(inputBuffer);

        if (decrypted==null) return;

        fileReaderListener.OVPNFileDownloadFinish();

        //save to shared preferences
        SharedPreferences prefWriter = this.activity.getSharedPreferences("ips", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefWriter.edit();
        // The encrypted input is stored, not the decrypted text, so readers of "ipsu" must decrypt
        // it again. apply writes asynchronously.
        editor.putString("ipsu", inputBuffer);
        Log.v("ipsuu",inputBuffer);
        editor.apply();

        CountriesListWriter(decrypted);

    }



    /**
     * Returns the second "|" field, or "UNDEF" when there is none; further fields are ignored.
     */
    public String getConfigCountry(String item){

        String[]splitted = item.split("\\|");
        String country="UNDEF";
        if (splitted.length>1) {
            country=splitted[1];
        }
        return country;
    }

}
