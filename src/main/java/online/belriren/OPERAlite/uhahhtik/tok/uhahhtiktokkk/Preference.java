/*
 * Stores app settings in a private SharedPreferences file named after the package. The constructor
 * writes defaults once, for the save folder and tos. config copies selected keys from a JSON
 * object, and the getters fall back to fixed values for keys that were never written. Every write
 * goes through one shared editor and is committed asynchronously with apply.
 */
package online.belriren.OPERAlite.uhahhtik.tok.uhahhtiktokkk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class Preference {

    private final SharedPreferences sharedPreferences;
    /**
     * Shared by every method, so puts that are still pending from one call are committed by the
     * next apply from any other call.
     */
    private final SharedPreferences.Editor editor;

    public Preference(Context context) {
        sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        // Runs only when the key is absent. It uses the public Downloads directory, creating it if
        // needed, and stores "" when that fails, so after construction savePath() returns ""
        // rather than null.
        if (!sharedPreferences.contains("savefolder")) {
            final File dl = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            boolean exists = dl.exists() || dl.mkdir();
            editor.putString("savefolder", exists ? dl.getAbsolutePath() : "");
        }

        if (!sharedPreferences.contains("tos")) {
            editor.putInt("tos", 0);
        }

        editor.apply();
    }

    public String savePath() {
        return sharedPreferences.getString("savefolder", null);
    }

    /**
     * Only keys present in data overwrite stored values; the rest keep their old values. A
     * JSONException, such as "max" holding non-numeric text, stops the copying and skips apply.
     * The puts made before it stay in the shared editor until a later apply commits them.
     */
    public void config(JSONObject data) {
        try {
            if (Json.has(data, "appid"))
                editor.putString("appid", data.getString("appid"));

            if (Json.has(data, "banner"))
                editor.putString("banner", data.getString("banner"));

            if (Json.has(data, "interstitial"))
                editor.putString("interstitial", data.getString("interstitial"));

            if (Json.has(data, "max"))
                editor.putInt("max", data.getInt("max"));

            if (Json.has(data, "select"))
                editor.putInt("select", data.getInt("select"));

            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String appid() { return sharedPreferences.getString("appid", ""); }
    public String banner() { return sharedPreferences.getString("banner", ""); }
    public String interstitial() { return sharedPreferences.getString("interstitial", ""); }
    /**
     * Fallbacks used until config supplies a value: max is 3 and select is 2.
     */
    public int max() { return sharedPreferences.getInt("max", 3); }
    public int select() { return sharedPreferences.getInt("select", 2); }

    public int getTos() {
        return sharedPreferences.getInt("tos", 0);
    }

    public void setTos(int tos) {
        editor.putInt("tos", tos);
        editor.apply();
    }
}
