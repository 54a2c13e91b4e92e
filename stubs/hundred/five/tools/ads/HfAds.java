package hundred.five.tools.ads;

import android.app.Activity;
import android.util.Log;

import hundred.five.easyvolumebooster.AppRater;

/**
 * Stand-in for the maker's ad library, which can't be had here. It shows no ads and no splash:
 * each ad call only logs its name. onBackPressed hands on to the rate prompt.
 */
public class HfAds {

    private static final String TAG = "HfAds";

    public interface OnSplashClose {
        void onSplashClose();
    }

    public HfAds(Activity activity, OnSplashClose onSplashClose) {
    }

    public void onCreate() {
        Log.d(TAG, "onCreate");
    }

    public void onResume() {
        Log.d(TAG, "onResume");
    }

    public void onPause() {
        Log.d(TAG, "onPause");
    }

    /** Returns true when the activity may close: only when the rate prompt showed no dialog. */
    public boolean onBackPressed(AppRater appRater) {
        return appRater.doRate();
    }

    public void showAppOfTheDay() {
        Log.d(TAG, "showAppOfTheDay");
    }

    public void showGPDirect() {
        Log.d(TAG, "showGPDirect");
    }

    public void loadAppNext() {
        Log.d(TAG, "loadAppNext");
    }
}
