/* Stand-in for Google Mobile Ads (not served here): only what the app calls. A load delivers an ad at once. */
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem rewardItem);
}
