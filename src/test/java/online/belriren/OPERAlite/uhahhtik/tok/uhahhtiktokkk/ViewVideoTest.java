/*
 * Checks ViewVideo, built from a detail JSON passed as the "json" extra, through the stub player.
 * The test reads which Uri the player was prepared with through reflection. It then looks at how
 * title and author fall back, how a finished download replaces the remote address, that destroying
 * the screen releases the player, and that bad JSON ends the screen.
 */
package online.belriren.OPERAlite.uhahhtik.tok.uhahhtiktokkk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The video screen. */
public class ViewVideoTest extends AppTest {

    /**
     * Works because the stub SimpleExoPlayer keeps the source given to prepare() and the stub
     * ExtractorMediaSource keeps its Uri; after release() the chain stops at a null mediaSource.
     */
    static Uri played(ViewVideo screen) {
        Object source = ReflectionHelpers.getField(ReflectionHelpers.getField(screen, "player"), "mediaSource");
        return ReflectionHelpers.getField(source, "uri");
    }

    static String text(ViewVideo screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void showsAndPlaysTheVideo() throws Exception {
        ViewVideo screen = viewVideo(detail("6601"));

        assertEquals("Morning walk by the river", text(screen, R.id.txtTitle));
        assertEquals("Lena", text(screen, R.id.userName));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_dl).getVisibility());
        assertEquals(Uri.parse("https://cdn.example.test/media/clip.mp4"), played(screen));
        // The stub player posts STATE_READY to the main looper, so the bar can only go after that
        // post runs.
        await(() -> screen.findViewById(R.id.progressBar).getVisibility() == View.GONE);

        // The cover is one saturated colour: it has no muted swatch, so the palette tints black.
        FloatingActionButton fab = screen.findViewById(R.id.fab_a);
        await(() -> fab.getBackgroundTintList().getDefaultColor() == Color.BLACK);
        assertEquals(Color.BLACK, ((FloatingActionButton) screen.findViewById(R.id.fab_c)).getBackgroundTintList().getDefaultColor());
        // The stub player view shows whatever default artwork it gets, so a drawable here means
        // the cover bitmap was handed over.
        assertNotNull(((ImageView) screen.findViewById(R.id.playerView)).getDrawable());

        screen.findViewById(R.id.copyLink).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied link carries the aweme_id (6601) with watermark=0, not the play address.
        assertEquals("https://cdn.example.test/download/?video_id=6601&watermark=0", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        screen.findViewById(R.id.userVideo).performClick();
        assertEquals("7001", awaitStarted(UserVideo.class).getStringExtra("userId"));
    }

    @Test
    public void titleAndAuthorFallBack() throws Exception {
        ViewVideo screen = viewVideo(detail("6701"));
        assertEquals("tom.cooks", text(screen, R.id.txtTitle));
        assertEquals("7002", text(screen, R.id.userName));

        JSONObject bare = new JSONObject(detail("6701"));
        bare.remove("author");
        assertEquals("6701", text(viewVideo(bare.toString()), R.id.txtTitle));
    }

    @Test
    public void finishedDownloadPlaysTheLocalFile() throws Exception {
        String folder = new Preference(app).savePath();
        File file = new File(folder, "6601_0.mp4");
        // createNewFile gives false when the file is left over from a run, so the test stops there
        // rather than passing on stale data.
        assertTrue(file.createNewFile());
        DownloadDB db = new DownloadDB(app);
        db.add("6601_0", "6601", "https://cdn.example.test/media/clip.mp4", "Morning walk", "", "6601_0.mp4", folder, 0L);
        db.updateState("6601_0", DownloadServices.DOWNLOAD_FINISH);

        assertEquals(Uri.parse("file://" + file.getPath()), played(viewVideo(detail("6601"))));

        // The DB row still says finished, so the remote address coming back shows that the screen
        // also checks that the file exists.
        assertTrue(file.delete());
        assertEquals(Uri.parse("https://cdn.example.test/media/clip.mp4"), played(viewVideo(detail("6601"))));
    }

    @Test
    public void destroyWithoutFinishReleasesThePlayer() throws Exception {
        ActivityController<ViewVideo> controller = Robolectric.buildActivity(ViewVideo.class, new Intent().putExtra("json", detail("6601"))).setup();
        // The player is taken before teardown so the check looks at the same object afterwards; a
        // null mediaSource means release() ran.
        Object player = ReflectionHelpers.getField(controller.get(), "player");
        controller.pause().stop().destroy();
        assertNull(ReflectionHelpers.getField(player, "mediaSource"));
    }

    @Test
    public void jsonWithoutPlayAddressFinishes() throws Exception {
        JSONObject detail = new JSONObject(detail("6601"));
        detail.getJSONObject("video").remove("play_addr");
        // Both a detail without video.play_addr and text that is not JSON are expected to finish
        // the screen at once.
        assertTrue(viewVideo(detail.toString()).isFinishing());
        assertTrue(viewVideo("not json").isFinishing());
    }
}
