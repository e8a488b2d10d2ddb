/*
 * Hosts two tabs, the link form and the download list, under a toolbar, with a banner and an
 * interstitial from the shared ads object. The ad requests are made only when online, and the tabs
 * are built only when Core.signed also passes. A broadcast receiver, registered in onCreate and
 * removed in onDestroy, refreshes the download list when a download reports that it has finished.
 */
package online.belriren.OPERAlite.uhahhtik.tok.uhahhtiktokkk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class MainPage extends Header {

    private Toolbar toolbar;

    private ViewPager viewPager;

    /**
     * Null when offline or unsigned, which is why the receiver checks it before refreshing.
     */
    private FragmentDlList fragmentDlList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_page);

        // config of toolbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_pages_white));
        }

        // Registered before the online check, so onDestroy always has a receiver to unregister.
        initBroadcastReceiver();

        // load ads
        LinearLayout adView = findViewById(R.id.adView);

        viewPager = findViewById(R.id.viewPager);
        TabLayout tabLayout = findViewById(R.id.tabLayout);

        if (!Utils.online(this)) {
            showToast(getResources().getString(R.string.connection_error));
        } else {

            // create ads
            ads.smartBanner(adView);
            ads.requestInterstitial();

            if (Core.signed(this)) {

                ArrayList<Fragment> list = new ArrayList<>();

                // Each fragment is added to the list together with its tab icon, so a tab's
                // position matches its page index in the adapter.
                FragmentForm fragmentForm = new FragmentForm();
                fragmentForm.setAds(ads);
                list.add(fragmentForm);
                tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.ic_music_video_white));

                fragmentDlList = new FragmentDlList();
                fragmentDlList.setAds(ads);
                list.add(fragmentDlList);
                tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.ic_file_download_white));

                PageAdapter adapter = new PageAdapter(getSupportFragmentManager(), list);
                viewPager.setAdapter(adapter);

                // Two listeners keep the pager and the tabs in step: swipes move the tab
                // indicator, and tab taps move the pager.
                viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
                tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        viewPager.setCurrentItem(tab.getPosition());
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {
                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {
                    }
                });

            }
        }
    }

    private void initBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadServices.DOWNLOAD_FINISH);
        intentFilter.addAction(DownloadServices.DOWNLOAD_UPDATE);
        registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Initialized as a field, so it already exists when onCreate registers it.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            String state = intent.getStringExtra("state");
            // The state extra is checked, not the action; DOWNLOAD_UPDATE broadcasts arrive here
            // too but refresh the list only if they carry the finish state.
            if (StringUtils.equals(state, DownloadServices.DOWNLOAD_FINISH) && fragmentDlList != null) {
                // refresh
                fragmentDlList.refresh();
            }
        }
    };

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed() {
        // Back opens the toolbar's overflow menu instead of leaving the page.
        toolbar.showOverflowMenu();
    }

    @Override
    public void onDestroy() {
        // Called even when offline, where no banner or interstitial was requested.
        ads.onDestroy();
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

}
