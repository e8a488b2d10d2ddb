/*
 * Runs downloads as an unbound service driven by intents that carry an action and a "dlid" extra,
 * keeping one DownloadManager per id in a map. DOWNLOAD_START replaces any running manager for
 * that id with a new one, and DOWNLOAD_STOP stops the running manager or, if there is none,
 * deletes the stored record. The same constants serve as intent actions and as state values in
 * broadcasts and the database.
 */
package online.belriren.OPERAlite.uhahhtik.tok.uhahhtiktokkk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class DownloadServices extends Service {
    public static String DOWNLOAD_UPDATE = "DOWNLOAD_UPDATE";
    public static String DOWNLOAD_INITIALING = "DOWNLOAD_INITIALING";
    public static String DOWNLOAD_RUNNING = "DOWNLOAD_RUNNING";
    public static String DOWNLOAD_START = "DOWNLOAD_START";
    public static String DOWNLOAD_FINISH = "DOWNLOAD_FINISH";
    public static String DOWNLOAD_STOP = "DOWNLOAD_STOP";
    public static String DOWNLOAD_FAILED = "DOWNLOAD_FAILED";
    private DownloadServices context;
    /**
     * Changed only from onStartCommand, so all access happens on the service's main thread.
     */
    private HashMap<String, DownloadManager> listDownload;
    private DownloadDB downloadDB;

    public DownloadServices() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        downloadDB = new DownloadDB(context);
        listDownload = new HashMap<>();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent !=null && intent.getAction() != null) {
            String action = intent.getAction();
            String dlid = intent.getStringExtra("dlid");
            // Intents without an id are dropped whatever their action.
            if(dlid !=null && !dlid.isEmpty()) {
                if(StringUtils.equals(action, DOWNLOAD_START)) {
                    start(dlid);
                }
                if(StringUtils.equals(action, DOWNLOAD_STOP)) {
                    stop(dlid);
                }
            }
        }
        // If the process is killed the service is not recreated, so running downloads are not
        // resumed.
        return START_NOT_STICKY;
    }

    private void stop(String dlid) {
        DownloadManager downloadManager = listDownload.get(dlid);
        if(downloadManager !=null) {
            downloadManager.stop();
            // Dropped from the map at once; the stopped thread still runs its finally block, which
            // deletes the record itself.
            listDownload.remove(dlid);
        } else {
            // With no live manager nothing will delete the record later, so it is removed here.
            if(downloadDB.exists(dlid)) {
                downloadDB.delete(dlid);
            }
        }
    }

    private void start(String dlid) {
        // A second start for the same id stops the old manager and drops it from the map before a
        // new one replaces it.
        if(listDownload.get(dlid) !=null) {
            DownloadManager downloadManager = listDownload.get(dlid);
            if(downloadManager !=null) {
                downloadManager.stop();
            }
            listDownload.remove(dlid);
        }
        // The constructor reads the record from the database, so it must already exist.
        DownloadManager downloadManager = new DownloadManager(context, dlid);
        downloadManager.start();
        listDownload.put(dlid, downloadManager);
    }

}
