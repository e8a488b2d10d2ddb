package online.belriren.OPERAlite.uhahhtik.tok.uhahhtiktokkk;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Base activity of the start screen, MainPage and UserVideo. It creates the ads that the screens
 * use, passes pause and resume on to them, and gives the start screen its exit.
 */
public class Header extends AppCompatActivity {

    protected Ads ads;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ads = new Ads(this);
    }

    @Override
    protected void onPause() {
        ads.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ads.onResume();
    }

    /**
     * Closes the screen, which leaves the app from its start screen.
     */
    protected void exit() {
        finish();
    }
}
