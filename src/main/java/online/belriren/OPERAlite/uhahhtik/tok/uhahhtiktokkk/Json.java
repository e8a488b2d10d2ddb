/*
 * Tells whether a key holds a usable value: present, not JSON null, and non-empty as a string. A
 * JSONException is printed and yields false.
 */
package online.belriren.OPERAlite.uhahhtik.tok.uhahhtiktokkk;

import org.json.JSONException;
import org.json.JSONObject;

public class Json {

    Json() {
    }

    public static boolean has(JSONObject json, String name) {
        try {
            return json.has(name)
                    && !json.isNull(name)
                    && !json.getString(name).isEmpty();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

}
