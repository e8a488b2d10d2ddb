/*
 * Shows a dialog with one download's progress, first filled from the stored record and then kept
 * current by a receiver that handles only broadcasts carrying this dialog's id. A finished record
 * is shown at 100% with its full size, while any other state starts at 0%. onCreate registers the
 * receiver and onDismiss unregisters it, so the dismiss callback must reach this object. The share
 * button works only while the state is DOWNLOAD_FINISH.
 */
package online.belriren.OPERAlite.uhahhtik.tok.uhahhtiktokkk;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class DownloadProgress extends Dialog  implements DialogInterface.OnDismissListener
{
    private final Context context;
    private final String dlid;
    private final DownloadDB downloadDB;
    private ProgressBar progress;
    private TextView textSize;
    private TextView textFinished;
    private TextView textPercent;
    /**
     * Set from the database in onCreate and overwritten by every matching broadcast; the share
     * button reads it.
     */
    private String state;
    private final Ads ads;


    public DownloadProgress(@NonNull Context context, String dlid, Ads ads) {
        super(context);
        this.context = context;
        this.dlid = dlid;
        this.ads = ads;
        downloadDB = new DownloadDB(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.download_progress);

        initBroadcastReceiver();

        ImageView imageShare = findViewById(R.id.share);
        ImageView imageClose = findViewById(R.id.close);
        progress = findViewById(R.id.progress);
        textFinished = findViewById(R.id.textFinished);
        textPercent = findViewById(R.id.textPercent);
        textSize = findViewById(R.id.textSize);
        HashMap<String, String> data = downloadDB.data(dlid);
        // A missing or non-numeric stored size makes parseLong throw here.
        long mSize = Long.parseLong(data.get("size"));
        state = data.get("state");
        // A finished record shows its full size as both the total and the amount done.
        if(StringUtils.equals(state, DownloadServices.DOWNLOAD_FINISH))
        {
            String size = Utils.size(mSize);
            textPercent.setText("100%");
            textSize.setText(size);
            progress.setProgress(100);
            textFinished.setText(size);
        }
        else {
            textPercent.setText("0%");
            textSize.setText(Utils.size(mSize));
            progress.setProgress(0);
            textFinished.setText(Utils.size(0L));
        }

        imageClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        imageShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(StringUtils.equals(state, DownloadServices.DOWNLOAD_FINISH) ) {
                    // When showInterstitial returns true the dialog stays open and no share view
                    // appears; only a false result dismisses it and opens ShareOption.
                    if(!ads.showInterstitial()) {
                        dismiss();
                        new ShareOption(context, dlid, ads, false).show();
                    }
                }
            }
        });

    }

    private void initBroadcastReceiver(){
        IntentFilter filter = new IntentFilter();
        // DownloadManager sends its updates with the DOWNLOAD_UPDATE action and the state in an
        // extra, and onReceive does not look at the action, only at the id.
        filter.addAction(DownloadServices.DOWNLOAD_STOP);
        filter.addAction(DownloadServices.DOWNLOAD_UPDATE);
        filter.addAction(DownloadServices.DOWNLOAD_FINISH);
        filter.addAction(DownloadServices.DOWNLOAD_START);
        context.registerReceiver(broadcastReceiver, filter);
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent !=null && intent.getAction() != null) {
                String dlid = intent.getStringExtra("dlid");
                // Broadcasts for other downloads, or without an id, are ignored.
                if(StringUtils.equals(dlid, DownloadProgress.this.dlid)){
                    state = intent.getStringExtra("state");
                    String msg = intent.getStringExtra("msg");
                    // Missing extras become 0, and a size of -1 means the server gave no length.
                    Long size = intent.getLongExtra("size", 0L);
                    Long downloaded = intent.getLongExtra("downloaded", 0L);
                    int percent = intent.getIntExtra("percent", 0);
                    // Percent goes straight into the bar, so a download of unknown length stays at
                    // 0 until run() sets 100 at the end.
                    progress.setProgress(percent);
                    textSize.setText(Utils.size(size));
                    textFinished.setText(Utils.size(downloaded));
                    textPercent.setText(percent+"%");
                    // Any non-empty message, such as an HTTP code or exception text, is shown as a
                    // long toast on each matching broadcast.
                    if(msg != null && !msg.isEmpty()) {
                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    };

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Pairs with the registration in onCreate.
        context.unregisterReceiver(broadcastReceiver);
    }


    public BroadcastReceiver getBroadcastReceiver() {
        return broadcastReceiver;
    }
}
