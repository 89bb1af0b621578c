/*
 * Shows a spinner while a rewarded ad loads, then shows the ad. The activity finishes when the ad
 * is dismissed or fails to load. Only the reward listener records the reward and sets RESULT_OK,
 * so a dismissal without a reward leaves the default result, RESULT_CANCELED.
 */
package com.torlano.library.views;

import android.os.Bundle;
import android.widget.ProgressBar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/**
 * Shows a rewarded ad; once the reward is earned it is recorded in the Model and the result is
 * RESULT_OK. Without an ad, RESULT_CANCELED.
 */
public class RewardActivity extends ParentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new ProgressBar(this));
        RewardedAd.load(this, model.app.getRewardId(), new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd ad) {
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        finish();
                    }
                });
                // setResult counts only if it is called before finish(), which here comes from the
                // dismissal callback.
                ad.show(RewardActivity.this, rewardItem -> {
                    model.setRewardNow();
                    setResult(RESULT_OK);
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                // No ad, no reward: finishing without setResult returns RESULT_CANCELED to the
                // caller.
                finish();
            }
        });
    }
}
