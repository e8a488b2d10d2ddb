/*
 * Dialog builder whose view is a WebView that has already been told to load the given URL; callers
 * add buttons and show it.
 */
package online.belriren.OPERAlite.uhahhtik.tok.uhahhtiktokkk;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;

public class WebDialog extends AlertDialog.Builder {
    public WebDialog(@NonNull Context context, String url) {
        super(context);
        WebView webView = new WebView(context);
        webView.loadUrl(url);
        setView(webView);

    }
}
