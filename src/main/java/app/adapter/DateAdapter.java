/*
 * Shows one cell per date from the current menu's getAvailableDates for Cart.orderType. The list
 * is fetched once in the constructor, so later changes to order type or menu are not followed.
 * Each bind compares the cell's date with selectedDate through HoursUtils.isSameDay and colours
 * the match. A tap first updates selectedDate and redraws every cell, then passes the date to the
 * CalendarConsumer.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.api.HoursUtils;
import app.functional.CalendarConsumer;
import app.menu.MenuSettings;
import app.order.Cart;
import app.order.StoreConfig;

import freshbytes.baodimsum.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Horizontal cells of the current location's open dates for the cart's order type, weekday over
 * day of month. The selected day is drawn in the accent colour; a tap selects it and hands it to
 * the consumer.
 */
public class DateAdapter extends RecyclerView.Adapter<DateAdapter.DateHolder> {
    private final Context context;
    private final CalendarConsumer consumer;
    private final ArrayList<Calendar> dates;
    /**
     * May be null, in which case no cell is highlighted.
     */
    private Calendar selectedDate;

    static class DateHolder extends RecyclerView.ViewHolder {
        final TextView weekday;
        final TextView day;

        DateHolder(View view) {
            super(view);
            weekday = view.findViewById(R.id.date_weekday);
            day = view.findViewById(R.id.date_day);
        }
    }

    public DateAdapter(Context context, Calendar selectedDate, CalendarConsumer consumer) {
        this.context = context;
        this.selectedDate = selectedDate;
        this.consumer = consumer;
        this.dates = StoreConfig.getCurrentMenu().getAvailableDates(Cart.orderType);
    }

    /**
     * Also lets outside callers move the highlight without a tap; all cells are redrawn because
     * the old selection's position is not tracked.
     */
    public void setSelectedDate(Calendar date) {
        selectedDate = date;
        notifyDataSetChanged();
    }

    @Override
    public DateHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DateHolder(LayoutInflater.from(context).inflate(R.layout.date_cell, parent, false));
    }

    @Override
    public void onBindViewHolder(DateHolder holder, int position) {
        final Calendar date = dates.get(position);
        holder.weekday.setText(HoursUtils.dayAbbreviation(date.get(Calendar.DAY_OF_WEEK)));
        holder.day.setText(String.valueOf(date.get(Calendar.DAY_OF_MONTH)));
        boolean selected = selectedDate != null && HoursUtils.isSameDay(date, selectedDate);
        holder.itemView.setBackgroundColor(selected ? MenuSettings.accentColor : Color.WHITE);
        // The selected cell swaps the colours, white on accent instead of accent on white.
        int textColor = selected ? Color.WHITE : MenuSettings.accentColor;
        holder.weekday.setTextColor(textColor);
        holder.day.setTextColor(textColor);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is updated before the consumer runs, so the highlight has already
                // moved when the consumer handles the date.
                setSelectedDate(date);
                consumer.handleDate(date);
            }
        });
    }

    @Override
    public int getItemCount() {
        return dates.size();
    }
}
