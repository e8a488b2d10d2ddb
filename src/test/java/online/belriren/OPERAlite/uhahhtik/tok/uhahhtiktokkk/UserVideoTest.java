/*
 * Checks the UserVideo screen, opened by an Intent whose "userId" extra picks a profile, against
 * three users. User 7001 fills the grid page by page, titles the toolbar with the name, and a tap
 * starts ViewVideo with that video's JSON. User 7002 falls back to its unique id as title and Up
 * finishes the screen. User 404 must end the screen on its own.
 */
package online.belriren.OPERAlite.uhahhtik.tok.uhahhtiktokkk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

/** A user's videos, paged by cursor. */
public class UserVideoTest extends AppTest {

    private UserVideo open(String userId) {
        return Robolectric.buildActivity(UserVideo.class, new Intent().putExtra("userId", userId)).setup().get();
    }

    @Test
    public void gridFillsPageByPageAndATapOpensTheVideo() throws Exception {
        UserVideo screen = open("7001");
        RecyclerView grid = screen.findViewById(R.id.recyclerView);
        // The wait also needs the progress bar gone, so the toolbar title is checked only after
        // the first page of 18 has landed.
        await(() -> grid.getAdapter().getItemCount() == 18 && screen.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals("Lena", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());

        // Scrolling near the end is what asks for the next cursor page, which brings the count to
        // 20.
        grid.smoothScrollBy(0, 2000);
        await(() -> grid.getAdapter().getItemCount() == 20);

        grid.scrollToPosition(0);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so the
        // scroll back must be laid out before the click.
        idle();
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        JSONObject video = new JSONObject(awaitStarted(ViewVideo.class).getStringExtra("json"));
        assertEquals("6601", video.getString("aweme_id"));
    }

    @Test
    public void titleFallsBackToUniqueIdAndUpLeaves() throws Exception {
        UserVideo screen = open("7002");
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        await(() -> toolbar.getTitle() != null);
        assertEquals("tom.cooks", toolbar.getTitle().toString());
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void unreachableProfileFinishes() throws Exception {
        UserVideo screen = open("404");
        await(screen::isFinishing);
    }
}
