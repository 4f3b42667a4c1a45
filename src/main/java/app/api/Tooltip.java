/*
 * Builds the popup once at construction, and show anchors it below a view. Tapping the text
 * dismisses the popup, and the same Tooltip can be shown again with a different outside-touch
 * setting.
 */
package app.api;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import freshbytes.baodimsum.R;

/**
 * A short text shown in a popup under a view; a tap on it closes it.
 */
public class Tooltip {

    private final PopupWindow popup;

    public Tooltip(Context context, String text) {
        // Inflated without a parent, so the layout root's own layout params are ignored and the
        // popup's WRAP_CONTENT size applies.
        TextView view = (TextView) LayoutInflater.from(context).inflate(R.layout.tooltip, null);
        view.setText(text);
        popup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
    }

    /**
     * With dismissOnOutsideTouch a touch outside the tooltip closes it too.
     */
    public void show(View anchor, boolean dismissOnOutsideTouch) {
        // Set before showing, because a change to a popup that is already showing takes effect
        // only on its next show or update.
        popup.setOutsideTouchable(dismissOnOutsideTouch);
        popup.showAsDropDown(anchor);
    }
}
