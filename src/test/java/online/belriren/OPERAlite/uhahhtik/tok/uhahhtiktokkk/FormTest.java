/*
 * Exercises the link form on tab 0 of MainPage: the paste and clear buttons, fetching a shared
 * link, and the help dialog. A link that resolves to a video is expected to open ViewVideo with
 * that video's detail as json, one that resolves to a user to open UserVideo with a userId, and
 * anything else to show the post_error toast. Answers arrive from the server replacement on other
 * threads, so the outcomes are awaited.
 */
package online.belriren.OPERAlite.uhahhtik.tok.uhahhtiktokkk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The link form, hosted by MainPage. */
public class FormTest extends AppTest {

    private View form;
    private EditText url;

    @Before
    public void openForm() {
        form = tab(mainPage(), 0).getView();
        url = form.findViewById(R.id.editTextUrl);
    }

    private void fetch(String link) {
        url.setText(link);
        form.findViewById(R.id.buttonFeatch).performClick();
    }

    @Test
    public void pasteAndClear() {
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("link", "https://share.example.test/v/6601"));
        // Paste copies the clipboard's primary clip into the field.
        form.findViewById(R.id.paste).performClick();
        assertEquals("https://share.example.test/v/6601", url.getText().toString());
        form.findViewById(R.id.clear).performClick();
        assertEquals("", url.getText().toString());
    }

    @Test
    public void videoLinkOpensTheVideoWithItsDetail() throws Exception {
        fetch("https://share.example.test/v/6603");
        Intent video = awaitStarted(ViewVideo.class);
        JSONObject detail = new JSONObject(video.getStringExtra("json"));
        assertEquals("6603", detail.getString("aweme_id"));
        // The passed detail carries this video's own fields, not only its id.
        assertEquals("Foggy hills", detail.getString("desc"));
    }

    @Test
    public void userLinkOpensTheUsersVideos() throws Exception {
        fetch("https://share.example.test/@lena.walks");
        // The served catalogue gives this handle the user id 7001.
        assertEquals("7001", awaitStarted(UserVideo.class).getStringExtra("userId"));
    }

    @Test
    public void unknownLinkOrEmptyFieldShowsPostError() throws Exception {
        fetch("https://share.example.test/v/1");
        // The progress bar going away marks the end of the failed lookup, after which the toast is
        // read.
        await(() -> form.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(app.getString(R.string.post_error), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        // Reset so the next assertion can only pass on a toast from the empty fetch.
        ShadowToast.reset();
        fetch("");
        // The empty field fails without waiting for any answer, so no await is needed.
        assertEquals(app.getString(R.string.post_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpShowsTheTutorial() {
        form.findViewById(R.id.buttonHelp).performClick();
        // The tutorial is a WebView set as the custom view of the help AlertDialog.
        WebView page = (WebView) ((ViewGroup) dialog().findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
        assertEquals("file:///android_asset/html/tutorial.html", shadowOf(page).getLastLoadedUrl());
    }
}
