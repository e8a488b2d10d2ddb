/*
 * Takes a link typed or pasted by the user, asks the app's server what kind of link it is, and
 * opens the matching screen. A fetch tap first lets the ads object try to show an interstitial,
 * and only when none is shown does getForm post the text. A video reply chains into getVideo,
 * which loads the post detail and starts ViewVideo, while a user reply starts UserVideo. The
 * onProgress flag and progressBar are shared by both requests, so further fetch taps are ignored
 * until a callback clears them. setAds has to be called before the fetch and help buttons are
 * used, or those taps only show the ads_nul toast.
 */
package online.belriren.OPERAlite.uhahhtik.tok.uhahhtiktokkk;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentForm extends Fragment {

    /**
     * Taken from getContext() when the view is created and used for resources, intents and the
     * help dialog inside listeners.
     */
    private Context context;

    /**
     * Supplied by setAds from the hosting page; it stays null until then.
     */
    private Ads ads;

    //form
    private ProgressBar progressBar;
    private EditText editTextUrl;

    /**
     * Guards the fetch button. getForm and getVideo set it true before their requests, and every
     * callback path clears it.
     */
    private boolean onProgress = false;

    /**
     * Sent as the app query parameter and in the JSON body of getForm; it keeps its empty default
     * when no context was available in onCreateView.
     */
    private String packageName = "";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_form, container, false);
        context = getContext();
        if (context != null) {
            packageName = context.getPackageName();
        }

        ImageView clear = view.findViewById(R.id.clear);

        editTextUrl = view.findViewById(R.id.editTextUrl);
        AppCompatButton buttonFeatch = view.findViewById(R.id.buttonFeatch);
        progressBar = view.findViewById(R.id.progressBar);

        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTextUrl.setText("");
            }
        });

        ImageView paste = view.findViewById(R.id.paste);
        AppCompatButton buttonHelp = view.findViewById(R.id.buttonHelp);

        buttonFeatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps while a request is in flight are dropped, which prevents a second post or a
                // duplicate chain into getVideo.
                if (!onProgress) {

                    if (ads != null) {
                        // A true return means an ad is showing and nothing is fetched on this tap;
                        // only a false return starts getForm.
                        boolean showing = ads.showInterstitial();
                        if (!showing) {
                            getForm();
                        }
                    } else {
                        // A null ads object means setAds was never called, so the tap ends here
                        // with a message and no request.
                        showToast(context.getResources().getString(R.string.ads_nul));
                    }

                }
            }
        });

        paste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPaste();
            }
        });

        buttonHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ads != null) {
                    // The tutorial page from the app assets opens only when showInterstitial
                    // reports that no ad is showing.
                    boolean showing = ads.showInterstitial();
                    if (!showing) {
                        WebDialog webDialog = new WebDialog(context, "file:///android_asset/html/tutorial.html");
                        webDialog.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        webDialog.show();
                    }
                } else {
                    showToast(context.getResources().getString(R.string.ads_nul));
                }
            }
        });

        return view;
    }

    /**
     * Only the first item of a plain-text clip is used. The guards leave the field untouched when
     * the clipboard is empty, holds another type, or its first item carries no text.
     */
    private void getPaste() {

        ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager != null && clipboardManager.hasPrimaryClip()) {
            ClipDescription clipDescription = clipboardManager.getPrimaryClipDescription();
            if (clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                ClipData clipData = clipboardManager.getPrimaryClip();
                int count = clipData.getItemCount();
                if (count > 0) {
                    ClipData.Item item = clipData.getItemAt(0);
                    if (item != null && item.getText() != null) {
                        String copy = item.getText().toString();
                        // result
                        editTextUrl.setText(copy);
                    }

                }
            }
        }
    }

    /**
     * Posts the field text to the server as a package and data body and acts on the reply. The
     * reply must carry error false and app "musically". Type "video" passes the id to getVideo,
     * and type "user" opens UserVideo with the id as the userId extra. Any other reply leaves
     * error true and shows post_error.
     */
    private void getForm() {

        try {

            final String data = editTextUrl.getText().toString();
            // An empty field shows post_error and sends no request.
            if (!data.isEmpty()) {

                String url = "https://www.appserver.example/featchUrl.php?app=" + packageName;
                final JSONObject jsonObject = new JSONObject();
                jsonObject.put("package", packageName);
                jsonObject.put("data", data);

                // Set before the request goes out, so the fetch button stays locked for the whole
                // round trip.
                onProgress = true;
                progressBar.setVisibility(View.VISIBLE);
                AndroidNetworking.post(url)
                        .addJSONObjectBody(jsonObject)
                        .build()
                        .getAsJSONObject(new JSONObjectRequestListener() {
                            @Override
                            public void onResponse(JSONObject json) {

                                boolean error = true;
                                progressBar.setVisibility(View.GONE);
                                // Cleared before the dispatch on purpose. The video branch calls
                                // getVideo, which sets onProgress back to true, so the lock
                                // carries over into the second request and is not released while
                                // it runs.
                                onProgress = false;
                                try {

                                    // Json.has requires the error key to be present, non-null and
                                    // non-empty before getBoolean reads it. A missing key falls
                                    // through with error still true.
                                    if (Json.has(json,"error") && !json.getBoolean("error")) {
                                        String type = json.getString("type");
                                        if (json.getString("app").equals("musically")) {
                                            switch (type) {
                                                case "video":

                                                    // error is cleared before the id is read, so a
                                                    // missing id raises JSONException and only the catch
                                                    // toast shows, not a second one below.
                                                    error = false;
                                                    String id = json.getString("id");
                                                    getVideo(id);

                                                    break;

                                                case "user":

                                                    error = false;
                                                    String userId = json.getString("id");
                                                    Intent intent = new Intent(context, UserVideo.class);
                                                    intent.putExtra("userId",userId);
                                                    // Started from the fragment, so the new screen opens
                                                    // on top of the hosting activity.
                                                    startActivity(intent);
                                                    getActivity().overridePendingTransition(R.anim.from_right, R.anim.to_left);

                                                    break;

                                                default:
                                                    // Type values other than video and user are reported
                                                    // the same way as a failed request.
                                                    error = true;
                                                    break;

                                            }
                                        }
                                    }

                                } catch (JSONException e) {
                                    // When the exception comes before error was cleared, for
                                    // example a missing type or app, the check below shows
                                    // post_error a second time.
                                    showToast(getResources().getString(R.string.post_error));
                                    onProgress = false;
                                }

                                if (error) {
                                    showToast(getResources().getString(R.string.post_error));
                                }
                            }

                            @Override
                            public void onError(ANError anError) {
                                showToast(getResources().getString(R.string.post_error));
                                onProgress = false;
                                progressBar.setVisibility(View.GONE);
                            }
                        });
            } else {
                // Reached only for an empty field, where onProgress was never set.
                showToast(getResources().getString(R.string.post_error));
                onProgress = false;
            }
        } catch (JSONException e) {
            // JSONObject.put declares JSONException, and its message is shown as is rather than
            // post_error.
            showToast(e.getMessage());
            onProgress = false;
        }
    }

    /**
     * Loads the post detail for the given id from the TikTok detail endpoint and opens ViewVideo
     * with that detail as a JSON string extra. It sets onProgress itself, so it also locks the
     * button when it is reached from getForm.
     */
    private void getVideo(String id) {

        onProgress = true;

        // The id is appended without URL encoding; everything after it is a fixed query string.
        StringBuilder str = new StringBuilder();
        //aweme_id
        str.append("https://api.tiktokv.com/aweme/v1/aweme/detail/?aweme_id=")
                .append(id)
                .append("&os_api=25&device_type=SM-N950W&ssmix=a&manifest_version_code=262&carrier_region=ID&region=US&uuid=390789205522849&app_name=trill&version_name=2.6.2&timezone_offset=28800&is_my_cn=0&ac=wifi&update_version_code=2620&channel=googleplay&_rticket=1536422441547&device_platform=android&iid=9382412254552498487&build_number=2.6.2&version_code=262&timezone_name=China+Standard+Time&openudid=4518852214393331&device_id=6554519798187820546&sys_region=US&app_language=en&resolution=720*1280&os_version=7.1.2&device_brand=samsung&language=en&aid=1180&ts=1536422441&as=a1qwert123&cp=cbfhckdckkde1");

        progressBar.setVisibility(View.VISIBLE);
        AndroidNetworking.get(str.toString())
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {

                        onProgress = false;
                        progressBar.setVisibility(View.GONE);
                        boolean error = true;

                        try {

                            // Both aweme_detail and its aweme_id must pass Json.has; an absent or
                            // empty detail leaves error true.
                            if (Json.has(response, "aweme_detail")) {
                                JSONObject detail = response.getJSONObject("aweme_detail");
                                if (Json.has(detail, "aweme_id")) {

                                    error = false;

                                    Intent intent = new Intent(context, ViewVideo.class);
                                    // The whole detail object is passed as its JSON text in the
                                    // json extra.
                                    intent.putExtra("json",detail.toString());
                                    context.startActivity(intent);
                                    getActivity().overridePendingTransition(R.anim.from_right, R.anim.to_left);

                                }
                            }

                        } catch (JSONException e) {
                            // Every JSONException here comes before error is cleared, so the
                            // exception message shows first and post_error follows it.
                            showToast(e.getMessage());
                        }

                        if (error) {
                            showToast(getResources().getString(R.string.post_error));
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        onProgress = false;
                        progressBar.setVisibility(View.GONE);
                        showToast(getResources().getString(R.string.post_error));
                    }
                });
    }

    private void showToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Called by the hosting page right after construction; the fetch and help buttons read this
     * field on every tap.
     */
    public void setAds(Ads ads) {
        this.ads = ads;
    }

}
