/*
 * Lists finished downloads from DownloadDB in a RecyclerView, newest first, each row showing a
 * stored title and thumbnail. A tap first gives Ads a chance to show an interstitial, and only
 * when none is shown does it open a ShareOption dialog. The dialog's callbacks either delete the
 * download or fetch the video's details over the network and open ViewVideo with them. Deletion
 * removes the file on disk, the database row and the list entry, then notifies the adapter. The
 * adapter holds its own snapshot of the rows, so database changes made elsewhere appear only after
 * refresh.
 */
package online.belriren.OPERAlite.uhahhtik.tok.uhahhtiktokkk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AdapterDownload extends RecyclerView.Adapter<AdapterDownload.ViewHolder> {

    /**
     * Snapshot of finished-download rows as column-name maps from DownloadDB.downloadList; refresh
     * replaces it whole, and remove shrinks it in place.
     */
    private ArrayList<HashMap<String, String>> list;

    /**
     * Stays null when the context is not an Activity, in which case the slide transition after
     * opening a video is skipped.
     */
    private Activity activity;
    private final Context context;
    private final Ads ads;
    private final DownloadDB downloadDB;

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final RelativeLayout root;
        private final TextView title;
        private final SimpleDraweeView thumbnail;

        private ViewHolder(View itemView) {
            super(itemView);

            root = itemView.findViewById(R.id.root);
            title = itemView.findViewById(R.id.title);
            thumbnail = itemView.findViewById(R.id.thumbnail);
        }
    }

    public AdapterDownload(Context context, Ads ads) {
        this.context = context;
        this.ads = ads;

        // The helper is kept for refresh and remove; the list is filled here so getItemCount is
        // valid before the first layout.
        downloadDB = new DownloadDB(context);
        list = downloadDB.downloadList();

        // A failed cast is logged rather than thrown, so the adapter still works with a
        // non-Activity context.
        try {
            activity = (Activity) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_download, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        // Rows below a removed one move up without being bound again, so delete asks the holder for
        // its position at the time of the tap.
        final int currentPosition = holder.getLayoutPosition();
        HashMap<String, String> data = list.get(currentPosition);
        final String dlid = data.get("dlid");
        final String title = data.get("title");
        final String thumbnailUri = data.get("thumbnailUri");

        holder.title.setText(title);

        // An empty thumbnail string gets the bundled placeholder, and a string that Uri.parse or
        // the view rejects gets the same through the catch.
        if (!thumbnailUri.isEmpty()) {
            try {
                Uri uri = Uri.parse(thumbnailUri);
                holder.thumbnail.setImageURI(uri);
            } catch (Exception e) {
                holder.thumbnail.setImageResource(R.drawable.thumbnail);
            }
        } else {
            holder.thumbnail.setImageResource(R.drawable.thumbnail);
        }

        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With ads null the dialog never opens and the user only sees the ads_nul message.
                if (ads != null) {
                    // showInterstitial returns true only when an ad was actually shown; that tap
                    // is then used up by the ad, and a second tap reaches the dialog.
                    if (!ads.showInterstitial()) {
                        ShareOption option = new ShareOption(context, dlid, ads, true);
                        option.OnListener(new ShareOption.Listener() {
                            @Override
                            public void onDelete(Dialog dialog, String id) {
                                // Deletes by the dlid captured at bind time, not by the id the
                                // dialog passes back, at the holder's adapter position as of the
                                // tap.
                                remove(dlid, holder.getAdapterPosition());
                                dialog.dismiss();
                            }

                            @Override
                            public void onOpenVideo(Dialog dialog, String video_id) {
                                // The dialog's video id, not the dlid, is what the network lookup
                                // needs.
                                getVideo(video_id);
                                dialog.dismiss();
                            }
                        });
                        option.show();
                    }
                } else {
                    showToast(context.getResources().getString(R.string.ads_nul));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Re-reads every finished row and redraws all of them, because the list is a separate copy of
     * the database.
     */
    public void refresh() {
        list = downloadDB.downloadList();
        notifyDataSetChanged();
    }

    /**
     * Requests one video's details; only a response holding aweme_detail with an aweme_id opens
     * ViewVideo, which gets that inner object as a JSON string.
     */
    private void getVideo(String id) {
        AndroidNetworking.get("https://api.tiktokv.com/aweme/v1/aweme/detail/?aweme_id=" + id
                + "&os_api=25&device_type=SM-N950W&ssmix=a&manifest_version_code=262&carrier_region=ID&region=US&uuid=YOUR_UUID&app_name=trill&version_name=2.6.2&timezone_offset=28800&is_my_cn=0&ac=wifi&update_version_code=2620&channel=googleplay&_rticket=1536422441547&device_platform=android&iid=YOUR_INSTALL_ID&build_number=2.6.2&version_code=262&timezone_name=China+Standard+Time&openudid=YOUR_OPENUDID&device_id=YOUR_DEVICE_ID&sys_region=US&app_language=en&resolution=720*1280&os_version=7.1.2&device_brand=samsung&language=en&aid=1180&ts=1536422441&as=a1qwert123&cp=cbfhckdckkde1")
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // failed is cleared only once the nested id is found, so a missing key
                        // ends in post_error; a JSONException shows its own message and then
                        // post_error as well.
                        boolean failed = true;
                        try {
                            if (Json.has(response, "aweme_detail")) {
                                JSONObject data = response.getJSONObject("aweme_detail");
                                if (Json.has(data, "aweme_id")) {
                                    failed = false;
                                    Intent intent = new Intent(context, ViewVideo.class);
                                    intent.putExtra("json", data.toString());
                                    context.startActivity(intent);
                                    if (activity != null) {
                                        activity.overridePendingTransition(R.anim.from_right, R.anim.to_left);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            showToast(e.getMessage());
                        }
                        if (failed) {
                            showToast(context.getResources().getString(R.string.post_error));
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        showToast(context.getResources().getString(R.string.post_error));
                    }
                });
    }

    /**
     * Works in a fixed order: file on disk, database row, list entry, then view notification. The
     * file path joins the stored folder and name, e.g. "/sdcard/Videos" and "a.mp4" give
     * "/sdcard/Videos/a.mp4".
     */
    private void remove(String dlid, int position) {
        HashMap<String, String> data = downloadDB.data(dlid);
        String filename = data.get("filename");
        String savePath = data.get("savePath");
        File file = new File(savePath + "/" + filename);
        // A file that is already gone is skipped, so the database row is still removed.
        if (file.exists()) {
            file.delete();
        }
        downloadDB.delete(dlid);
        // An out-of-range position, such as RecyclerView.NO_POSITION (-1) from a detached holder,
        // is logged and leaves the list unchanged.
        try {
            list.remove(position);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        // An emptied list or a removed first row redraws everything; any other position gets a
        // single-item removal.
        if (getItemCount() == 0 || position == 0) {
            notifyDataSetChanged();
        } else {
            notifyItemRemoved(position);
        }
    }

    private void showToast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }
}
