/*
 * Starts MainActivity in two conditions and expects popups of the same shape: a message, no
 * neutral button, and a positive button that finishes the activity. Without a network the message
 * is connection_error; with the default network it is unauth, and that popup cannot be closed by
 * back.
 */
package online.belriren.OPERAlite.uhahhtik.tok.uhahhtiktokkk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The start checks, offline and signature, each end in an exit-only popup. */
public class StartChecksTest extends AppTest {

    @Test
    public void offlineShowsConnectionErrorAndExitLeaves() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        AlertDialog popup = dialog();
        assertEquals(activity.getString(R.string.connection_error), message(popup));
        // isShown is false for the hidden neutral button, leaving exit as the only choice.
        assertFalse(popup.getButton(DialogInterface.BUTTON_NEUTRAL).isShown());
        click(popup);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signatureCheckRefusesWithExitOnlyPopup() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        AlertDialog popup = dialog();
        assertEquals(activity.getString(R.string.unauth), message(popup));
        assertFalse(popup.getButton(DialogInterface.BUTTON_NEUTRAL).isShown());
        assertFalse(shadowOf(popup).isCancelable());
        // Back leaves the popup up, as it is not cancelable.
        popup.onBackPressed();
        assertTrue(popup.isShowing());
        click(popup);
        assertTrue(activity.isFinishing());
    }
}
