/*
 * Shows a dialog of actions for one download record keyed by dlId. It can share the video to fixed
 * apps or through a chooser and copy its source URL, and when isDl is true it also shows rows to
 * view or delete the video. onCreate reads the record from DownloadDB and wires a click handler to
 * each row. Every handler checks ads first: when ads is null a toast is shown, and otherwise the
 * action runs only if ads.showInterstitial() returns false. Sharing is passed to ShareUtils, while
 * delete and view go to the caller's Listener, which must be set with OnListener before those rows
 * are tapped.
 */
package online.belriren.OPERAlite.uhahhtik.tok.uhahhtiktokkk;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class ShareOption extends AppCompatDialog {

    /**
     * Both callbacks receive this dialog, so the caller can decide whether to close it.
     */
    public interface Listener {
        void onDelete(Dialog dialog, String id);
        void onOpenVideo(Dialog dialog, String videoId);
    }

    private Listener listener;
    private final Ads ads;
    private final boolean isDl;
    private final String dlId;
    private final Context context;
    /**
     * Refers to this instance so that the anonymous click handlers can pass the dialog to the
     * Listener.
     */
    private final Dialog dialog;

    private final DownloadDB downloadDB;
    private final ShareUtils shareUtils;

    public void OnListener(Listener listener) { this.listener = listener; }

    /**
     * dlId is the DownloadDB key of the record to act on, and isDl reveals the view and delete
     * rows.
     */
    public ShareOption(@NonNull Context context, String dlId, Ads ads, boolean isDl) {
        super(context, R.style.Dialog);
        this.dlId = dlId;
        this.context = context;
        this.ads = ads;
        this.isDl = isDl;
        dialog = this;

        downloadDB = new DownloadDB(context);
        shareUtils = new ShareUtils(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because a window feature cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.share_option);

        LinearLayout viewVideoLayout = findViewById(R.id.viewVideo);
        View lineViewVideo = findViewById(R.id.lineViewVideo);
        LinearLayout shareWaLayout = findViewById(R.id.shareWa);
        LinearLayout uploadFbLayout = findViewById(R.id.uploadFb);
        LinearLayout uploadYtLayout = findViewById(R.id.uploadYt);
        LinearLayout shareIgLayout = findViewById(R.id.shareIg);
        LinearLayout shareToLayout = findViewById(R.id.shareTo);
        LinearLayout deleteLayout = findViewById(R.id.delete);
        View lineDelete = findViewById(R.id.lineDelete);

        // The rows are only made visible here. When isDl is false they keep the visibility from
        // the share_option layout, but their click handlers below are still attached.
        if (isDl) {
            viewVideoLayout.setVisibility(View.VISIBLE);
            lineViewVideo.setVisibility(View.VISIBLE);
            deleteLayout.setVisibility(View.VISIBLE);
            lineDelete.setVisibility(View.VISIBLE);
        }

        LinearLayout copyLinkLayout = findViewById(R.id.copyLink);

        if (!downloadDB.exists(dlId)) {
            showClose("DlId not found");
        }

        // Of the record's fields, state decides whether the share rows get handlers, url is used
        // by copy link and video_id by view.
        final HashMap<String, String> data = downloadDB.data(dlId);
        final String state = data.get("state");
        final String url = data.get("url");
        final String filename = data.get("filename");
        final String savePath = data.get("savePath");
        final String videoId = data.get("video_id");

        // The share and upload rows get click handlers only for a finished download, so they do
        // nothing for a partial one.
        if (StringUtils.equals(state, DownloadServices.DOWNLOAD_FINISH)) {
            // Each fixed target is given as a package name, the activity class to start inside it
            // and a display name, which ShareUtils shows in its install prompt if the package is
            // missing.
            shareWaLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ads != null) {
                        // The dialog is dismissed before sendVideo, so it is gone when the target
                        // app or the install prompt appears.
                        if (!ads.showInterstitial()) { dismiss(); shareUtils.sendVideo(dlId, "com.whatsapp", "com.whatsapp.ContactPicker", "Whastapp"); }
                    } else {
                        showToast(context.getResources().getString(R.string.ads_nul));
                    }
                }
            });

            uploadFbLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ads != null) {
                        if (!ads.showInterstitial()) { dismiss(); shareUtils.sendVideo(dlId,"com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias", "Facebook"); }
                    } else {
                        showToast(context.getResources().getString(R.string.ads_nul));
                    }
                }
            });

            uploadYtLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ads != null) {
                        if (!ads.showInterstitial()) { dismiss(); shareUtils.sendVideo(dlId, "com.google.android.youtube", "com.google.android.youtube.UploadIntentHandlingActivity", "Youtube"); }
                    } else {
                        showToast(context.getResources().getString(R.string.ads_nul));
                    }
                }
            });

            shareIgLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ads != null) {
                        if (!ads.showInterstitial()) { dismiss(); shareUtils.sendVideo(dlId, "com.instagram.android", "com.instagram.share.common.ShareHandlerActivity", "Instagram"); }
                    } else {
                        showToast(context.getResources().getString(R.string.ads_nul));
                    }
                }
            });

            shareToLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ads != null) {
                        // Unlike the fixed targets, shareTo lets the user pick the receiving app
                        // from a system chooser.
                        if (!ads.showInterstitial()) { dismiss(); shareUtils.shareTo(dlId); }
                    } else {
                        showToast(context.getResources().getString(R.string.ads_nul));
                    }
                }
            });
        }

        // Wired regardless of download state, because it needs only the stored url.
        copyLinkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ads != null) {
                    if (!ads.showInterstitial()) { dismiss(); Utils.copyLink(context, url); }
                } else {
                    showToast(context.getResources().getString(R.string.ads_nul));
                }
            }
        });

        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ads != null) {
                    // The Listener is called before dismiss, so it receives a dialog that is still
                    // showing.
                    if (!ads.showInterstitial()) { listener.onDelete(dialog, dlId); dismiss(); }
                } else {
                    showToast(context.getResources().getString(R.string.ads_nul));
                }
            }
        });

        viewVideoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ads != null) {
                    // There is no dismiss here, so the Listener decides whether the dialog stays
                    // open.
                    if (!ads.showInterstitial()) { listener.onOpenVideo(dialog, videoId); }
                } else {
                    showToast(context.getResources().getString(R.string.ads_nul));
                }
            }
        });
    }

    private void showToast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the message with the long duration, then closes this dialog.
     */
    private void showClose(String s) {
        Toast.makeText(context, s, Toast.LENGTH_LONG).show();
        dismiss();
    }
}
