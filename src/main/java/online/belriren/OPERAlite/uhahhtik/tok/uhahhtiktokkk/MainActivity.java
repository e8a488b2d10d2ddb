/*
 * Runs a start-up gate before the main page can open. The checks run in a fixed chain:
 * connectivity, then Core.signed, then the terms dialog until it has been accepted once, then an
 * update check, then storage permissions. Last comes a config post whose reply Preference stores
 * before MainPage starts and this activity finishes. A failure at the connectivity, sign,
 * permission or config step stops at a popup that offers only exit or, where there is one, retry,
 * while a failed update check falls through to the storage step. The window is kept in immersive
 * full screen throughout.
 */
package online.belriren.OPERAlite.uhahhtik.tok.uhahhtiktokkk;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.StringRequestListener;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Header {

    /**
     * Cached as this for the popups and intents built inside anonymous listeners, where this would
     * refer to the listener.
     */
    private Context context;
    private Resources resources;

    private View decorView;

    /**
     * Holds the terms flag and, once config succeeds, the server config.
     */
    private Preference preference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        decorView = getWindow().getDecorView();
        // Applied once here and again in onWindowFocusChanged.
        decorView.setSystemUiVisibility(flagUi());

        context = this;
        resources = getResources();

        preference = new Preference(this);

        // Each later step starts from the callback of the one before, so onCreate only chooses the
        // first.
        if (!Utils.online(this)) {
            // no internet connection
            offline();
        } else if (!Core.signed(this)) {
            // not authorization
            unauthorization();
        } else {
            tos();
        }
    }

    private void offline() {

        PopUp popup = new PopUp(context);

        popup.msg(resources.getString(R.string.connection_error));
        popup.positive(resources.getString(R.string.exit));
        popup.disableBack();
        popup.cancel(false);

        popup.listener(new PopUp.Listener() {
            @Override
            public void onPositive() {
                exit();
            }

            @Override
            public void onBack() {
            }

            @Override
            public void onNegative() {
            }

            @Override
            public void onNeutral() {
            }
        });
        popup.show();
    }

    private void unauthorization() {

        PopUp popup = new PopUp(context);

        popup.msg(resources.getString(R.string.unauth));
        popup.positive(resources.getString(R.string.exit));
        popup.disableBack();
        popup.cancel(false);

        popup.listener(new PopUp.Listener() {
            @Override
            public void onPositive() {
                exit();
            }

            @Override
            public void onBack() {
            }

            @Override
            public void onNegative() {
            }

            @Override
            public void onNeutral() {
            }
        });
        popup.show();
    }

    private void tos() {
        // Zero means the terms have not been accepted yet. Accepting stores 1, so any non-zero
        // value skips straight to the update check on later launches.
        if (preference.getTos() == 0) {
            // read tos
            WebDialog webDialog = new WebDialog(this, "file:///android_asset/html/tos.html");
            webDialog.setPositiveButton(resources.getString(R.string.accept), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    preference.setTos(1);
                    checkUpdate();
                }
            });
            webDialog.setNeutralButton(resources.getString(R.string.exit), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    exit();
                }
            });
            // Together with the key listener that consumes every key, this leaves accept or exit
            // as the only ways to close the dialog.
            webDialog.setCancelable(false);
            webDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return true;
                }
            });
            webDialog.show();
        } else {
            checkUpdate();
        }
    }

    private void checkUpdate() {

        AndroidNetworking.get("https://www.appserver.example/update.php?package=" + getPackageName())
                .doNotCacheResponse()
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {
                        // The plain reply "noupdate" is compared before any JSON parsing, and
                        // StringUtils.equals also copes with a null response.
                        if (StringUtils.equals(response, "noupdate")) {
                            // no update found
                            requestStorage();
                        } else {
                            // update found
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // An update dialog needs both msg and url. A reply lacking either,
                                // a reply that is not JSON, or a network error all continue to the
                                // storage step, so the update server never blocks start-up.
                                if (Json.has(jsonObject, "msg") && Json.has(jsonObject, "url")) {
                                    // new version update to description
                                    dialogUpdate(jsonObject.getString("msg"), jsonObject.getString("url"));
                                } else {
                                    // no update
                                    requestStorage();
                                }
                            } catch (JSONException e) {
                                // no update
                                requestStorage();
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // no update
                        requestStorage();
                    }
                });
    }

    /**
     * Offers only update or exit: the dialog can't be cancelled or closed by an outside touch, and
     * keys are intercepted.
     */
    private void dialogUpdate(String msg, final String url) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setCancelable(false);

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Every key is consumed by returning true; back alone also dismisses the dialog
                // and exits.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    exit();
                }
                return true;
            }
        });

        builder.setNeutralButton(resources.getString(R.string.exit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                exit();
            }
        });

        builder.setPositiveButton(resources.getString(R.string.update), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // stop dialog
                dialog.dismiss();

                // open url
                try {
                    // The dialog is dismissed before the link opens, and nothing on this path goes
                    // on to requestStorage or config.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException anfe) {
                    // When no installed app can open the url, the activity exits.
                    exit();
                }
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    private void requestStorage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum equals GRANTED only
            // when both are granted. For example granted plus denied gives -1 and triggers the
            // request.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) + ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Request code 123 has to match the case in onRequestPermissionsResult, or the
                // result falls through to config.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 123);
            } else {
                config();
            }
        } else {
            // Below Android 6.0 permissions are granted at install time, so config runs directly.
            config();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Stays false unless a denial opened the retry popup, so config also runs for an empty
        // result array or any other request code.
        boolean discard = false;

        switch (requestCode) {
            case 123:

                if (grantResults.length > 0) {
                    // The first denied entry opens a popup and the break leaves the loop, so two
                    // denials still show a single popup.
                    for (int grantResult : grantResults) {
                        if (grantResult == PackageManager.PERMISSION_DENIED) {
                            // try again
                            PopUp popup = new PopUp(context);

                            popup.msg(resources.getString(R.string.storage_error));
                            popup.positive(resources.getString(R.string.try_again));
                            popup.neutral(resources.getString(R.string.exit));
                            popup.disableBack();
                            popup.cancel(false);

                            popup.listener(new PopUp.Listener() {
                                @Override
                                public void onNeutral() {
                                    exit();
                                }

                                @Override
                                public void onPositive() {
                                    // Retry goes through requestStorage again, which calls config
                                    // itself if both permissions are granted by then.
                                    requestStorage();
                                }

                                @Override
                                public void onNegative() {
                                }

                                @Override
                                public void onBack() {
                                }
                            });

                            popup.show();

                            discard = true;

                            break;

                        }

                    }

                }

                break;

        }

        if (!discard) {
            config();
        }
    }

    /**
     * Posts the package name with a fixed version code and name. A reply with appid is saved by
     * preference.config, then MainPage starts and this activity finishes, so back does not return
     * to the gate. Any other reply or a network error goes to configEror.
     */
    private void config() {

        try {

            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("package", getPackageName());
            jsonObject.put("version_code", 14141);
            jsonObject.put("version_name", "14.1.4.1414");

            AndroidNetworking.post("https://www.appserver.example/vigodl.php?app=" + getPackageName())
                    .addJSONObjectBody(jsonObject)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject json) {

                            if (Json.has(json, "appid")) {
                                // config
                                preference.config(json);

                                Intent intent = new Intent(context, MainPage.class);
                                startActivity(intent);
                                overridePendingTransition(R.anim.from_right, R.anim.to_left);
                                finish();
                            } else {
                                // error
                                configEror();
                            }
                        }

                        @Override
                        public void onError(ANError anError) {
                            configEror();
                        }
                    });
        } catch (JSONException e) {
            // Only the put calls above can throw here; the exception is printed and no request is
            // sent.
            e.printStackTrace();
        }

    }

    /**
     * Retry runs config again with no limit on attempts; back and outside touch are disabled on
     * this popup.
     */
    private void configEror() {

        PopUp popup = new PopUp(context);

        popup.msg(resources.getString(R.string.preference_failed));
        popup.positive(resources.getString(R.string.try_again));
        popup.neutral(resources.getString(R.string.exit));
        popup.disableBack();
        popup.cancel(false);

        popup.listener(new PopUp.Listener() {
            @Override
            public void onPositive() {
                config();
            }

            @Override
            public void onBack() {

            }

            @Override
            public void onNegative() {

            }

            @Override
            public void onNeutral() {
                exit();
            }
        });
        popup.show();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Re-applies the flags whenever the window regains focus, for example after a popup or
            // the permission dialog closes, since revealing the bars can clear them.
            decorView.setSystemUiVisibility(flagUi());
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through exit rather than the default finish.
        exit();
    }

    private int flagUi() {
        // Lays content out behind the status and navigation bars and hides both; IMMERSIVE_STICKY
        // lets a swipe reveal them only for a short time.
        return View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    }

}
