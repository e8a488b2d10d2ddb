/*
 * Shows a three-column grid of one user's posted videos, loaded page by page as JSON from a remote
 * API. onCreate sets up the toolbar, grid and adapter, then, only when a network is available,
 * reads the "userId" extra and calls getUserInfo. When that call succeeds, it titles the toolbar
 * and requests the first page through userVideo. The fields loadmore, onLoading and max_cursor
 * hold the paging state shared by the scroll listener and userVideo, so that only one page request
 * runs at a time and each request continues from the last cursor.
 */
package online.belriren.OPERAlite.uhahhtik.tok.uhahhtiktokkk;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserVideo extends Header {
    private AdapterVideo adapter;
    private ProgressBar progressBar;
    private StaggeredGridLayoutManager staggeredGridLayoutManager;
    private String userId;
    /**
     * loadmore becomes true only when a response reports has_more equal to 1, and is cleared again
     * when the next request starts. onLoading is true while a userVideo request is in flight. The
     * scroll listener needs loadmore true and onLoading false before it starts another page.
     */
    private boolean loadmore = false, onLoading = false;
    private Toolbar toolbar;
    /**
     * Cursor sent with each page request; it is 0 for the first page and is replaced by the
     * max_cursor of each response that also carries has_more.
     */
    private Long max_cursor = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_video);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        LinearLayout adView = findViewById(R.id.adView);
        progressBar = findViewById(R.id.progressBar);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        staggeredGridLayoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(staggeredGridLayoutManager);
        // ads is inherited from Header and is handed to the adapter as well as used for the
        // banner, interstitial and back navigation below.
        adapter = new AdapterVideo(UserVideo.this, ads);
        recyclerView.setAdapter(adapter);


        // When offline, only a toast is shown: no ads, no user id, no request and no scroll
        // listener, so the grid stays empty.
        if (!Utils.online(UserVideo.this)) {
            showToast(getResources().getString(R.string.connection_error));
        } else {
            ads.smartBanner(adView);
            ads.requestInterstitial();
            // A missing extra leaves userId null, which string concatenation writes into the URLs
            // as the text "null".
            userId = getIntent().getStringExtra("userId");
            getUserInfo();

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }

                @Override
                public void onScrollStateChanged(final RecyclerView recyclerView, int newState) {
                    // Only the first span's first visible position is used; a null or empty array
                    // leaves it at 0.
                    int visibleItemCount = staggeredGridLayoutManager.getChildCount();
                    int totalItemCount = staggeredGridLayoutManager.getItemCount();
                    int[] firstVisibleItems = staggeredGridLayoutManager.findFirstVisibleItemPositions(null);
                    int pastVisiblesItems = 0;
                    if(firstVisibleItems != null && firstVisibleItems.length > 0) {
                        pastVisiblesItems = firstVisibleItems[0];
                    }

                    // Loads once attached children plus first visible position plus a margin of 10
                    // reach the item count, e.g. 12 children, position 9 and 30 items give
                    // 12+9+10=31 ≥ 30. This is checked on every scroll state change, including
                    // when scrolling stops.
                    if ((visibleItemCount + pastVisiblesItems + 10) >= totalItemCount) {
                        if (loadmore && !onLoading) {
                            // The URL is rebuilt on each trigger so it carries the current
                            // max_cursor; the rest of the query string is fixed.
                            String url = "https://api.tiktokv.com/aweme/v1/aweme/post/?user_id=" + userId + "&max_cursor=" + String.valueOf(max_cursor)
                                    + "&count=21&os_api=25&device_type=SM-N950W&ssmix=a&manifest_version_code=262&carrier_region=ID&region=US&uuid=390789205522849&app_name=trill&version_name=2.6.2&timezone_offset=28800&is_my_cn=0&ac=wifi&update_version_code=2620&channel=googleplay&_rticket=1536422570680&device_platform=android&iid=9382412254552498487&build_number=2.6.2&version_code=262&timezone_name=China+Standard+Time&openudid=4518852214393331&device_id=6554519798187820546&sys_region=US&app_language=en&resolution=720*1280&os_version=7.1.2&device_brand=samsung&language=en&aid=1180&ts=1536422570&as=a1qwert123&cp=cbfhckdckkde1";
                            userVideo(url);
                        }
                    }
                }
            });
        }
    }

    /**
     * The video list is requested only from inside this response, so a response without "user"
     * leaves the grid empty. A network error or a JSON parse error closes the activity.
     */
    private void getUserInfo() {
        String url = "https://api.tiktokv.com/aweme/v1/user/?user_id=" + userId
                + "&os_api=25&device_type=SM-N950W&ssmix=a&manifest_version_code=262&carrier_region=ID&region=US&uuid=390789205522849&app_name=trill&version_name=2.6.2&timezone_offset=28800&is_my_cn=0&ac=wifi&update_version_code=2620&channel=googleplay&_rticket=1536422570283&device_platform=android&iid=9382412254552498487&build_number=2.6.2&version_code=262&timezone_name=China+Standard+Time&openudid=4518852214393331&device_id=6554519798187820546&sys_region=US&app_language=en&resolution=720*1280&os_version=7.1.2&device_brand=samsung&language=en&aid=1180&ts=1536422570&as=a1qwert123&cp=cbfhckdckkde1";
        progressBar.setVisibility(View.VISIBLE);
        AndroidNetworking.get(url).build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                progressBar.setVisibility(View.GONE);
                try {
                    if (Json.has(response, "user")) {
                        JSONObject user = response.getJSONObject("user");
                        // The title falls back from nickname to unique_id to uid, and each later
                        // field is read only if no earlier one was found.
                        String nickname = null;
                        if (Json.has(user, "nickname")) {
                            nickname = user.getString("nickname");
                        }
                        if (nickname == null && Json.has(user, "unique_id")) {
                            nickname = user.getString("unique_id");
                        }
                        if (nickname == null && Json.has(user, "uid")) {
                            nickname = user.getString("uid");
                        }
                        if (nickname == null) nickname = " ";
                        toolbar.setTitle(nickname);
                        // On a fresh activity max_cursor is still 0 here, so this asks for the
                        // first page.
                        String url = "https://api.tiktokv.com/aweme/v1/aweme/post/?user_id=" + userId + "&max_cursor=" + String.valueOf(max_cursor)
                                + "&count=21&os_api=25&device_type=SM-N950W&ssmix=a&manifest_version_code=262&carrier_region=ID&region=US&uuid=390789205522849&app_name=trill&version_name=2.6.2&timezone_offset=28800&is_my_cn=0&ac=wifi&update_version_code=2620&channel=googleplay&_rticket=1536422570680&device_platform=android&iid=9382412254552498487&build_number=2.6.2&version_code=262&timezone_name=China+Standard+Time&openudid=4518852214393331&device_id=6554519798187820546&sys_region=US&app_language=en&resolution=720*1280&os_version=7.1.2&device_brand=samsung&language=en&aid=1180&ts=1536422570&as=a1qwert123&cp=cbfhckdckkde1";
                        userVideo(url);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    finish();
                }
            }

            @Override
            public void onError(ANError anError) {
                progressBar.setVisibility(View.GONE);
                finish();
            }
        });
    }

    /**
     * Sets onLoading and clears loadmore before sending, so the scroll listener cannot start a
     * second request while this one runs.
     */
    private void userVideo(String url) {
        progressBar.setVisibility(View.VISIBLE);
        onLoading = true;
        loadmore = false;
        AndroidNetworking.get(url).build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                progressBar.setVisibility(View.GONE);
                // onLoading is cleared before parsing, so a parse error below still lets a later
                // trigger run, provided loadmore was set.
                onLoading = false;
                try {
                    if (Json.has(response, "aweme_list")) {
                        JSONArray list = response.getJSONArray("aweme_list");
                        if (list.length() > 0) {
                            for (int i = 0; i < list.length(); i++) {
                                JSONObject object = list.getJSONObject(i);
                                // Entries without aweme_id are skipped; the others are appended in
                                // response order.
                                if (Json.has(object, "aweme_id")) {
                                    String id = object.getString("aweme_id");
                                    adapter.add(object, id);
                                }
                            }
                        }
                    }

                    if (Json.has(response, "has_more")) {
                        // Any has_more other than 1 ends paging. If has_more is absent, loadmore
                        // keeps the false set before the request, and scrolling starts no further
                        // loads.
                        loadmore = response.getInt("has_more") == 1;
                        if (Json.has(response, "max_cursor")) {
                            max_cursor = response.getLong("max_cursor");
                        }
                        // Pages are chained without waiting for a scroll until the adapter reports
                        // at least 18 items, e.g. a first page of 10 items with has_more 1 fires a
                        // second request at once.
                        if (loadmore && adapter.getItemCount() < 18) {
                            // This chained request uses a different host and fixed query string
                            // from the first-page and scroll-triggered requests; only userId and
                            // max_cursor vary.
                            String nextPage = "https://api2.musical.ly/aweme/v1/aweme/post/?user_id=" + userId + "&max_cursor=" + String.valueOf(max_cursor)
                                    + "&count=21&os_api=25&device_type=SM-N950W&ssmix=a&manifest_version_code=2018062515&carrier_region=ID&region=US&uuid=712773180933677&app_name=musical_ly&version_name=7.5.1&timezone_offset=28800&is_my_cn=0&ac=wifi&update_version_code=2018062515&channel=googleplay&_rticket=1535882182533&device_platform=android&iid=7569797751518565584&build_number=7.5.1&version_code=751&timezone_name=China+Standard+Time&openudid=2622915068823928&device_id=6575325685135754758&sys_region=US&app_language=en&resolution=720*1280&os_version=7.1.2&device_brand=samsung&language=en&aid=1233&ts=1535882182&as=a1iosdfgh&cp=androide1";
                            userVideo(nextPage);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(ANError anError) {
                progressBar.setVisibility(View.GONE);
                // loadmore was cleared when the request started, so after a failed page the scroll
                // listener starts no more requests.
                onLoading = false;
            }
        });
    }


    @Override
    public void onBackPressed() {
        // If showInterstitial returns true the activity stays open here; only a false result
        // finishes it with the slide-out animation.
        if (!ads.showInterstitial()) {
            finish();
            overridePendingTransition(R.anim.from_left, R.anim.to_right);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Same rule as back press for the toolbar Up button; returning true marks the event
            // handled whichever branch runs.
            if (!ads.showInterstitial()) {
                finish();
                overridePendingTransition(R.anim.from_left, R.anim.to_right);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
