/*
 * Exposes a native boolean check on a Context, backed by the library loaded at class
 * initialization.
 */
package online.belriren.OPERAlite.uhahhtik.tok.uhahhtiktokkk;

import android.content.Context;

public class Core {

    public static native boolean signed(Context context);

    static {
        System.loadLibrary("core");
    }
}
