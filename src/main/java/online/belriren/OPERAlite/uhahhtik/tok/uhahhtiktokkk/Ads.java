/*
 * Wraps mobile ads configured from Preference: app id, banner and interstitial unit ids, max and
 * select. When no app id is stored, every method does nothing or returns false. Banners are placed
 * into caller layouts and kept in adList so the host's onPause, onResume and onDestroy can be
 * forwarded to each one. Interstitials load lazily and are shown only when a random draw from 1 to
 * max equals select, and they reload right after showing.
 */
package online.belriren.OPERAlite.uhahhtik.tok.uhahhtiktokkk;

import android.content.Context;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.Random;

public class Ads {

    /**
     * Set only when a non-empty app id is stored; while false, no ad object is ever created.
     */
    private boolean hasAd = false;

    /**
     * The draw value that triggers an interstitial; a value outside 1..max means none is ever
     * shown.
     */
    private final int select;

    private final Context context;
    private final ArrayList<AdView> adList;
    private final Preference preference;

    private final int max;
    private AdRequest adReq;
    private String banner;
    private String interstitial;
    private InterstitialAd intersAd;

    public Ads(Context context) {
        this.context = context;
        adList = new ArrayList<>();
        preference = new Preference(context);
        select = preference.select();

        String appid = preference.appid();

        max = preference.max();

        if (appid != null && !appid.isEmpty()) {
            hasAd = true;
            interstitial = preference.interstitial();
            banner = preference.banner();
            MobileAds.initialize(context, appid);
            adReq = new AdRequest.Builder()
                    .build();
        }
    }

    /**
     * Same as smartBanner but with the fixed BANNER size.
     */
    private void banner(LinearLayout adLayout) {
        if (hasAd) {
            AdView adView = new AdView(context);

            adView.setAdUnitId(banner);
            adView.setAdSize(AdSize.BANNER);
            adView.loadAd(adReq);

            adLayout.addView(adView);

            adList.add(adView);
        }
    }

    public void smartBanner(LinearLayout adLayout) {
        if (hasAd) {
            AdView adView = new AdView(context);

            adView.setAdUnitId(banner);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.loadAd(adReq);

            adLayout.addView(adView);

            adList.add(adView);
        }
    }

    /**
     * Creates the interstitial on first use; later calls reload only when nothing is loaded, so an
     * ad that is already ready is kept.
     */
    public void requestInterstitial() {
        if (hasAd) {
            if (intersAd != null) {
                if (!intersAd.isLoaded()) intersAd.loadAd(adReq);
            } else {
                intersAd = new InterstitialAd(context);
                intersAd.setAdUnitId(interstitial);
                intersAd.loadAd(adReq);
            }
        }
    }

    /**
     * Returns true only when an ad was shown. For example, max 5 and select 3 give a 1-in-5 chance
     * per call, and if the ad isn't loaded yet the call starts loading and returns false.
     */
    public boolean showInterstitial() {
        if (hasAd) {
            if (randomInt(max) == select) {
                boolean isLoaded = false;
                if (intersAd != null) {
                    if (intersAd.isLoaded()) {
                        intersAd.show();
                        // Starts the next load at once so a later winning draw can find an ad
                        // ready.
                        intersAd.loadAd(adReq);
                        isLoaded = true;
                    } else {
                        requestInterstitial();
                    }
                } else {
                    requestInterstitial();
                }
                return isLoaded;
            }
        }
        return false;
    }

    /**
     * Yields 1..max inclusive; max must be positive, since Random.nextInt throws
     * IllegalArgumentException otherwise.
     */
    private int randomInt(int max) {
        Random random = new Random();
        return random.nextInt(max) + 1;
    }

    public void onPause() {
        if (adList.size() > 0) {
            for(int i = 0; i < adList.size(); i++) {
                AdView adView = adList.get(i);
                if (adView != null) {
                    adView.pause();
                }
            }
        }
    }

    public void onResume() {
        if (adList.size() > 0) {
            for(int i = 0; i < adList.size(); i++) {
                AdView adView = adList.get(i);
                if (adView != null) {
                    adView.resume();
                }
            }
        }
    }

    /**
     * Destroys and forgets every banner, so a later onPause or onResume reaches none.
     */
    public void onDestroy() {
        if (adList.size() > 0) {
            for(int i = 0; i < adList.size(); i++) {
                AdView adView = adList.get(i);
                if (adView != null) {
                    adView.destroy();
                }
            }
            adList.clear();
        }
    }
}
