package online.belriren.OPERAlite.uhahhtik.tok.uhahhtiktokkk;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;

/**
 * Initialises Fresco before any SimpleDraweeView is inflated.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
    }
}
