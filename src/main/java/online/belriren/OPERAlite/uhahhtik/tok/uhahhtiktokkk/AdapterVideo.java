/*
 * Shows a growing list of video JSON objects in a RecyclerView, appended through add, which drops
 * null, empty and repeated ids. Binding derives each row's title and thumbnail through a chain of
 * fallbacks in the item's JSON. A tap, unless Ads shows an interstitial, opens ViewVideo with the
 * item's full JSON. add keeps jsonArray and listVideoId growing together, so the duplicate check
 * covers exactly the items on screen.
 */
package online.belriren.OPERAlite.uhahhtik.tok.uhahhtiktokkk;

import android.app.Activity;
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

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdapterVideo extends RecyclerView.Adapter<AdapterVideo.ViewHolder> {

    private final Context context;
    private final Ads ads;
    /**
     * Null when the context is not an Activity; the open-video transition is then skipped.
     */
    private Activity activity;
    /**
     * Items in display order; only ever appended to, never removed or cleared.
     */
    private JSONArray jsonArray;
    /**
     * Ids already added, consulted only by add to reject repeats.
     */
    private ArrayList<String> listVideoId;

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

    public AdapterVideo(Context context, Ads ads) {
        this.ads = ads;
        this.context = context;

        listVideoId = new ArrayList<>();
        jsonArray = new JSONArray();

        // A non-Activity context is logged rather than thrown, so construction still succeeds.
        try {
            activity = (Activity) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public AdapterVideo.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_video, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final AdapterVideo.ViewHolder holder, int position) {
        // Any JSONException aborts the whole bind after logging, so no title, thumbnail or click
        // listener is set for that item.
        try {
            final JSONObject json = jsonArray.getJSONObject(position);
            // Fails the bind with a JSONException when the item has no id
            json.getString("aweme_id");

            // The title is the first one present among desc, music.title, author.unique_id and
            // author.nickname, else a single space. Only null moves on to the next candidate, so
            // an empty desc "" shows as an empty title instead of the music title.
            String title = null;
            if (Json.has(json, "desc")) title = json.getString("desc");
            if (title == null) {
                if (Json.has(json, "music")) {
                    JSONObject music = json.getJSONObject("music");
                    if (Json.has(music, "title")) title = music.getString("title");
                }
            }
            if (title == null) {
                if (Json.has(json, "author")) {
                    JSONObject author = json.getJSONObject("author");

                    if (Json.has(author, "unique_id")) title = author.getString("unique_id");
                    if (title == null) {
                        if (Json.has(author, "nickname")) {
                            title = author.getString("nickname");
                        }
                    }
                }
            }
            if (title == null) title = " ";

            holder.title.setText(title);

            // Prefers the first URL in video.origin_cover.url_list and then the first in
            // video.cover.url_list; an empty url_list counts as absent.
            String thumbnailUri = null;
            if (Json.has(json, "video")) {
                JSONObject video = json.getJSONObject("video");

                if (Json.has(video, "origin_cover")) {
                    JSONObject origin_cover = video.getJSONObject("origin_cover");

                    if (Json.has(origin_cover, "url_list")) {
                        JSONArray url_list = origin_cover.getJSONArray("url_list");

                        if (url_list.length() > 0) {
                            thumbnailUri = url_list.getString(0);
                        }
                    }
                }
                if (thumbnailUri == null) {
                    if (Json.has(video, "cover")) {
                        JSONObject cover = video.getJSONObject("cover");

                        if (Json.has(cover, "url_list")) {
                            JSONArray url_list = cover.getJSONArray("url_list");

                            if (url_list.length() > 0) {
                                thumbnailUri = url_list.getString(0);
                            }
                        }
                    }
                }
            }
            // No URL, or one that Uri.parse or the view rejects, falls back to the bundled
            // placeholder.
            if (thumbnailUri != null) {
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
                    // With ads null a tap does nothing, and no message is shown.
                    if (ads != null) {
                        if (!ads.showInterstitial()) {
                            Intent intent = new Intent(context, ViewVideo.class);
                            // Passes the whole item as captured at bind time, not just its id.
                            intent.putExtra("json", json.toString());
                            context.startActivity(intent);
                            if (activity != null) {
                                activity.overridePendingTransition(R.anim.from_right, R.anim.to_left);
                            }
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return jsonArray.length();
    }

    /**
     * Appends and notifies only the new index. For example, with 3 items the new one lands at
     * index 3. The id is given separately from obj, so the caller must pass the id belonging to
     * that object for the duplicate check to hold.
     */
    public void add(JSONObject obj, String id) {
        if (id != null && !id.isEmpty() && !listVideoId.contains(id)) {
            int lastPost = jsonArray.length();
            jsonArray.put(obj);
            notifyItemInserted(lastPost);
            listVideoId.add(id);
        }
    }
}
