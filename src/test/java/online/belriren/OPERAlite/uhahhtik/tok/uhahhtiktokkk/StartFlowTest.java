/*
 * Walks MainActivity's start flow past the signature check: terms, update check, a storage
 * permission request with code 123, then the remote config and the switch to MainPage. behindCheck
 * dismisses the popup the signature check shows here and calls the private tos method by
 * reflection to go on from there. Each step's server answer comes from the catalogue AppTest
 * serves, which tests edit or point at a missing file to make the server fail. Preference carries
 * accepted terms and the fetched config from one start to the next.
 */
package online.belriren.OPERAlite.uhahhtik.tok.uhahhtiktokkk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Terms, update check, storage permission and remote config, behind the signature check. */
public class StartFlowTest extends AppTest {

    /**
     * The results arrays below follow this order of the two permissions.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /** A started MainActivity going on as the signature check's else branch does, without its popup. */
    private MainActivity behindCheck() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The refusal popup is dismissed and the dialog record cleared, so dialog() afterwards
        // sees only dialogs of the flow.
        dialog().dismiss();
        ShadowDialog.reset();
        // Starts the flow at its terms step.
        ReflectionHelpers.callInstanceMethod(activity, "tos");
        return activity;
    }

    private PermissionsRequest awaitStorageRequest(MainActivity activity) throws InterruptedException {
        // The request follows the update check's answer from another thread, so it is awaited.
        await(() -> shadowOf(activity).getLastRequestedPermission() != null);
        return shadowOf(activity).getLastRequestedPermission();
    }

    @Test
    public void termsAcceptedOnceGoOnToTheUpdateCheck() throws Exception {
        MainActivity first = behindCheck();
        AlertDialog terms = dialog();
        WebView page = (WebView) ((ViewGroup) terms.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
        // The terms are a WebView loading the bundled tos page inside the AlertDialog.
        assertEquals("file:///android_asset/html/tos.html", shadowOf(page).getLastLoadedUrl());
        click(terms);
        // Accepting leads on to the storage request.
        assertEquals(123, awaitStorageRequest(first).requestCode);

        MainActivity later = behindCheck();
        // Acceptance is remembered: a second start goes straight to the request and shows no terms
        // dialog.
        assertEquals(123, awaitStorageRequest(later).requestCode);
        assertNull(dialog());
    }

    @Test
    public void termsExitLeaves() {
        MainActivity activity = behindCheck();
        click(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());
        // Leaving by the neutral button stores no acceptance, so getTos stays 0.
        assertEquals(0, new Preference(activity).getTos());
    }

    @Test
    public void updateNoticeOpensItsUrlOrExits() throws Exception {
        JSONObject data = data();
        // An update entry for this package in the catalogue makes the check show its msg.
        data.getJSONObject("apps").getJSONObject(app.getPackageName()).put("update", new JSONObject().put("msg", "Version 15 is out").put("url", "https://www.appserver.example/get"));
        serve(data);
        // Marks the terms as accepted, so behindCheck goes past their dialog.
        new Preference(app).setTos(1);

        MainActivity activity = behindCheck();
        await(() -> dialog() != null);
        AlertDialog update = dialog();
        assertEquals("Version 15 is out", message(update));
        // The positive button opens the update url in an ACTION_VIEW intent.
        click(update);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://www.appserver.example/get", open.getDataString());

        MainActivity again = behindCheck();
        await(() -> dialog() != null);
        // The neutral button on the update notice leaves instead.
        click(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(again.isFinishing());
    }

    @Test
    public void unreachableUpdateServerGoesOn() throws Exception {
        // With the catalogue file missing the update check fails, and the flow goes on to the
        // storage request without a dialog.
        System.setProperty("standin.data", "no-such-file.json");
        new Preference(app).setTos(1);
        MainActivity activity = behindCheck();
        assertEquals(123, awaitStorageRequest(activity).requestCode);
        assertNull(dialog());
    }

    @Test
    public void storageDenialOffersRetryOrExit() throws Exception {
        new Preference(app).setTos(1);
        MainActivity activity = behindCheck();
        PermissionsRequest asked = awaitStorageRequest(activity);

        // One of the two denied is enough for the storage_error popup.
        activity.onRequestPermissionsResult(123, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        AlertDialog retry = dialog();
        assertEquals(activity.getString(R.string.storage_error), message(retry));
        click(retry);
        // Retry asks again: a new request object with the same code 123.
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertEquals(123, shadowOf(activity).getLastRequestedPermission().requestCode);

        // With both denied again a new popup shows, and its neutral button leaves.
        activity.onRequestPermissionsResult(123, STORAGE, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertNotSame(retry, dialog());
        click(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grantedStorageLoadsConfigAndOpensMainPage() throws Exception {
        new Preference(app).setTos(1);
        MainActivity activity = behindCheck();
        awaitStorageRequest(activity);
        // With both granted, the config is fetched into Preference and MainPage opens while
        // MainActivity finishes.
        activity.onRequestPermissionsResult(123, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        awaitStarted(MainPage.class);
        assertTrue(activity.isFinishing());
        Preference preference = new Preference(app);
        assertEquals("standin-app", preference.appid());
        assertEquals("standin-banner", preference.banner());
        // These values are read back from the served catalogue.
        assertEquals(3, preference.max());
        assertEquals(2, preference.select());
    }

    @Test
    public void configWithoutAppidOrAnswerOffersRetry() throws Exception {
        JSONObject data = data();
        // Removing this package's entry leaves the config without an appid.
        data.getJSONObject("apps").remove(app.getPackageName());
        serve(data);
        // Granted in advance, the permissions let the flow pass that step without a result call.
        shadowOf(app).grantPermissions(STORAGE);
        new Preference(app).setTos(1);

        MainActivity activity = behindCheck();
        await(() -> dialog() != null);
        AlertDialog noAppid = dialog();
        assertEquals(activity.getString(R.string.preference_failed), message(noAppid));

        // Before the retry the server is made unreachable, so the retry fails a second way.
        System.setProperty("standin.data", "no-such-file.json");
        click(noAppid);
        // The failed retry shows a new popup object with the same message.
        await(() -> dialog() != noAppid);
        AlertDialog noAnswer = dialog();
        assertEquals(activity.getString(R.string.preference_failed), message(noAnswer));

        // With the default catalogue back, the next retry loads the config and MainPage opens.
        System.clearProperty("standin.data");
        click(noAnswer);
        awaitStarted(MainPage.class);
        assertEquals("standin-app", new Preference(app).appid());
    }
}
