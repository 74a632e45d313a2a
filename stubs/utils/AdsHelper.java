// Stand-in for the ad service, which is not served here: no ad is shown, and a callback is called
// as if the ad had closed at once.
package utils;

import android.app.Activity;
import android.util.Log;

import com.google.android.ads.nativetemplates.TemplateView;

public class AdsHelper {
    public interface AdCallback {
        void onAdClosed();
    }

    public static void showAd(Activity activity, AdCallback callback) {
        closed("ad", callback);
    }

    public static void showInterstitial(Activity activity, AdCallback callback) {
        closed("interstitial", callback);
    }

    public static void loadNativeAd(Activity activity, TemplateView template, boolean large) {
        Log.d("AdsHelper", "no native ad");
    }

    private static void closed(String kind, AdCallback callback) {
        Log.d("AdsHelper", "no " + kind + " shown");
        if (callback != null) {
            callback.onAdClosed();
        }
    }
}
