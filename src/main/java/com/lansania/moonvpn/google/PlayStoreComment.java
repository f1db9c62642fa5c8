package com.lansania.moonvpn.google;

import android.app.Activity;

import com.lansania.moonvpn.tools.Intents;

/** Opens the app's store page, where the user can rate it. */
public class PlayStoreComment {

    private final Activity activity;

    public PlayStoreComment(Activity activity) {
        this.activity = activity;
    }

    public void initialize() {
        Intents intents = new Intents(activity);
        intents.Initialize();
        activity.startActivity(intents.getOpenPlayStoreAppPage());
    }
}
