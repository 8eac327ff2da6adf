// Stand-in for the Google Mobile Ads SDK (an ad service, not served here and not rebuilt): only the
// members AdMobManager calls. No ad is fetched or drawn.
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem rewardItem);
}
