/*
 * Keeps at most one ready interstitial and one ready rewarded ad, each in its own field. The load
 * callbacks fill these fields and the show methods clear them, so a show with nothing loaded does
 * nothing. Nothing is shown until a load method has been called and its callback has filled the
 * field. The native ad is never stored: its loader passes the ad straight to the given template
 * view.
 */
package com.lansania.moonvpn.google;

import android.app.Activity;
import android.util.Log;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.lansania.moonvpn.data.Settings;
import com.lansania.moonvpn.logic.moonVPNApplication;

/**
 * Loads and shows the app's ads with the unit ids of the remote config. Each shown interstitial or
 * rewarded ad is followed by loading the next one; the reward lifts the connection time limit.
 */
public class AdGenerator {

    /**
     * Used as the context for every load, as the host each ad is shown in, and for its UI thread.
     */
    private final Activity activity;
    private InterstitialAd interstitialAd;
    private RewardedAd rewardedAd;

    public AdGenerator(Activity activity) {
        this.activity = activity;
    }

    /**
     * Each call builds a new loader and request and reads the unit id from the remote config at
     * that moment. Only a successful load reaches templateView.setNativeAd, because no failure
     * listener is set.
     */
    public void NativeAdFiller(TemplateView templateView) {
        AdLoader adLoader = new AdLoader.Builder(activity, moonVPNApplication.remoteConfigReceiver.NativeAdId())
                .forNativeAd(templateView::setNativeAd)
                .build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Only initializes the Mobile Ads SDK; the interstitial itself is loaded by
     * InterstitialAdLoader.
     */
    public void InterstitialAdInitializer() {
        MobileAds.initialize(activity);
    }

    /**
     * Only onAdLoaded is overridden, so a failed load leaves interstitialAd as it was. If it was
     * null, the next ShowInterstitialAd returns without showing anything.
     */
    public void InterstitialAdLoader() {
        InterstitialAd.load(activity, moonVPNApplication.remoteConfigReceiver.InterstitialAdId(), new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;
                    }
                });
    }

    /**
     * Loads the rewarded ad the same way: success stores it, and failure leaves rewardedAd
     * unchanged.
     */
    public void RewardedAdInitializer() {
        RewardedAd.load(activity, moonVPNApplication.remoteConfigReceiver.RewardedAdId(), new AdRequest.Builder().build(),
                new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedAd ad) {
                        rewardedAd = ad;
                    }
                });
    }

    // Also reached from background threads, so the ad is shown on the UI thread
    public void ShowInterstitialAd() {
        activity.runOnUiThread(() -> {
            if (interstitialAd == null) return;
            // TestSupport.interstitialsShown counts exactly this tag and message.
            Log.v("TAG_AD", "Interstitial shown");
            interstitialAd.show(activity);
            // The field is cleared before the reload, so it stays null until the new ad arrives. A
            // second call in between shows nothing, and the same ad object is never shown twice.
            interstitialAd = null;
            InterstitialAdLoader();
        });
    }

    public void ShowRewardedAd() {
        activity.runOnUiThread(() -> {
            if (rewardedAd == null) return;
            // The flag is written from the reward callback, so it is set only when the user earns
            // the reward, not merely when the ad appears.
            rewardedAd.show(activity, rewardItem -> new Settings(activity).writeUnlimitedConnectionTime(true));
            rewardedAd = null;
            RewardedAdInitializer();
        });
    }
}
