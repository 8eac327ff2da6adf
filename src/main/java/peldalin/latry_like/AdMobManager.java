/*
 * Loads and shows one rewarded ad at a time through the Google Mobile Ads SDK and reports earned
 * rewards to native code. initialize starts the SDK, mutes ad audio and then starts the first
 * load. loadAd puts the loaded ad into the shared static slot. showAd takes the ad from that slot
 * and shows it on the UI thread, or starts a load when the slot is empty. Dismissing an ad
 * triggers the next load, so ads keep coming after the first show.
 */
package peldalin.latry_like;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class AdMobManager {
    private static final String TAG = "AdMobManager";
    // テスト用AdMob広告ユニットID
    private static final String AD_UNIT_ID = "ca-app-pub-3940256099942544/5224354917";
    
    /**
     * Holds at most one loaded ad. Null means none is ready. It is cleared when showAd takes it,
     * and again after dismissal or a failed show, because a rewarded ad can be shown only once.
     */
    private static RewardedAd mRewardedAd;

    // 初期化
    public static void initialize(Activity activity) {
        MobileAds.initialize(activity, initializationStatus -> {
            // Muted: ミュート（無音）設定だ
            MobileAds.setAppMuted(true);
            Log.d(TAG, "AdMob Init: Sound Muted globally");
            // The first load waits for this init callback, so it runs only after the SDK is ready
            // and muted.
            loadAd(activity);
        });
    }

    // 広告のロード
    public static void loadAd(Activity activity) {
        AdRequest adRequest = new AdRequest.Builder().build();
        // The call returns at once and exactly one of the callbacks below fires later; if loads
        // overlap, the callback that fires last decides the slot.
        RewardedAd.load(activity, AD_UNIT_ID, adRequest,
            new RewardedAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    Log.d(TAG, "Ad Failed: " + loadAdError.getMessage());
                    mRewardedAd = null;
                }

                @Override
                public void onAdLoaded(RewardedAd rewardedAd) {
                    Log.d(TAG, "Ad Loaded!");
                    mRewardedAd = rewardedAd;
                    // Each loaded ad gets its own callback, so dismissing it clears the slot and
                    // reloads with the same activity.
                    mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            Log.d(TAG, "Ad Dismissed");
                            mRewardedAd = null;
                            loadAd(activity); // 次の広告を読み込む
                        }
                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            Log.d(TAG, "Ad Failed to Show");
                            // No reload here; the next load starts when showAd finds the slot
                            // empty.
                            mRewardedAd = null;
                        }
                    });
                }
            });
    }

    // 広告を表示する（未ロードならロードを開始）
    public static void showAd(Activity activity) {
        if (mRewardedAd != null) {
            // A local copy is kept because the field is cleared before the lambda runs on the UI
            // thread.
            RewardedAd ad = mRewardedAd;
            mRewardedAd = null; // single use: taken here, so a second quick call loads a new one
            // UIスレッドで表示へ！
            activity.runOnUiThread(() -> {
                // Only the reward is reported here; clearing and reloading happen in the callback
                // set in loadAd.
                ad.show(activity, new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(RewardItem rewardItem) {
                        Log.d(TAG, "User Earned Reward!");
                        // ネイティブ側に報酬獲得を通知
                        notifyRewardEarned();
                    }
                });
            });
        } else {
            Log.d(TAG, "Ad not ready yet.");
            // This call shows nothing; a later showAd can show the ad once this load finishes.
            loadAd(activity);
        }
    }

    // ネイティブ側の関数
    public static native void notifyRewardEarned();
}
