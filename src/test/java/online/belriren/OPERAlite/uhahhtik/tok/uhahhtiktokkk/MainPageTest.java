/*
 * Checks MainPage's ad slot and its receiver of download updates. storeConfig writes an ad config
 * holding an appid; with it the banner slot fills, without it the slot stays empty and no
 * interstitial is created. Offline, the page shows connection_error and leaves the slot empty even
 * with a config. The last test sends DOWNLOAD_UPDATE broadcasts by hand to see which state reloads
 * the downloads tab.
 */
package online.belriren.OPERAlite.uhahhtik.tok.uhahhtiktokkk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The main page and its ads. */
public class MainPageTest extends AppTest {

    static void storeConfig(Context context) throws Exception {
        // Writes, through Preference.config, an appid, a banner id, and max and select of 1.
        new Preference(context).config(new JSONObject().put("appid", "standin-app").put("banner", "standin-banner").put("max", 1).put("select", 1));
    }

    @Test
    public void storedAppidGivesBannerAndNoLoadedInterstitial() throws Exception {
        storeConfig(app);
        MainPage page = Robolectric.buildActivity(MainPage.class).setup().get();

        LinearLayout slot = page.findViewById(R.id.adView);
        // The banner is added as the slot's single child.
        assertEquals(1, slot.getChildCount());
        assertTrue(slot.getChildAt(0) instanceof AdView);
        Ads ads = ReflectionHelpers.getField(page, "ads");
        // Nothing in the test has loaded an interstitial, so showing one returns false, and a
        // second call does the same.
        assertFalse(ads.showInterstitial());
        assertFalse(ads.showInterstitial());
    }

    @Test
    public void noAppidMeansNoAds() {
        MainPage page = Robolectric.buildActivity(MainPage.class).setup().get();
        assertEquals(0, ((LinearLayout) page.findViewById(R.id.adView)).getChildCount());
        Ads ads = ReflectionHelpers.getField(page, "ads");
        assertFalse(ads.showInterstitial());
        // Without an appid the interstitial field stays null.
        assertEquals(null, ReflectionHelpers.getField(ads, "intersAd"));
    }

    @Test
    public void offlineShowsToastAndNoBanner() throws Exception {
        storeConfig(app);
        // A null active network is what the page's connectivity check sees as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainPage page = Robolectric.buildActivity(MainPage.class).setup().get();
        assertEquals(page.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((LinearLayout) page.findViewById(R.id.adView)).getChildCount());
    }

    @Test
    public void finishedDownloadRefreshesTheListAndBackKeepsThePage() {
        MainPage page = mainPage();
        RecyclerView list = tab(page, 1).getView().findViewById(R.id.recyclerView);
        // The fresh database has no rows, so the list starts empty.
        assertEquals(0, list.getAdapter().getItemCount());

        DownloadDB db = new DownloadDB(app);
        db.add("6601_0", "6601", "https://cdn.example.test/media/clip.mp4", "Morning walk", "", "6601_0.mp4", "/sdcard", 20000L);
        db.updateState("6601_0", DownloadServices.DOWNLOAD_FINISH);
        // A DOWNLOAD_RUNNING update leaves the list as it was, even though a finished row now
        // exists.
        page.sendBroadcast(new Intent(DownloadServices.DOWNLOAD_UPDATE).putExtra("state", DownloadServices.DOWNLOAD_RUNNING));
        idle();
        assertEquals(0, list.getAdapter().getItemCount());
        // A DOWNLOAD_FINISH update reloads it and the row appears.
        page.sendBroadcast(new Intent(DownloadServices.DOWNLOAD_UPDATE).putExtra("state", DownloadServices.DOWNLOAD_FINISH));
        idle();
        assertEquals(1, list.getAdapter().getItemCount());

        // Back on MainPage does not finish the activity.
        page.onBackPressed();
        assertFalse(page.isFinishing());
    }
}
