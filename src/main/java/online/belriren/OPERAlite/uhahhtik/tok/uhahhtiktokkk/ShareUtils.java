/*
 * Sends the video file of a finished download to another app with ACTION_SEND. sendVideo targets
 * one named activity and falls back to dialogInstall when hasInstalled reports that the package is
 * missing; shareTo lets the user choose through a chooser. Both look up the record in DownloadDB
 * by dlId, build the file as savePath + "/" + filename, and do nothing when the state is not
 * finished. A toast is shown when the record is missing or when starting the activity fails.
 */
package online.belriren.OPERAlite.uhahhtik.tok.uhahhtiktokkk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class ShareUtils {

    private final DownloadDB downloadDB;
    private final Context context;
    private final Resources resources;

    public ShareUtils(Context context) {
        this.context = context;
        downloadDB = new DownloadDB(context);
        resources = context.getResources();
    }

    /**
     * intentClass is an activity in the app named by packageName. If the package is missing, the
     * user is offered an install prompt instead.
     */
    public void sendVideo(final String dlId, final String packageName, final String intentClass, final String appName) {
        // The install check comes first, so a missing target app brings up the install prompt even
        // when dlId is unknown.
        if (hasInstalled(packageName)) {
            if (!downloadDB.exists(dlId)) {
                showInfo(resources.getString(R.string.dl_id_not_found, dlId));
            } else {
                final HashMap<String, String> data = downloadDB.data(dlId);
                final String filename = data.get("filename");
                final String state = data.get("state");
                final String savePath = data.get("savePath");

                // For any other state no intent is built and no message is shown.
                if (StringUtils.equals(state, DownloadServices.DOWNLOAD_FINISH)) {
                    final Intent intent = new Intent();
                    intent.setClassName(packageName, intentClass);
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("video/*");

                    final Uri path;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        final String file = savePath + "/" + filename;
                        path = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", new File(file));
                    } else {
                        path = Uri.parse("file://" + savePath + "/" + filename);
                    }
                    // Read access is granted directly to the known target package. shareTo has no
                    // single receiver to grant to, so it passes the intent to
                    // Utils.grantedPermission instead.
                    context.grantUriPermission(packageName, path, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.putExtra(Intent.EXTRA_STREAM, path);
                    // intentClass may be gone from the installed app, e.g. after an update of it.
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        showInfo(resources.getString(R.string.open_video_failed, filename));
                    }
                }
            }
        } else {
            dialogInstall(packageName, appName);
        }
    }

    public void shareTo(final String dlId) {
        if (!downloadDB.exists(dlId)) {
            showInfo(resources.getString(R.string.dl_id_not_found, dlId));
        } else {
            final HashMap<String, String> data = downloadDB.data(dlId);
            final String filename = data.get("filename");
            final String state = data.get("state");
            final String savePath = data.get("savePath");

            if (StringUtils.equals(state, DownloadServices.DOWNLOAD_FINISH)) {
                final Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("video/*");

                final Uri path;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    final String file = savePath + "/" + filename;
                    path = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", new File(file));
                } else {
                    path = Uri.parse("file://" + savePath + "/" + filename);
                }
                Utils.grantedPermission(context, intent, path);
                intent.putExtra(Intent.EXTRA_STREAM, path);
                try {
                    // Wrapping the intent in a chooser shows the picker, titled with the app name,
                    // on every share. Any exception while starting it is reported with the
                    // open-failed toast.
                    context.startActivity(Intent.createChooser(intent, resources.getString(R.string.app_name)));
                } catch (Exception e) {
                    Toast.makeText(context, resources.getString(R.string.open_video_failed, filename), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void showInfo(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * NameNotFoundException is the only signal for "not installed".
     */
    public boolean hasInstalled(String packageName) {
        // The returned package info is discarded; only whether the lookup throws matters.
        final PackageManager packageManager = context.getPackageManager();
        boolean hasInstalled;

        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            hasInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            hasInstalled = false;
        }
        return hasInstalled;
    }

    public void dialogInstall(final String packageName, String appName) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getResources().getString(R.string.need_install_app, appName));
        builder.setPositiveButton(context.getResources().getString(R.string.install), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException e) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }
            }
        });
        builder.setNeutralButton(context.getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
