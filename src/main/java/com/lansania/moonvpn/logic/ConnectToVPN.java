/*
 * Uses one engine listener and one main-thread handler. After initialize registers deliver, every
 * engine state reaches the listener through handler.post, and isServiceRunning replays the current
 * state to a newly made screen. StartConnection either starts the engine at once or holds the
 * config until OnActivityResult reports the permission. The two limit runnables are created once
 * in the constructor, so removeCallbacks can find and cancel exactly those instances.
 */
package com.lansania.moonvpn.logic;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;

import com.lansania.moonvpn.tools.interfaces;

import openvpn.engine.OpenVpnEngine;

/**
 * Drives the VPN engine for the main screen: hands each engine state to the listener on the main
 * thread, and once connected arms the time limits (TimeUP, then SecondTimeOut).
 */
public class ConnectToVPN {

    /**
     * 3,600,000 ms; for example, a ConnectionTimeout of 3 gives 10,800,000 ms.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    private final Activity activity;
    private final interfaces.OpenVPNListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeUp;
    private final Runnable secondTimeOut;
    /**
     * Set only when VpnService.prepare returns an intent, meaning permission is still needed.
     */
    private String config;

    public ConnectToVPN(Activity activity, interfaces.OpenVPNListener listener) {
        this.activity = activity;
        this.listener = listener;
        timeUp = listener::TimeUP;
        secondTimeOut = listener::SecondTimeOut;
    }

    public void initialize() {
        OpenVpnEngine.setListener(this::deliver);
    }

    public void isServiceRunning() {
        if (OpenVpnEngine.isRunning()) deliver(OpenVpnEngine.getState());
    }

    public void StartConnection(String config) {
        // Runs before the permission check, so the ad logic runs on every attempt, whether or not
        // the prompt appears.
        listener.onAdToShow();
        Intent intent = VpnService.prepare(activity);
        if (intent != null) {
            this.config = config;
            // Request code 0 is the one OnActivityResult matches.
            activity.startActivityForResult(intent, 0);
        } else {
            OpenVpnEngine.start(config);
        }
    }

    public void OnActivityResult(int requestCode, int resultCode, Intent data) {
        // A refusal or any other request code leaves the engine stopped.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK && config != null) {
            OpenVpnEngine.start(config);
        }
    }

    public void stopVpn() {
        cancelTimeLimits();
        OpenVpnEngine.stop();
    }

    private void deliver(String state) {
        handler.post(() -> {
            // Arming cancels any earlier runnables first, so a repeated CONNECTED restarts the
            // countdown instead of stacking a second one.
            if ("CONNECTED".equals(state)) armTimeLimits();
            listener.onNewState(state);
        });
    }

    private void armTimeLimits() {
        cancelTimeLimits();
        // The int hours are multiplied by the long HOUR, so the product is computed in long.
        handler.postDelayed(timeUp, moonVPNApplication.remoteConfigReceiver.ConnectionTimeout() * HOUR);
        int secondTimeout = moonVPNApplication.remoteConfigReceiver.SecondConnectionTimeout();
        // Zero turns the second limit off; for example, a value of 10 posts SecondTimeOut
        // 36,000,000 ms after connecting.
        if (secondTimeout != 0) handler.postDelayed(secondTimeOut, secondTimeout * HOUR);
    }

    private void cancelTimeLimits() {
        handler.removeCallbacks(timeUp);
        handler.removeCallbacks(secondTimeOut);
    }
}
