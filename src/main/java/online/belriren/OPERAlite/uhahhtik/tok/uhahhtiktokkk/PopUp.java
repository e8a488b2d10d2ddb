/*
 * Wraps an AlertDialog builder so that a caller can set a message, up to three buttons and
 * back-key handling with short calls, and receive every outcome through one Listener. Each button
 * handler dismisses the dialog first and then calls the matching Listener method, so listener(...)
 * must be set before the built dialog is shown and tapped. allowBack and disableBack both install
 * the single key listener, so whichever is called last decides how back behaves.
 */
package online.belriren.OPERAlite.uhahhtik.tok.uhahhtiktokkk;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;

public class PopUp extends AlertDialog.Builder {

    /**
     * Outcome callbacks; each one runs after the dialog has already been dismissed.
     */
    public interface Listener {

        void onPositive();

        void onNegative();

        void onNeutral();

        void onBack();
    }

    /**
     * Read only when a button or the back key fires, so it may be set at any point before then.
     */
    private Listener listener;

    public PopUp(@NonNull Context context) {
        super(context);
    }

    public void positive(String text) {
        setPositiveButton(text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                listener.onPositive();
            }
        });
    }

    public void listener(Listener listener) {
        this.listener = listener;
    }

    public void negative(String text) {
        setNegativeButton(text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                listener.onNegative();
            }
        });
    }

    public void msg(String msg) { setMessage(msg); }

    public void neutral(String text) {
        setNeutralButton(text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                listener.onNeutral();
            }
        });
    }

    /**
     * Returns true for every key event, so all keys are consumed; only back also dismisses the
     * dialog and reports onBack.
     */
    public void allowBack() {
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                if (i == KeyEvent.KEYCODE_BACK) {
                    dialogInterface.dismiss();
                    listener.onBack();
                }
                return true;
            }
        });
    }

    /**
     * Consuming every key, back included, keeps the back key from closing the dialog; outside
     * touches are controlled separately through cancel(boolean).
     */
    public void disableBack() {
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                return true;
            }
        });
    }

    public void cancel(boolean b) { setCancelable(b); }
}
