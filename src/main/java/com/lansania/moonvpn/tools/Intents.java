/*
 * Builds two intents for an activity: a view intent that opens the app's Play Store page, and a
 * plain-text share intent whose subject and body come from string resources. Each getter returns
 * null until its matching initializer has run.
 */
package com.lansania.moonvpn.tools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.lansania.moonvpn.R;

public class Intents {

    private Activity activity;

    public Intents(Activity activity){
        this.activity=activity;
    }

    private Intent OpenPlayStoreAppPage;

    public Intent ShareAppIntent;

    public void Initialize(){

        OpenPlayStoreAppPage = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+"com.lansania.moonvpn"));

    }

    public void InitializeShareAppIntent(){

        ShareAppIntent = new Intent(Intent.ACTION_SEND);
        ShareAppIntent.setType("text/plain");
        // Both strings are read when the intent is built, so a later locale change shows up only
        // after this method runs again.
        String body = activity.getResources().getString(R.string.intent_body_share_app);

        String sub = activity.getResources().getString(R.string.intent_title_share_app);

        ShareAppIntent.putExtra(Intent.EXTRA_SUBJECT,sub);
        ShareAppIntent.putExtra(Intent.EXTRA_TEXT,body);

    }

    public Intent getShareAppIntent(){
        return this.ShareAppIntent;
    }

    public Intent getOpenPlayStoreAppPage(){
        return this.OpenPlayStoreAppPage;
    }

}
