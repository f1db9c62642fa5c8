/*
 * Logs one verbose message for every broadcast it receives and otherwise ignores the intent and
 * its contents.
 */
package com.lansania.moonvpn.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BroadcastReceive extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.v("TAG_DEBUG","Received");

    }
}
