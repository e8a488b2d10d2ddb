/*
 * Checks the downloads tab of MainPage against rows written straight into DownloadDB, each backed
 * by an empty file in the save folder. The setup writes three rows, and only the two in
 * DOWNLOAD_FINISH are expected in the list, newest first, so position 0 is 6603_1. Tapping an item
 * opens a ShareOption dialog whose buttons the tests then press: sending to one app or through the
 * chooser, copying the link, deleting, and opening the video again.
 */
package online.belriren.OPERAlite.uhahhtik.tok.uhahhtiktokkk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The downloads list and its share options. */
public class DownloadsListTest extends AppTest {

    private final DownloadDB db = new DownloadDB(app);
    private RecyclerView list;
    private File newest;

    /**
     * Creates the empty file first, as createNewFile returns false for a name that already exists;
     * the row's url ends in the dlid, which the copyLink test reads back.
     */
    private File row(String dlid, String videoId, String title, String state) throws Exception {
        String folder = new Preference(app).savePath();
        File file = new File(folder, dlid + ".mp4");
        assertTrue(file.createNewFile());
        db.add(dlid, videoId, "https://cdn.example.test/media/" + dlid, title, "", file.getName(), folder, 0L);
        // The state decides whether the list shows the row.
        db.updateState(dlid, state);
        return file;
    }

    /** Two finished downloads around a running one, then the list tab of MainPage. */
    @Before
    public void listDownloads() throws Exception {
        row("6601_0", "6601", "Morning walk", DownloadServices.DOWNLOAD_FINISH);
        row("6602_0", "6602", "Rain", DownloadServices.DOWNLOAD_RUNNING);
        newest = row("6603_1", "6603", "Foggy hills", DownloadServices.DOWNLOAD_FINISH);
        // Tab 1 of the pager is the downloads fragment; its view exists once mainPage() has idled.
        list = tab(mainPage(), 1).getView().findViewById(R.id.recyclerView);
        idle();
    }

    private String title(int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so
        // position must be on screen.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.title)).getText().toString();
    }

    private ShareOption options(int position) {
        // Opens a row's options by tapping it and returns the dialog that tap showed.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        return (ShareOption) ShadowDialog.getLatestDialog();
    }

    @Test
    public void finishedDownloadsNewestFirstOpenTheirOptions() {
        // Two, not three: the running 6602_0 is left out.
        assertEquals(2, list.getAdapter().getItemCount());
        // 6603_1 was added last and comes first.
        assertEquals("Foggy hills", title(0));
        ShareOption options = options(1);
        assertEquals(View.VISIBLE, options.findViewById(R.id.viewVideo).getVisibility());
        assertEquals(View.VISIBLE, options.findViewById(R.id.delete).getVisibility());
    }

    @Test
    public void sendToAnInstalledAppOrOfferItsInstall() {
        // Without its package installed, the shareWa button asks to install it, and the confirm
        // button opens the market page of that package.
        options(0).findViewById(R.id.shareWa).performClick();
        AlertDialog install = dialog();
        assertEquals(app.getString(R.string.need_install_app, "Whastapp"), message(install));
        click(install);
        assertEquals(Uri.parse("market://details?id=com.whatsapp"), shadowOf(app).getNextStartedActivity().getData());

        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        // Once the package manager knows the package, the same button sends straight to its
        // contact picker.
        shadowOf(app.getPackageManager()).installPackage(whatsApp);
        options(0).findViewById(R.id.shareWa).performClick();
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.whatsapp.ContactPicker", send.getComponent().getClassName());
        // The stream is a FileProvider content URI under the downloads path, named after the
        // newest file.
        assertEquals(Uri.parse("content://" + app.getPackageName() + ".fileProvider/downloads/" + newest.getName()), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // The installed app has no such activity, as after an update of it.
        shadowOf(app).checkActivities(true);
        options(0).findViewById(R.id.shareWa).performClick();
        // The failed start ends in a toast naming the file.
        assertEquals(app.getString(R.string.open_video_failed, newest.getName()), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareToOpensTheChooserAndCopyLinkCopies() {
        options(0).findViewById(R.id.shareTo).performClick();
        // Share to wraps an ACTION_SEND intent in a chooser.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        options(0).findViewById(R.id.copyLink).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy link puts the row's url on the clipboard.
        assertEquals("https://cdn.example.test/media/6603_1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void deleteRemovesFileRowAndEntry() throws Exception {
        // One tap removes the file, the row and the list entry.
        options(0).findViewById(R.id.delete).performClick();
        assertFalse(newest.exists());
        assertFalse(db.exists("6603_1"));
        assertEquals(1, list.getAdapter().getItemCount());

        // Of three rows, the middle one goes, then the one that moved up into its place.
        row("6604_0", "6604", "Harbour", DownloadServices.DOWNLOAD_FINISH);
        row("6605_0", "6605", "Snow", DownloadServices.DOWNLOAD_FINISH);
        ((AdapterDownload) list.getAdapter()).refresh();
        // Newest first the list now reads 6605_0, 6604_0, 6601_0, so position 1 is 6604_0; once it
        // goes, 6601_0 moves up to position 1 and is the second one deleted, leaving 6605_0.
        idle();
        options(1).findViewById(R.id.delete).performClick();
        // The adapter must rebind before the second tap so that position 1 holds the row that
        // moved up.
        idle();
        options(1).findViewById(R.id.delete).performClick();
        assertFalse(db.exists("6601_0"));
        assertEquals(1, list.getAdapter().getItemCount());
        // The one remaining entry shows the title of the one remaining row.
        assertEquals(db.downloadList().get(0).get("title"), title(0));
    }

    @Test
    public void viewVideoFetchesTheDetailAgain() throws Exception {
        // View video fetches the detail of the row's video id anew and opens ViewVideo with it.
        options(0).findViewById(R.id.viewVideo).performClick();
        assertEquals("6603", new JSONObject(awaitStarted(ViewVideo.class).getStringExtra("json")).getString("aweme_id"));
    }
}
