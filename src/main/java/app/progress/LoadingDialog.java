/*
 * Shows a title-less dialog with a progress bar and an optional message; one static call builds
 * and shows it and returns it for a later dismiss.
 */
package app.progress;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import freshbytes.baodimsum.R;

/**
 * The app's progress dialog: a spinner with an optional message.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
    }

    /**
     * Makes and shows the dialog; an empty message shows the spinner alone.
     */
    public static LoadingDialog show(Context context, CharSequence message, boolean indeterminate,
                                     boolean cancelable, OnCancelListener cancelListener) {
        LoadingDialog dialog = new LoadingDialog(context);
        // The window feature must be requested before setContentView adds content, or the
        // framework throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.progress_dialog);
        // A transparent window background leaves only the layout's own drawing visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ((ProgressBar) dialog.findViewById(R.id.progress_bar)).setIndeterminate(indeterminate);
        TextView messageView = dialog.findViewById(R.id.progress_message);
        messageView.setText(message);
        messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        // When cancelable is false, the caller has to dismiss the dialog itself; cancelListener
        // runs only on a cancel.
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }
}
