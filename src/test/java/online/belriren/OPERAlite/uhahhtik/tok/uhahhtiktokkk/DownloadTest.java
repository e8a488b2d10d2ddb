/*
 * Drives the download path end to end: a ViewVideo built from the video API's answer for 6601 is
 * tapped, the service start that tap asks for is captured and run through Robolectric, and the
 * outcome is read back from DownloadDB, the notification manager, the progress dialog and the save
 * folder. Rows are keyed by video id plus a suffix: _0 after the no-watermark button and _1 after
 * the watermark button, as the assertions on 6601_0 and 6601_1 show. Transfers answer from other
 * threads, so every check on their result goes through await. Tests that change the served
 * catalogue call serve(), and AppTest's @After puts the default back.
 */
package online.belriren.OPERAlite.uhahhtik.tok.uhahhtiktokkk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Download with or without watermark, and stop. */
public class DownloadTest extends AppTest {

    /**
     * Opened on the application context so the tests read the same rows the service writes.
     */
    private final DownloadDB db = new DownloadDB(app);

    /** Taps a download button of video 6601 and runs the service it starts, as the host would. */
    private ServiceController<DownloadServices> download(int button) throws Exception {
        // The screen gets the same JSON the app would fetch for 6601, so its buttons carry that
        // video's addresses.
        ViewVideo screen = viewVideo(detail("6601"));
        screen.findViewById(button).performClick();
        Intent[] start = new Intent[1];
        // The click only asks for the service; Robolectric records the intent instead of starting
        // it, so the application is polled until it appears. The one-slot array lets the lambda
        // hand the intent out.
        await(() -> (start[0] = shadowOf(app).getNextStartedService()) != null);
        assertEquals(DownloadServices.DOWNLOAD_START, start[0].getAction());
        // Creates the service and delivers the start intent with start id 1; the stop test later
        // sends commands to this same controller with ids 2 and 3.
        return Robolectric.buildService(DownloadServices.class, start[0]).create().startCommand(0, 1);
    }

    @Test
    public void noWatermarkDownloadLandsInTheSaveFolder() throws Exception {
        // The row exists as soon as download() returns, holding the address the tap resolved; its
        // size is only checked after the transfer ends.
        download(R.id.dl_no_watermark);
        HashMap<String, String> row = db.data("6601_0");
        assertEquals("https://cdn.example.test/media/clip.mp4", row.get("url"));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof DownloadProgress);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // One notification means the transfer has reported, and the channel it names must be
        // registered with the manager.
        await(() -> shadowOf(notifications).size() == 1);
        assertNotNull(notifications.getNotificationChannel(shadowOf(notifications).getAllNotifications().get(0).getChannelId()));
        File saved = new File(new Preference(app).savePath(), "6601_0.mp4");
        // Byte for byte the file the server replacement serves, saved as the dlid plus .mp4 in the
        // folder Preference names.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/media/clip.mp4").toPath()), Files.readAllBytes(saved.toPath()));
        assertEquals("20000", db.data("6601_0").get("size"));
        assertEquals("100%", ((TextView) progress.findViewById(R.id.textPercent)).getText().toString());
        // The saved path must also have been handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));
        assertEquals(DownloadServices.DOWNLOAD_FINISH, db.state("6601_0"));

        ViewVideo again = viewVideo(detail("6601"));
        again.findViewById(R.id.dl_no_watermark).performClick();
        // The second tap shows a new dialog, which is how the wait tells that it has arrived.
        await(() -> ShadowDialog.getLatestDialog() != progress);
        // No second service start: a finished row is not downloaded again.
        assertEquals(null, shadowOf(app).getNextStartedService());
        Dialog finished = ShadowDialog.getLatestDialog();
        assertEquals("100%", ((TextView) finished.findViewById(R.id.textPercent)).getText().toString());
        finished.findViewById(R.id.share).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareOption);
    }

    @Test
    public void httpErrorMarksFailedWithItsMessage() throws Exception {
        JSONObject data = data();
        // Renaming the first file of the first video to one the server lacks makes the transfer
        // answer 404.
        data.getJSONArray("videos").getJSONObject(0).getJSONArray("files").put(0, "missing.mp4");
        serve(data);
        download(R.id.dl_no_watermark);
        await(() -> DownloadServices.DOWNLOAD_FAILED.equals(db.state("6601_0")));
        // The toast reaches the main looper after the state is stored, so the looper runs once
        // more before it is read.
        idle();
        assertTrue(db.data("6601_0").get("msg").startsWith("HTTP CODE : 404"));
        assertEquals(db.data("6601_0").get("msg"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingSaveFolderLeavesNoRow() throws Exception {
        new Preference(app);
        // After a Preference exists, the savefolder key is overwritten with a folder that does not
        // exist.
        app.getSharedPreferences(app.getPackageName(), 0).edit().putString("savefolder", "/no/such/folder").commit();
        viewVideo(detail("6601")).findViewById(R.id.dl_watermark).performClick();
        await(() -> app.getString(R.string.dl_folder_not_found, "/no/such/folder").equals(ShadowToast.getTextOfLatestToast()));
        // A watermark tap would create 6601_1; with the folder missing neither the row nor a
        // service start may appear.
        assertFalse(db.exists("6601_1"));
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    /** The download address answers only when the test lets it: the tap must not wait for it. */
    @Test
    public void tapResolvesTheAddressOffTheMainThread() throws Exception {
        // answer holds the server's reply back; answered drops to zero once the reply has gone
        // out.
        CountDownLatch answer = new CountDownLatch(1);
        CountDownLatch answered = new CountDownLatch(1);
        // Port 0 lets the system choose a free port, read back below when the address is built.
        HttpServer slow = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        slow.createContext("/", exchange -> {
            try {
                // The handler waits at most three seconds for the test, then answers with a
                // redirect to the clip either way.
                answer.await(3, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.getResponseHeaders().set("Location", "https://cdn.example.test/media/clip.mp4");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            answered.countDown();
        });
        slow.start();
        try {
            JSONObject detail = new JSONObject(detail("6601"));
            // The first download address now points at this server, so resolving it blocks until
            // the latch opens.
            detail.getJSONObject("video").getJSONObject("download_addr").getJSONArray("url_list").put(0, "http://localhost:" + slow.getAddress().getPort() + "/?video_id=6601");
            viewVideo(detail.toString()).findViewById(R.id.dl_no_watermark).performClick();
            // Had the tap resolved the address on the main thread, performClick would have waited
            // out the three seconds and answered would already be zero here.
            assertEquals(1, answered.getCount());
            answer.countDown();
            await(() -> db.exists("6601_0"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            slow.stop(0);
        }
    }

    @Test
    public void stopEndsTheTransferAndDeletesTheRow() throws Exception {
        // A delay between chunks keeps the watermark transfer running long enough to be stopped
        // part way.
        serve(data().put("chunk_delay_ms", 1000));
        ServiceController<DownloadServices> service = download(R.id.dl_watermark);
        assertEquals("https://cdn.example.test/media/clip_watermark.mp4", db.data("6601_1").get("url"));
        // The stop reaches the same service instance as a second command, with start id 2, naming
        // the row.
        service.withIntent(new Intent(DownloadServices.DOWNLOAD_STOP).putExtra("dlid", "6601_1")).startCommand(0, 2);

        await(() -> !db.exists("6601_1"));
        idle();
        boolean stopped = false;
        // Any single broadcast whose state extra is DOWNLOAD_STOP is enough.
        for (Intent update : shadowOf(app).getBroadcastIntents()) {
            stopped |= DownloadServices.DOWNLOAD_STOP.equals(update.getStringExtra("state"));
        }
        assertTrue(stopped);
        // The partial file stays under 24000 bytes, so the transfer did not run to its end.
        assertTrue(new File(new Preference(app).savePath(), "6601_1.mp4").length() < 24000);

        // A row with no transfer behind it, added by hand, is also deleted by a stop, at once and
        // without waiting.
        db.add("6602_0", "6602", "https://cdn.example.test/media/clip.mp4", "", "", "6602_0.mp4", "", 0L);
        service.withIntent(new Intent(DownloadServices.DOWNLOAD_STOP).putExtra("dlid", "6602_0")).startCommand(0, 3);
        assertFalse(db.exists("6602_0"));
    }
}
