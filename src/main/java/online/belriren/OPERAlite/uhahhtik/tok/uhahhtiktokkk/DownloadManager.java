/*
 * Downloads one stored record's file over HTTP on its own thread, taking the URL, folder, file
 * name and size from DownloadDB by id and writing the response body to disk. Each state change is
 * written to the database and sent out by update() as a DOWNLOAD_UPDATE broadcast carrying id,
 * state, message, size, bytes written and percent. The constructor builds the thread but does not
 * start it, so start() must follow, and stop() only sets a flag that the read loop checks. A
 * completed transfer is handed to the media scanner and announced by a notification, while a
 * stopped one has its record deleted.
 */
package online.belriren.OPERAlite.uhahhtik.tok.uhahhtiktokkk;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class DownloadManager implements Runnable {
    /**
     * Volatile because stop() runs on the caller's thread while run() reads the flag on the
     * download thread.
     */
    private volatile boolean interrupted = false;
    private HttpURLConnection conn;
    private final Context context;
    private Thread thread;
    /**
     * Error text sent with every broadcast; it stays empty unless a failure sets it.
     */
    private String msg = "";
    private int percent = 0;
    /**
     * Bytes written in this run only; it starts at 0, so every run writes the file again from its
     * first byte.
     */
    private Long downloaded = 0L;
    /**
     * Starts as the stored size and is replaced by the server's Content-Length once connected.
     */
    private long size = 0L;
    private final String dlid;
    private final String downloadUrl;
    private final String mimeType;
    private final String filename;
    private final String savePath;
    private final DownloadDB downloadDB;
    private final Bitmap logoBitmap;


    public DownloadManager(Context context, String dlid){
        this.context = context;
        this.dlid = dlid;
        downloadDB = new DownloadDB(context);
        HashMap<String, String> data = downloadDB.data(dlid);
        savePath = data.get("savePath");
        filename = data.get("filename");
        // The stored size must be a decimal number; a null or non-numeric value makes parseLong
        // throw, so the manager is never built.
        size = Long.parseLong(data.get("size"));//file size
        downloadUrl = data.get("url");
        // Fixed value, used only as the notification's text.
        mimeType = "video/mp4";//file mime type
        // Sent before the thread exists, so listeners see the record with its stored size right
        // away.
        update(DownloadServices.DOWNLOAD_INITIALING);
        downloadDB.updateState(dlid, DownloadServices.DOWNLOAD_INITIALING, msg);
        // The thread is named after the id and only runs once start() is called.
        thread = new Thread(this, dlid);
        // Decoded once here and reused as the notification's large icon.
        logoBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void run() {
        // stays set while the transfer has not started, so early failures skip the finish step
        boolean isFailed = true;
        InputStream inputStream;
        RandomAccessFile file = null;
        try {
            URL url = new URL(downloadUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent","Android");
            // Only the connect step has this 50-second limit.
            conn.setConnectTimeout(50000);
            conn.setRequestMethod("GET");
            conn.setInstanceFollowRedirects(true);
            conn.connect();
            int response = conn.getResponseCode();
            String contentType = conn.getContentType();
            // Success is judged on the code's decimal text, so 200 and 206 pass while 304 or 404
            // fail; the return still runs the finally block, which skips the finish step because
            // isFailed is true.
            if(!StringUtils.startsWith(String.valueOf(response), "20")) {
                msg = "HTTP CODE : " + response + " Content Type : "+contentType;
                update(DownloadServices.DOWNLOAD_FAILED);
                downloadDB.updateState(dlid, DownloadServices.DOWNLOAD_FAILED, msg);
                return;
            }
            inputStream = conn.getInputStream();
            if(inputStream == null) {
                msg = "inputStream null";
                update(DownloadServices.DOWNLOAD_FAILED);
                downloadDB.updateState(dlid, DownloadServices.DOWNLOAD_FAILED, msg);
                return;
            }
            // getContentLength gives -1 when the server sends no length, and that -1 is stored as
            // the size.
            size = conn.getContentLength();
            downloadDB.updateSize(dlid, size);
            update(DownloadServices.DOWNLOAD_RUNNING);
            downloadDB.updateState(dlid, DownloadServices.DOWNLOAD_RUNNING);
            byte[] buffer = new byte[8192];
            // From here the finally block treats the run as a success unless the catch sets the
            // flag back.
            isFailed = false;
            int count;
            //save file
            file = new RandomAccessFile(new File(savePath+"/"+filename), "rwd");
            // read returns -1 at end of stream. The loop also stops if it returns 0 or stop() was
            // called, since interrupting the thread does not end a blocking read.
            while (!interrupted && (count = inputStream.read(buffer)) > 0) {
                downloaded += count;
                file.write(buffer, 0, count);
                // Rounded to the nearest whole percent, e.g. 1,234 of 10,000 bytes gives 12.34 +
                // 0.5, which becomes 12. A broadcast goes out only when this whole number changes.
                // While the length is unknown (-1) the percent stays 0.
                int newPercent = size > 0 ? (int) (((downloaded * 100.0) / size) + 0.5) : 0;
                if(percent != newPercent) {
                    percent = newPercent;
                    update(DownloadServices.DOWNLOAD_RUNNING);
                }
            }
            // Without a length from the server, the size is what the whole stream gave. A stopped
            // download keeps its unknown size and percent.
            if (size < 0 && !interrupted) {
                size = downloaded;
                percent = 100;
                downloadDB.updateSize(dlid, size);
            }

        } catch (IOException e) {
            msg = e.getMessage();
            update(DownloadServices.DOWNLOAD_FAILED);
            downloadDB.updateState(dlid, DownloadServices.DOWNLOAD_FAILED, e.getMessage());
            // Set again because the exception may come from the loop, after the flag was cleared.
            isFailed = true;
        } finally {
            // Runs on every path, early returns included, so the file and connection are released
            // each time.
            try {
                if (file != null) {
                    file.close();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A stop outranks a failure: even if a read also threw, the state goes to STOP and the
            // record is removed.
            if(interrupted) {
                downloadDB.updateState(dlid, DownloadServices.DOWNLOAD_STOP);
                update(DownloadServices.DOWNLOAD_STOP);
                if(downloadDB.exists(dlid)) {
                    downloadDB.delete(dlid);
                }
            } else {
                if(!isFailed) {
                    // Reached only when the loop ended without a stop and without an exception.
                    update(DownloadServices.DOWNLOAD_FINISH);
                    downloadDB.updateState(dlid, DownloadServices.DOWNLOAD_FINISH);
                    refreshVideo();
                    setNotif();
                }
            }
        }
    }

     private void setNotif()
    {
        // The millisecond time cast to int serves as notification id and request code, so each
        // finished download gets its own notification. From Android 8 on, it needs a channel.
        int notificationID = (int) System.currentTimeMillis();
        String channelId = context.getPackageName();
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER );
        // The explicit intent is pointed at the app's launch activity, so tapping the notification
        // opens the app as a launcher tap would.
        intent.setComponent( context.getPackageManager().getLaunchIntentForPackage( context.getPackageName() ).getComponent() );
        PendingIntent pi = PendingIntent.getActivity(context, notificationID, intent, 0);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(channelId, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        // The content info shows the formatted final size, which after an unknown length is the
        // byte count measured by run().
        Notification notification = builder.setShowWhen(false).setAutoCancel(true).setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setLargeIcon(logoBitmap).setSmallIcon(R.drawable.logo).setContentTitle(filename).setContentText(mimeType).setContentInfo(Utils.size(size)+" Finish").setContentIntent(pi).build();
        notificationManager.notify(notificationID, notification);

    }

    /**
     * The interrupt alone does not end a blocking read; the flag makes the loop exit once the
     * current read returns or fails.
     */
    public void stop(){
        thread.interrupt();
        interrupted = true;
    }

    public void start(){
        // The thread is built in the constructor, and a second call to start() makes Thread.start
        // throw, so call this once.
        if(thread != null) {
            thread.start();
        }
    }



    private void refreshVideo()
    {
        // The path is the same folder and name run() wrote to, as a file: URI.
        Uri uri = Uri.parse("file://"+savePath+"/"+filename);

        // From KitKat on, both the scan broadcast and a direct MediaScannerConnection scan are
        // requested, and the scan callback ignores its result.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(uri);
            context.sendBroadcast(mediaScanIntent);
            //MediaScanner
            MediaScannerConnection.scanFile(context, new String[]{uri.getPath()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
        }
        else
        {
            // Older versions broadcast a media-mounted event for the file's URI.
            Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, uri);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Fields are read when this is called, so run() updates size, downloaded and percent before
     * calling it; receivers tell downloads apart only by the "dlid" extra.
     */
    private void update(String state) {
        Intent intent = new Intent(DownloadServices.DOWNLOAD_UPDATE);
        intent.putExtra("dlid", dlid);
        intent.putExtra("state", state);
        intent.putExtra("msg", msg);
        intent.putExtra("size", size);
        intent.putExtra("downloaded", downloaded);
        intent.putExtra("percent", percent);
        context.sendBroadcast(intent);
    }
}
