/*
 * Builds, shows and returns a dialog in one call, so the caller keeps the returned dialog to
 * dismiss it when the task ends.
 */
package info.fenmelio.instasave.example;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import info.fenmelio.instasave.R;

/**
 * A small dialog with a spinner and a message, shown while a task runs.
 */
public class ProgressHUD extends Dialog
{
    public ProgressHUD(Context context)
    {
        super(context, R.style.My_Dialog);
    }

    public static ProgressHUD show(Context context, CharSequence message, boolean indeterminate, boolean cancelable)
    {
        ProgressHUD dialog = new ProgressHUD(context);
        // The layout must be set before findViewById, or the spinner and message lookups return
        // null.
        dialog.setContentView(R.layout.progress_hud);
        ((ProgressBar) dialog.findViewById(R.id.spinner)).setIndeterminate(indeterminate);
        ((TextView) dialog.findViewById(R.id.message)).setText(message);
        dialog.setCancelable(cancelable);
        dialog.show();
        return dialog;
    }
}
