package online.belriren.OPERAlite.uhahhtik.tok.uhahhtiktokkk;

import com.facebook.soloader.SoLoader;

/** The app under Robolectric: Fresco's native loader has no library folder here. */
public class TestApp extends App {

    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
