/*
 * Static helpers used across the app: a network check, byte-size formatting, copying to the
 * clipboard, granting URI access, and two lookups that read a link's download record in DownloadDB
 * and compare its state with the DownloadServices constants.
 */
package online.belriren.OPERAlite.uhahhtik.tok.uhahhtiktokkk;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class Utils {

    /**
     * Returns true only when the connectivity service exists and its active network is connected
     * or connecting.
     */
    public static boolean online(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnectedOrConnecting();
        }
        return false;
    }

    public static String size(long bytes) {
        if (bytes <= 0) return "0 B";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // The log ratio gives the largest power of 1024 not above bytes, e.g. 1536 gives 1.06,
        // truncated to 1, so the result is 1.5 KB. This stays within the five units for values
        // below 1024^5.
        int digitGroups = (int) (Math.log10(bytes) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(bytes / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    public static void copyLink(Context context, String link) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The first argument is only the clip's label; the link is the copied text. Either result
        // is reported with a long toast.
        ClipData clip = ClipData.newPlainText("Vigo Downloader", link);
        if(clip != null && clipboard != null) {
            clipboard.setPrimaryClip(clip);
            Toast.makeText(context, context.getResources().getString(R.string.copy_link_success), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.copy_link_failed), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Grants read and write access to the URI to every package that has an activity matching the
     * intent with MATCH_DEFAULT_ONLY, so whichever app handles the intent can open it.
     */
    public static void grantedPermission(Context context, Intent intent, Uri uri) {
        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }

    /**
     * Returns true for a record that is finished or in any other non-empty state. Records whose
     * state is null, empty, failed or stopped are deleted and reported as absent, so the link can
     * be downloaded again.
     */
    public static boolean exists(DownloadDB db, String link) {
        if (db.exists(link)) {
            String state = db.state(link);
            if(state == null || state.isEmpty()) {
                db.delete(link);
            } else if (StringUtils.equals(state, DownloadServices.DOWNLOAD_FAILED) || StringUtils.equals(state, DownloadServices.DOWNLOAD_STOP)) {
                db.delete(link);
            } else if (StringUtils.equals(state, DownloadServices.DOWNLOAD_FINISH)) {
                return true;
            } else {
                return true;
            }
        }
        return false;
    }

    public static String path(DownloadDB db, String link) {
        if (db.exists(link)) {
            HashMap<String, String> downloads = db.data(link);
            String filename = downloads.get("filename");
            long fileSize = Long.parseLong(downloads.get("size"));
            String state = downloads.get("state");
            String savePath = downloads.get("savePath");
            if(StringUtils.equals(state, DownloadServices.DOWNLOAD_FINISH)) {
                return "file://"+savePath+"/"+filename;
            }
        }
        return null;
    }
}
