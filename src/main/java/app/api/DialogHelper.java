/*
 * Builds the location search dialog and shows plain OK-only alerts. The search dialog comes back
 * unshown; the caller shows it and must have set listener before the button is pressed.
 */
package app.api;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import freshbytes.baodimsum.R;

/**
 * The location search dialog and plain message dialogs.
 */
public class DialogHelper {

    /**
     * Receives the search fields; all three may be empty.
     */
    public interface SearchListener {
        void onSearch(String address, String city, String zipCode);
    }

    /**
     * Read when the search button is pressed, so it may be set after the dialog is made.
     */
    public SearchListener listener;

    /**
     * Address, city and zip fields with a search button that closes the dialog and passes the
     * trimmed fields to listener.
     */
    public Dialog createSearchDialog(Context context) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_search);
        final EditText address = dialog.findViewById(R.id.search_address);
        final EditText city = dialog.findViewById(R.id.search_city);
        final EditText zipCode = dialog.findViewById(R.id.search_zip);
        dialog.findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before listener runs, so a null listener throws only after the
                // dialog is already gone.
                dialog.dismiss();
                // Each field is trimmed, so input made only of spaces arrives as an empty string.
                listener.onSearch(address.getText().toString().trim(), city.getText().toString().trim(),
                        zipCode.getText().toString().trim());
            }
        });
        return dialog;
    }

    public static void showMessageDialog(Context context, String message, boolean cancelable) {
        // The OK button has no listener and only closes the dialog. With cancelable false, back
        // and outside taps are ignored, which leaves OK as the only way to close it.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(R.string.dialog_ok, null)
                .show();
    }
}
