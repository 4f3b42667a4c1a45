/*
 * Static helpers shared by the screens: price, phone and address text, rounding, colour parsing
 * and darkening, Parse date conversion, map markers, view bitmaps, geocoding through ApiClient,
 * and dialogs. The conditions and payment dialogs go through showDialog, which closes any dialog
 * held in the static currentDialog before it stores and shows the new one. dismissDialog closes
 * and forgets it, so at most one such dialog is tracked at a time.
 */
package app.api;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.menu.AppConfig;
import app.menu.MenuSettings;
import app.order.CustomMarkerData;
import app.order.LocationDetail;
import app.order.StoreConfig;

import com.google.android.gms.maps.model.LatLng;

import freshbytes.baodimsum.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Formatting, rounding, colour and date helpers, the app's settings lookups, and the one dialog
 * (conditions or payment choice) the screens close through dismissDialog.
 */
public class AppUtils {

    /**
     * Set by showDialog and cleared by dismissDialog; while set, it holds the dialog and with it
     * the dialog's Context.
     */
    private static Dialog currentDialog;

    public static String getAppId() {
        return StoreConfig.getAppId();
    }

    public static String getServerUrl() {
        return AppConfig.SERVER_URL;
    }

    public static String getCloudUrl() {
        return AppConfig.CLOUD_URL;
    }

    /**
     * A zero or negative indent appends nothing.
     */
    public static void appendIndent(int indent, StringBuilder out) {
        for (int i = 0; i < indent; i++)
            out.append(' ');
    }

    public static double roundTo(double value, int places) {
        // Scales up, rounds to a whole number and scales back: 3.14159 with 2 places gives
        // 314.159, rounds to 314, then 3.14.
        double factor = Math.pow(10, places);
        return Math.round(value * factor) / factor;
    }

    public static double roundToCents(double value) {
        // Math.round sends halves toward positive infinity, so 0.125 gives 12.5 → 13 → 0.13, but
        // -0.125 gives -12.5 → -12 → -0.12.
        return roundTo(value, 2);
    }

    public static String formatPrice(double price) {
        // Locale.US keeps a dot as the decimal mark on every device: 3.5 gives "$3.50", and -3.5
        // gives "$-3.50".
        return String.format(Locale.US, "$%.2f", price);
    }

    public static String digitsOnly(String text) {
        return text.replaceAll("\\D", "");
    }

    /**
     * Ten digits read as "(415) 555-0100"; anything else is returned as given.
     */
    public static String formatPhone(String phone) {
        String d = digitsOnly(phone);
        // Only the digit count is checked, so "+1 415 555 0100" has 11 digits and comes back
        // unchanged.
        return d.length() == 10 ? "(" + d.substring(0, 3) + ") " + d.substring(3, 6) + "-" + d.substring(6) : phone;
    }

    public static String formatAddress(LocationDetail location) {
        // TextUtils.isEmpty covers both null and "", and either one drops the second line together
        // with its comma.
        String line2 = TextUtils.isEmpty(location.getAddLine2()) ? "" : ", " + location.getAddLine2();
        return location.getAddLine1() + line2 + ", " + location.getCity() + ", " + location.getState()
                + " " + location.getZipCode();
    }

    /**
     * Index into AppConfig.dayNames for today: Sunday is 0.
     */
    public static int getDayOfWeek() {
        // DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), so Wednesday gives 4 - 1 = 3, which is
        // "WED" in dayNames.
        return HoursUtils.now().get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
    }

    /**
     * Reads a Parse Date object ({"__type": "Date", "iso": ...}) as its ISO text.
     */
    public static String getIsoDate(JSONObject date) throws JSONException {
        return date.getString("iso");
    }

    /**
     * Writes the time as a Parse Date object in UTC.
     */
    public static JSONObject toParseDate(Calendar time) throws JSONException {
        // A new formatter is made on each call, so no formatter is shared between threads. The
        // quoted 'Z' is literal text, and it matches the value only because the next line sets the
        // zone to UTC.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject date = new JSONObject();
        date.put("__type", "Date");
        date.put("iso", iso.format(time.getTime()));
        return date;
    }

    /**
     * "rgba(255, 87, 34, 0.5)" or "rgb(255, 87, 34)"; alpha runs from 0 to 1. Text without numbers
     * gives 0, fully transparent.
     */
    public static int parseRgba(String rgba) {
        // Starts as black. Alpha starts at 1 for any non-empty text, so three numbers give an
        // opaque colour, and only empty text keeps alpha 0.
        float[] v = {0, 0, 0, rgba.isEmpty() ? 0 : 1};
        // Numbers are taken in order whatever separates them, and a fourth number, if present,
        // becomes the alpha.
        Matcher m = Pattern.compile("[0-9.]+").matcher(rgba);
        for (int i = 0; i < 4 && m.find(); i++)
            v[i] = Float.parseFloat(m.group());
        // An alpha of 0.5 gives Math.round(127.5) = 128. Colour parts are truncated, so 34.9 gives
        // 34.
        return Color.argb(Math.round(v[3] * 255), (int) v[0], (int) v[1], (int) v[2]);
    }

    public static int darken(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Keeps hue and saturation and scales brightness to 80%, so a value of 1.0 becomes 0.8.
        // The alpha is passed separately because the HSV array does not carry it.
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * A transparent background with a rounded accent-coloured border.
     */
    public static void strokedBackground(Context context, View view) {
        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.TRANSPARENT);
        // The 4dp corner radius and 1dp stroke are converted to pixels with the screen density; at
        // density 2.75 the stroke is Math.round(2.75) = 3 px.
        background.setCornerRadius(4 * density);
        // The accent colour is read at call time, so backgrounds made earlier keep the colour they
        // were given.
        background.setStroke(Math.round(density), MenuSettings.accentColor);
        view.setBackground(background);
    }

    /**
     * A copy of the array without the entry at index.
     */
    public static JSONArray removeItem(JSONArray array, int index) throws JSONException {
        // An index outside 0 to length - 1 removes nothing, and a full copy is returned. The copy
        // holds the same entry objects as the original.
        JSONArray result = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            if (i != index)
                result.put(array.get(i));
        }
        return result;
    }

    /**
     * One marker per location: the object id as snippet, the name as title.
     */
    public static ArrayList<CustomMarkerData> toMarkers(ArrayList<LocationDetail> locations) {
        ArrayList<CustomMarkerData> markers = new ArrayList<>();
        for (LocationDetail location : locations) {
            markers.add(new CustomMarkerData(location.getObjectId(), location.getName(),
                    new LatLng(location.location.getLatitude(), location.location.getLongitude())));
        }
        return markers;
    }

    /**
     * Draws a view that is not attached to a window into a bitmap of its measured size.
     */
    public static Bitmap captureView(Context context, View view) {
        // With UNSPECIFIED the view takes the size it asks for. layout must follow measure so that
        // draw uses that size, and a view that measures 0 wide or high makes createBitmap throw.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Geocodes through the maps API; the first result's position, or the geocoder's error
     * message (its status when it gives none). Both answers arrive on the main thread.
     */
    public static void geocodeAddress(Context context, String address, final LocationCallback<LatLng> callback) {
        ApiClient.geocodeAddress(address, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                try {
                    // A reply with no status reads as "" and is also treated as a failure; it is
                    // reported with an empty message.
                    if (!"OK".equals(data.optString("status"))) {
                        callback.onError(data.optString("error_message", data.optString("status")));
                        return;
                    }
                    // Only the first result is used. An OK reply with an empty results array
                    // throws here and reaches onError with the exception's message.
                    JSONObject location = data.getJSONArray("results").getJSONObject(0)
                            .getJSONObject("geometry").getJSONObject("location");
                    callback.onSuccess(new LatLng(location.getDouble("lat"), location.getDouble("lng")));
                } catch (JSONException e) {
                    callback.onError(e.getMessage());
                }
            }

            @Override
            public void onError(String message, String code) {
                // The request's code is dropped, and only its message goes on to the caller.
                callback.onError(message);
            }
        }, false);
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static AlertDialog.Builder createAlertDialog(Context context, String title, String message, String buttonText) {
        // With a null listener the button only closes the dialog.
        return createAlertDialogWithListener(context, title, message, buttonText, null);
    }

    public static AlertDialog.Builder createAlertDialogWithListener(Context context, String title, String message,
                                                                    String buttonText, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(buttonText, listener);
        // Returned unshown so callers can add more to it before show().
        return builder;
    }

    /**
     * The message with an OK button (btnDialogOk) whose clicks go to listener; the listener
     * closes it through dismissDialog.
     */
    public static void showConditionsDialog(Context context, View.OnClickListener listener, String message, String title) {
        Dialog dialog = createDialog(context, R.layout.dialog_conditions);
        TextView titleView = dialog.findViewById(R.id.dialog_title);
        titleView.setText(title);
        // An empty or null title hides the title view instead of leaving a blank row.
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        ((TextView) dialog.findViewById(R.id.dialog_message)).setText(message);
        dialog.findViewById(R.id.btnDialogOk).setOnClickListener(listener);
        showDialog(dialog);
    }

    /**
     * The payment choice: Google Pay (txtGooglePay, only when ready), Pay with card
     * (txtPayWithCard) and Cancel (btnDialogCancel), each click going to listener.
     */
    public static void showPaymentDialog(Context context, View.OnClickListener listener, boolean googlePayReady) {
        Dialog dialog = createDialog(context, R.layout.dialog_payment);
        View googlePay = dialog.findViewById(R.id.txtGooglePay);
        // When Google Pay is not ready its view is hidden but still gets the listener; a view set
        // to GONE receives no clicks.
        googlePay.setVisibility(googlePayReady ? View.VISIBLE : View.GONE);
        googlePay.setOnClickListener(listener);
        dialog.findViewById(R.id.txtPayWithCard).setOnClickListener(listener);
        // All three buttons share one listener, which must tell them apart by view id and close
        // the dialog through dismissDialog.
        dialog.findViewById(R.id.btnDialogCancel).setOnClickListener(listener);
        showDialog(dialog);
    }

    public static void dismissDialog() {
        // With nothing tracked, this only resets the field, so a second call does nothing.
        if (currentDialog != null)
            currentDialog.dismiss();
        currentDialog = null;
    }

    private static Dialog createDialog(Context context, int layout) {
        Dialog dialog = new Dialog(context);
        // Must come before setContentView, because requesting a window feature after the content
        // is set throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        return dialog;
    }

    private static void showDialog(Dialog dialog) {
        // Closing the earlier dialog first means no dialog is left showing without a reference to
        // close it.
        dismissDialog();
        currentDialog = dialog;
        dialog.show();
    }
}
