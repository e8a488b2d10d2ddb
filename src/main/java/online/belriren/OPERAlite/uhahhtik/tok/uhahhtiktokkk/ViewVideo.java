/*
 * Plays one short video described by a JSON intent extra and offers it for download with or
 * without a watermark. onCreate builds the views and, only when online, an ExoPlayer, then passes
 * the JSON to parseJson. parseJson needs the video id and a play URL, and finishes the activity
 * without them; it plays a readable local download in preference to the stream, fills in the
 * title, cover artwork and author row, and wires the download buttons. A download click may show
 * an interstitial instead; otherwise getRedirector resolves the URL off the main thread, and
 * dlOption records it in DownloadDB, starts DownloadServices and shows a DownloadProgress. The
 * player field is null when offline or after finishPlaying, so the pause and release paths check
 * it.
 */
package online.belriren.OPERAlite.uhahhtik.tok.uhahhtiktokkk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.graphics.Palette;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewVideo extends AppCompatActivity {
  /**
   * Kept so onWindowFocusChanged can re-apply the immersive flags from flagUi.
   */
  private View decorView;
  /**
   * Starts empty rather than null so the isEmpty fallbacks in parseJson work. It is passed to
   * DownloadDB when a download is added.
   */
  private String title = "";
  /**
   * Starts empty: getBitmap skips loading when no cover URL was found, and dlOption stores
   * whatever value is here at click time.
   */
  private String thumbnailUri = "";
  /**
   * Target folder read from Preference in onCreate; dlOption checks that it exists before starting
   * a download.
   */
  private String savePath;
  /**
   * Set by parseJson before checkLocal runs, because checkLocal looks up an earlier download by
   * this id. Download ids and file names are built from it.
   */
  private String videoId;
  private Context context;
  private LinearLayout copyLink;
  private LinearLayout dl_watermark;
  private LinearLayout dl_no_watermark;
  private LinearLayout layout_dl;
  private FloatingActionButton fab_a;
  private FloatingActionButton fab_b;
  private FloatingActionButton fab_c;
  private ProgressBar progressBar;
  private SimpleExoPlayerView simpleExoPlayerView;
  private SimpleExoPlayer player;
  private DownloadDB downloadDB;
  private TextView userName;
  private TextView txtTitle;
  private SimpleDraweeView thumbnailUser;
  private LinearLayout userVideo;
  /**
   * Shared by the back, author and download handlers; each tries an interstitial first and
   * continues only when none was shown.
   */
  private Ads ads;

  /**
   * Receiver of the most recent DownloadProgress; each dlOption call replaces it, and onDestroy
   * unregisters it.
   */
  private BroadcastReceiver broadcastReceiver;

  static {
    // Lets AppCompat inflate vector drawables from resources on older platform versions. It runs
    // once, when the class loads.
    AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.view_video);

    // permitAll lifts the default policy's ban on network calls from the main thread. getRedirector
    // makes its request on its own thread.
    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
    StrictMode.setThreadPolicy(policy);

    Window window = getWindow();
    // Keeps the screen on while this activity is shown, so playback is not cut off by the display
    // timeout.
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Lets the window draw under the status bar, which is why the top bar is pushed down by the
    // status bar height below.
    window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

    decorView = window.getDecorView();
    decorView.setSystemUiVisibility(flagUi());

    Resources resources = getResources();

    context = this;

    RelativeLayout topLayout = findViewById(R.id.layoutTop);
    // getIdentifier returns 0 when the dimension does not exist; in that case the top layout keeps
    // its default visibility and margins.
    int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
    if (resourceId > 0) {
      int status_bar_height = resources.getDimensionPixelSize(resourceId);
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) topLayout.getLayoutParams();
      params.setMargins(0, status_bar_height, 0, 0);
      topLayout.setLayoutParams(params);
      topLayout.setVisibility(View.VISIBLE);
    }

    ads = new Ads(this);

    Preference preference = new Preference(this);
    downloadDB = new DownloadDB(this);

    savePath = preference.savePath();
    simpleExoPlayerView = findViewById(R.id.playerView);
    progressBar = findViewById(R.id.progressBar);

    ImageView backButton = findViewById(R.id.backButton);
    LinearLayout adLayout = findViewById(R.id.adView);
    layout_dl = findViewById(R.id.layout_dl);
    dl_watermark = findViewById(R.id.dl_watermark);
    dl_no_watermark = findViewById(R.id.dl_no_watermark);
    copyLink = findViewById(R.id.copyLink);
    txtTitle = findViewById(R.id.txtTitle);

    fab_a = findViewById(R.id.fab_a);
    fab_b = findViewById(R.id.fab_b);
    fab_c = findViewById(R.id.fab_c);

    userName = findViewById(R.id.userName);
    thumbnailUser = findViewById(R.id.thumbnailUser);
    userVideo = findViewById(R.id.userVideo);

    // Offline, only a toast is shown: no player is built, no JSON is parsed and the back button
    // gets no listener, so player stays null and the system back key is the way out.
    if (!Utils.online(this)) {
      showToast(getResources().getString(R.string.connection_error));
    } else {
      ads.smartBanner(adLayout);
      ads.requestInterstitial();

      BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
      // Adaptive track selection uses the bandwidth meter's estimates to choose among the tracks
      // of the stream.
      TrackSelection.Factory videoTrackSelection = new AdaptiveTrackSelection.Factory(bandwidthMeter);
      TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelection);
      LoadControl loadControl = new DefaultLoadControl();
      player = ExoPlayerFactory.newSimpleInstance(
          new DefaultRenderersFactory(this),
          trackSelector,
          loadControl
      );
      simpleExoPlayerView.setPlayer(player);

      // The listener is attached before parseJson prepares the player, so the first buffering
      // state already shows the progress bar.
      playerListener();

      // The whole video description arrives as a JSON string in the "json" extra; a parse failure
      // there ends the activity.
      parseJson(getIntent().getStringExtra("json"));

      backButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (!showAds()) {
            finishPlaying();
            finish();
            overridePendingTransition(R.anim.from_left, R.anim.to_right);
          }
        }
      });
    }
  }

  /**
   * {
   * "video": {
   * "play_addr": {
   * "url_list": [...]
   * },
   * "cover": {
   * "url_list": [...]
   * },
   * "origin_cover": {
   * "url_list": [...]
   * },
   * "download_addr": {
   * "url_list": [...]
   * }
   * },
   * "aweme_id": "...",
   * "desc": "...",
   * "author": {
   * "uid": "...",
   * "unique_id": "...",
   * "nickname": "...",
   * "avatar_larger": {
   * "url_list": [...]
   * },
   * "avatar_medium": {
   * "url_list": [...]
   * },
   * "avatar_thumb": {
   * "url_list": [...]
   * }
   * }
   * }
   *
   * @param results video JSON to parse
   */
  private void parseJson(String results) {
    // Set on each missing required field; the activity is finished once, after all parsing, when
    // it is true.
    boolean finish = false;
    // Errors after the required fields were found only get logged
    boolean jsonValid = false;
    try {
      JSONObject jsonObject = new JSONObject(results);
      // Both "aweme_id" and "video" are required; without either the activity closes.
      if (!Json.has(jsonObject, "aweme_id") || !Json.has(jsonObject, "video")) {
        finish = true;
      } else {
        videoId = jsonObject.getString("aweme_id");
        JSONObject video = jsonObject.getJSONObject("video");
        if (!Json.has(video, "play_addr")) {
          finish = true;
        } else {
          JSONObject play_addr = video.getJSONObject("play_addr");
          if (!Json.has(play_addr, "url_list")) {
            finish = true;
          } else {
            JSONArray url_list = play_addr.getJSONArray("url_list");
            // An empty url_list counts as missing, since only its first entry is ever played.
            if (url_list.length() <= 0) {
              finish = true;
            } else {
              jsonValid = true;
              String videoUri = url_list.getString(0);
              // videoId must already be set here; checkLocal plays a downloaded copy when one is
              // readable, otherwise this first URL.
              checkLocal(videoUri);

              if (Json.has(jsonObject, "desc")) {
                title = jsonObject.getString("desc");
              }

              // Title fallback order is desc, then author unique_id, then author nickname, then
              // the video id. For example, with desc "" and unique_id "abc" the title becomes
              // "abc".
              if (title.isEmpty() && Json.has(jsonObject, "author")) {
                JSONObject author = jsonObject.getJSONObject("author");
                if (Json.has(author, "unique_id")) {
                  title = author.getString("unique_id");
                }
                if (title.isEmpty() && Json.has(author, "nickname")) {
                  title = author.getString("nickname");
                }
              }

              if (title.isEmpty()) {
                title = videoId;
              }

              txtTitle.setText(title);

              // origin_cover is preferred; cover is read only if it gave no URL.
              if (Json.has(video, "origin_cover")) {
                JSONObject origin_cover = video.getJSONObject("origin_cover");
                if (Json.has(origin_cover, "url_list")) {
                  JSONArray cover_list = origin_cover.getJSONArray("url_list");
                  if (cover_list.length() > 0) {
                    thumbnailUri = cover_list.getString(0);
                  }
                }
              }

              if (thumbnailUri.isEmpty() && Json.has(video, "cover")) {
                JSONObject cover = video.getJSONObject("cover");
                if (Json.has(cover, "url_list")) {
                  JSONArray cover_list = cover.getJSONArray("url_list");
                  if (cover_list.length() > 0) {
                    thumbnailUri = cover_list.getString(0);
                  }
                }
              }

              // Called after thumbnailUri is final, because getBitmap reads the field directly.
              getBitmap();


              if (Json.has(jsonObject, "author")) {
                JSONObject author = jsonObject.getJSONObject("author");
                // Stays null when absent so the uid fallback below can tell that no nickname was
                // given.
                String nick = null;
                if (Json.has(author, "nickname")) {
                  nick = author.getString("nickname");
                }

                String avatar = null;
                // Avatar fallback order is avatar_thumb, then avatar_medium, then avatar_larger,
                // each taking the first URL in its list.
                if (Json.has(author, "avatar_thumb")) {
                  JSONObject avatar_thumb = author.getJSONObject("avatar_thumb");
                  if (Json.has(avatar_thumb, "url_list")) {
                    JSONArray avatar_list = avatar_thumb.getJSONArray("url_list");
                    if (avatar_list.length() > 0) {
                      avatar = avatar_list.getString(0);
                    }
                  }
                }
                if (avatar == null && Json.has(author, "avatar_medium")) {
                  JSONObject avatar_medium = author.getJSONObject("avatar_medium");
                  if (Json.has(avatar_medium, "url_list")) {
                    JSONArray avatar_list = avatar_medium.getJSONArray("url_list");
                    if (avatar_list.length() > 0) {
                      avatar = avatar_list.getString(0);
                    }
                  }
                }
                if (avatar == null && Json.has(author, "avatar_larger")) {
                  JSONObject avatar_larger = author.getJSONObject("avatar_larger");
                  if (Json.has(avatar_larger, "url_list")) {
                    JSONArray avatar_list = avatar_larger.getJSONArray("url_list");
                    if (avatar_list.length() > 0) {
                      avatar = avatar_list.getString(0);
                    }
                  }
                }

                if (avatar != null) {
                  thumbnailUser.setImageURI(avatar);
                }

                // The author row becomes clickable only when a uid exists, because UserVideo is
                // opened with that id.
                if (Json.has(author, "uid")) {
                  final String user_id = author.getString("uid");

                  if (nick == null) {
                    nick = user_id;
                  }

                  userVideo.setVisibility(View.VISIBLE);
                  // Pauses first so the video does not keep playing behind an interstitial or the
                  // next screen.
                  userVideo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                      pauseVideo();
                      if (!ads.showInterstitial()) {
                        Intent intent = new Intent(context, UserVideo.class);
                        intent.putExtra("userId", user_id);
                        startActivity(intent);
                        overridePendingTransition(R.anim.from_right, R.anim.to_left);
                      }
                    }
                  });
                }

                // A single space is shown when neither nickname nor uid is known.
                userName.setText(nick == null ? " " : nick);
              }

              String downloadUri = "";
              if (Json.has(video, "download_addr")) {
                JSONObject download_addr = video.getJSONObject("download_addr");
                if (Json.has(download_addr, "url_list")) {
                  JSONArray url_dl_list = download_addr.getJSONArray("url_list");
                  if (url_dl_list.length() > 0) {
                    downloadUri = url_dl_list.getString(0);
                  }
                }
              }

              // With no download URL the download layout stays in its default state and the copy
              // and download rows get no listeners.
              if (!downloadUri.isEmpty()) {
                // Any existing watermark parameter is stripped so exactly one can be appended. For
                // example, "X?a=1&watermark=1" with video id 123 becomes "X?a=1&watermark=0", id
                // "123_0" and file "123_0.mp4" for the plain download.
                downloadUri = downloadUri.replace("&watermark=1", "").replace("&watermark=0", "");

                final String dlUrlWatermark = downloadUri + "&watermark=1";
                // The suffix keeps the two variants of one video as separate DownloadDB entries
                // and separate files.
                final String dlIdWatermark = videoId + "_1";
                final String filenameWatermark = videoId + "_1.mp4";

                final String dlUrlNoWatermark = downloadUri + "&watermark=0";
                final String dlIdNoWatermark = videoId + "_0";
                final String filenameNoWatermark = videoId + "_0.mp4";

                copyLink.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                    if (!ads.showInterstitial()) {
                      // Copies the URL with watermark=0, not the redirect target that
                      // getRedirector would resolve.
                      Utils.copyLink(context, dlUrlNoWatermark);
                    }
                  }
                });

                layout_dl.setVisibility(View.VISIBLE);

                dl_no_watermark.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                    pauseVideo();
                    if (!ads.showInterstitial()) {
                      getRedirector(dlUrlNoWatermark, dlIdNoWatermark, filenameNoWatermark);
                    }
                  }
                });

                dl_watermark.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                    pauseVideo();
                    if (!ads.showInterstitial()) {
                      getRedirector(dlUrlWatermark, dlIdWatermark, filenameWatermark);
                    }
                  }
                });
              }
            }
          }
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
      finish = !jsonValid;
    }
    if (finish) {
      finish();
    }
  }

  private void getRedirector(final String dlUrl, final String dlId, final String filename) {
    // Runs the request on a new thread; results reach the views only through runOnUiThread.
    new Thread(new Runnable() {
      @Override
      public void run() {
        HttpURLConnection urlConnection = null;
        try {
          URL url = new URL(dlUrl);
          urlConnection = (HttpURLConnection) url.openConnection();
          urlConnection.setRequestProperty("User-Agent", "Android");
          urlConnection.setConnectTimeout(50000);
          urlConnection.setReadTimeout(50000);
          urlConnection.setRequestMethod("GET");
          // Redirects are not followed so that the Location header of the first response can be
          // read as the real file URL.
          urlConnection.setInstanceFollowRedirects(false);
          urlConnection.connect();

          int responseCode = urlConnection.getResponseCode();
          // Only a 302 response leads on to dlOption; any other status ends the thread with
          // nothing shown.
          if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
            final String dlUri = urlConnection.getHeaderField("Location");
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                // The screen may have been destroyed while the request ran.
                if (!isDestroyed()) {
                  dlOption(dlUri, dlId, filename);
                }
              }
            });
          }
        } catch (IOException e) {
          e.printStackTrace();
          // Network failures are reported to the user on the UI thread, since a toast needs it.
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              showToast(getResources().getString(R.string.connection_error));
            }
          });
        } finally {
          if (urlConnection != null) {
            // Disconnect runs on success and failure alike, because it is in finally.
            urlConnection.disconnect();
          }
        }
      }
    }).start();
  }

  /**
   * Called on the UI thread with the resolved file URL. An existing usable entry only reopens its
   * progress dialog; otherwise a new entry is added, checked and handed to DownloadServices.
   */
  private void dlOption(String dlUrl, String dlId, String filename) {
    if (downloadDB.exists(dlId)) {
      String dlState = downloadDB.state(dlId);
      // A null, empty or failed state means the earlier attempt is not worth resuming.
      if (dlState == null || dlState.isEmpty() || StringUtils.equals(dlState, DownloadServices.DOWNLOAD_FAILED)) {
        downloadDB.delete(dlId);
        // Re-runs the check after the delete; once the entry is gone, the else branch adds it
        // afresh with the new URL.
        dlOption(dlUrl, dlId, filename);
        return;
      }

      DownloadProgress dlProgress = new DownloadProgress(context, dlId, ads);
      broadcastReceiver = dlProgress.getBroadcastReceiver();
      dlProgress.show();
    } else {
      downloadDB.add(dlId, videoId, dlUrl, title, thumbnailUri, filename, savePath, 0L);

      // Reading the entry back confirms that the add was stored before any further step relies on
      // it.
      if (!downloadDB.exists(dlId)) {
        String toast = context.getResources().getString(R.string.dl_id_not_found, dlId);
        showToast(toast);
        return;
      }

      File dir = new File(savePath);
      // The entry just added is removed again so a missing folder leaves no stale record.
      if (!dir.exists() || !dir.isDirectory()) {
        downloadDB.delete(dlId);
        String toast = context.getResources().getString(R.string.dl_folder_not_found, savePath);
        showToast(toast);
        return;
      }

      if (dir.exists() && dir.isDirectory()) {
        File file = new File(savePath + "/" + filename);
        // An old file with the same name is removed first; if that fails the download is not
        // started, but the entry stays recorded.
        if (file.exists()) {
          if (!file.delete()) {
            String toast = context.getResources().getString(R.string.file_exists_delete_failed, filename, savePath);
            showToast(toast);
            return;
          }
        }
      }

      // DownloadServices finds the URL, folder and file name by looking up the "dlid" extra in
      // DownloadDB.
      Intent intent = new Intent(context, DownloadServices.class);
      intent.setAction(DownloadServices.DOWNLOAD_START);
      intent.putExtra("dlid", dlId);
      startService(intent);

      DownloadProgress dlProgress = new DownloadProgress(context, dlId, ads);
      broadcastReceiver = dlProgress.getBroadcastReceiver();
      dlProgress.show();
    }
  }

  /**
   * Receives the stream URL from parseJson and swaps in the local path only when a download exists
   * for videoId and the file can be read.
   */
  private void checkLocal(String videoUri) {
    String dlid = downloadDB.dlid(videoId);
    if (dlid != null) {
      String path = Utils.path(downloadDB, dlid);
      // A copy deleted or unreadable since leaves the stream to play.
      if (path != null && new File(Uri.parse(path).getPath()).canRead()) {
        videoUri = path;
      }
    }

    setPlayer(videoUri);
  }

  /**
   * Chooses a file or HTTP data source by URI scheme, prepares the player and starts playback at
   * once.
   */
  private void setPlayer(String videoUri) {
    MediaSource videoSource = null;
    boolean isFile = videoUri.startsWith("file://") || videoUri.startsWith("content://");
    Uri uri = Uri.parse(videoUri);

    if (isFile) {
      try {
        DataSpec dataSpec = new DataSpec(uri);
        final FileDataSource fileDataSource = new FileDataSource();
        // Opened and closed once here, so a missing file throws now. The factory then hands out a
        // new source for each load.
        fileDataSource.open(dataSpec);
        fileDataSource.close();

        DataSource.Factory factory = new DataSource.Factory() {
          @Override
          public DataSource createDataSource() {
            return new FileDataSource();
          }
        };
        ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        // The null handler and listener mean no media source load events are reported here.
        videoSource = new ExtractorMediaSource(uri, factory, extractorsFactory, null, null);
      } catch (FileDataSource.FileDataSourceException e) {
        e.printStackTrace();
      }
    } else {
      DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
      // Uses 50000 ms connect and read timeouts, and the final true lets redirects switch between
      // http and https.
      DataSource.Factory factory = new DefaultHttpDataSourceFactory(Util.getUserAgent(this, "Android"), bandwidthMeter, 50000, 50000, true);

      ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
      videoSource = new ExtractorMediaSource(uri, factory, extractorsFactory, null, null);
    }

    // prepare is called only from here, so the player has no media until parseJson reaches
    // checkLocal.
    player.prepare(videoSource);
    player.setPlayWhenReady(true);
  }

  private void playerListener() {
    player.addListener(new Player.EventListener() {
      @Override
      public void onTimelineChanged(Timeline timeline, Object manifest) {

      }

      @Override
      public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

      }

      @Override
      public void onLoadingChanged(boolean isLoading) {
        // Nothing
      }

      @Override
      public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
          case Player.STATE_BUFFERING:
            // The progress bar is visible only while buffering and hidden once playback is ready.
            progressBar.setVisibility(View.VISIBLE);
            break;

          case Player.STATE_READY:
            progressBar.setVisibility(View.GONE);
            break;

          case Player.STATE_ENDED:
            // Seeking to the start while playWhenReady stays true replays the video, so it loops
            // until paused.
            player.seekTo(0);
            break;
        }
      }

      @Override
      public void onPlayerError(ExoPlaybackException error) {
        // Nothing
      }

      @Override
      public void onPositionDiscontinuity() {
        // Nothing
      }

      @Override
      public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        // Nothing
      }

      @Override
      public void onRepeatModeChanged(int repeatMode) {
        // Nothing
      }
    });
  }

  /**
   * Loads the cover as a bitmap through Glide with full disk caching, then uses it as player
   * artwork and as the source of the button colours.
   */
  private void getBitmap() {
    if (!thumbnailUri.isEmpty()) {
      try {
        RequestOptions myOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL);

        Glide.with(this)
            .asBitmap()
            .load(thumbnailUri)
            .apply(myOptions)
            .into(new SimpleTarget<Bitmap>() {
              @Override
              public void onResourceReady(@NonNull Bitmap drawable, Transition<? super Bitmap> transition) {
                simpleExoPlayerView.setDefaultArtwork(drawable);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                  getPallete(drawable);
                }
              }
            });
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Palette runs asynchronously; its listener tints all three buttons with the cover's muted
   * colour, or black if none is found.
   */
  private void getPallete(Bitmap bitmap) {
    Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
      @Override
      public void onGenerated(@NonNull Palette palette) {
        int colorDefaultNoFilter = palette.getMutedColor(ContextCompat.getColor(context, android.R.color.black));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          fab_a.setBackgroundTintList(ColorStateList.valueOf(colorDefaultNoFilter));
          fab_b.setBackgroundTintList(ColorStateList.valueOf(colorDefaultNoFilter));
          fab_c.setBackgroundTintList(ColorStateList.valueOf(colorDefaultNoFilter));
        }
      }
    });
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Immersive flags are re-applied each time focus returns, so navigation hides again after
    // dialogs or other windows.
    if (hasFocus) {
      decorView.setSystemUiVisibility(flagUi());
    }
  }

  /**
   * Releases the player, so it is only called right before finish and at destroy.
   */
  private void finishPlaying() {
    // The null check makes repeat calls harmless: the back path and onDestroy both call this for
    // the same player.
    if (player != null) {
      player.setPlayWhenReady(false);
      player.stop();
      player.release();
      // Setting the field to null makes the later pause and release paths skip the released
      // player.
      player = null;
    }
  }

  /**
   * Pausing keeps the player prepared, so playback can resume from the same position.
   */
  private void pauseVideo() {
    if (player != null) {
      player.setPlayWhenReady(false);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    if (player != null) {
      // Stops playback when the activity leaves the foreground; nothing restarts it in onResume.
      player.setPlayWhenReady(false);
    }
  }

  @Override
  public void onDestroy() {
    // Unregisters only the receiver from the latest dlOption call.
    if (broadcastReceiver != null) {
      unregisterReceiver(broadcastReceiver);
    }
    ads.onDestroy();
    finishPlaying();
    super.onDestroy();
  }

  /**
   * Returns true when an interstitial was shown, after pausing playback; callers then stay on this
   * screen, and a later back press tries again.
   */
  private boolean showAds() {
    if (ads.showInterstitial()) {
      if (player != null) {
        player.setPlayWhenReady(false);
      }
      return true;
    }
    return false;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onBackPressed() {
    // Leaving takes effect only when no interstitial was shown.
    if (!showAds()) {
      finishPlaying();
      finish();
      overridePendingTransition(R.anim.from_left, R.anim.to_right);
    }
  }

  private void showToast(String message) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
  }

  /**
   * LAYOUT_HIDE_NAVIGATION lays content out behind the navigation bar, HIDE_NAVIGATION hides it,
   * and IMMERSIVE_STICKY makes a swipe reveal it only for a moment.
   */
  private int flagUi() {
    return View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
  }
}
