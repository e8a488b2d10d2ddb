package online.belriren.OPERAlite.uhahhtik.tok.uhahhtiktokkk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.Servers;

/** What the job tests share: the server replacement, waiting for answers, dialogs, screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static final String API = "https://api.tiktokv.com/aweme/v1/aweme/detail/?aweme_id=";

    final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServers() throws Exception {
        Servers.start();
    }

    /**
     * As on a device, the public Download folder lies in external storage, which Robolectric makes
     * anew for each test: FileProvider forgets the last test's.
     */
    @Before
    public void externalStorage() {
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @After
    public void defaultData() {
        System.clearProperty("standin.data");
    }

    /** The server replacement's catalogue, to edit and serve(). */
    static JSONObject data() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File("stubs/server/data.json").toPath()), StandardCharsets.UTF_8));
    }

    /** Serves data for the rest of the test. */
    static void serve(JSONObject data) throws Exception {
        File file = File.createTempFile("data", ".json");
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("standin.data", file.getPath());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until condition holds: answers come from other threads. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The next screen started of class screen; other started activities are passed over. */
    Intent awaitStarted(Class<?> screen) throws InterruptedException {
        final Intent[] started = new Intent[1];
        await(() -> {
            started[0] = shadowOf(app).getNextStartedActivity();
            return started[0] != null && started[0].getComponent() != null && started[0].getComponent().getClassName().equals(screen.getName());
        });
        return started[0];
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    static void click(AlertDialog dialog) {
        click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** The video API's answer for id, as FragmentForm and AdapterDownload fetch it. */
    static String detail(String id) throws Exception {
        try (InputStream in = new URL(API + id).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("aweme_detail").toString();
        }
    }

    static ViewVideo viewVideo(String json) {
        return Robolectric.buildActivity(ViewVideo.class, new Intent().putExtra("json", json)).setup().get();
    }

    /** A started MainPage with its two tabs attached through PageAdapter, as its signed branch does. */
    static MainPage mainPage() {
        MainPage page = Robolectric.buildActivity(MainPage.class).setup().get();
        Ads ads = ReflectionHelpers.getField(page, "ads");
        FragmentForm form = new FragmentForm();
        form.setAds(ads);
        FragmentDlList downloads = new FragmentDlList();
        downloads.setAds(ads);
        ReflectionHelpers.setField(page, "fragmentDlList", downloads);
        ViewPager viewPager = page.findViewById(R.id.viewPager);
        viewPager.setAdapter(new PageAdapter(page.getSupportFragmentManager(), new ArrayList<Fragment>(Arrays.asList(form, downloads))));
        idle();
        return page;
    }

    static Fragment tab(MainPage page, int position) {
        return ((PageAdapter) ((ViewPager) page.findViewById(R.id.viewPager)).getAdapter()).getItem(position);
    }
}
