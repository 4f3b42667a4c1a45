/*
 * Card list adapter that keeps no card data of its own. Count and rows read DataStore.getCards()
 * and DataStore.getSelectedPaymentMethod() at bind time, so notifyDataSetChanged is how callers
 * show DataStore's latest state. A row tap passes the card to DataStore.selectCard and redraws to
 * move the mark. In edit mode the delete control calls ServerApi.removeCard behind a loading
 * dialog. Once the answer is posted to the main thread, it dismisses the dialog, shows any error
 * and redraws.
 */
package app.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.api.AppUtils;
import app.api.ServerApi;
import app.callbacks.OrderCallback;
import app.order.DataStore;
import app.order.payment.SavedCard;
import app.progress.LoadingDialog;

import freshbytes.baodimsum.R;

import java.util.ArrayList;

/**
 * The saved cards (brand, last four, expiry). A tap makes the card the one to pay with; in edit
 * mode each row has a delete control that removes the card on the server.
 */
public class MenuCategory extends RecyclerView.Adapter<MenuCategory.CardHolder> {
    private final Context context;
    private boolean editMode;
    /**
     * Main-looper handler that brings server callbacks back to the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public MenuCategory(Context context, boolean editMode) {
        this.context = context;
        this.editMode = editMode;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    @Override
    public CardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CardHolder(LayoutInflater.from(context).inflate(R.layout.card_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(CardHolder holder, int position) {
        final SavedCard card = DataStore.getCards().get(position);
        holder.number.setText(card.getBrand() + " •••• " + card.getLast4());
        holder.expiry.setText("Expires " + card.getExpiry());
        SavedCard selected = DataStore.getSelectedPaymentMethod();
        // Matched by card id, not by object, so a chosen card stays marked after the list is
        // reloaded with new objects; a null selection marks nothing, and INVISIBLE keeps the
        // mark's space in the row.
        holder.selected.setVisibility(selected != null && selected.getCardId().equals(card.getCardId()) ? View.VISIBLE : View.INVISIBLE);
        holder.delete.setVisibility(editMode ? View.VISIBLE : View.GONE);
        // Set on every bind so a recycled row deletes the card it currently shows.
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteCard(card);
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selectCard makes the card the payment choice.
                DataStore.selectCard(card);
                notifyDataSetChanged();
            }
        });
    }

    private void deleteCard(SavedCard card) {
        final LoadingDialog dialog = LoadingDialog.show(context, "", false, false, null);
        ServerApi.removeCard(card.getCardId(), new OrderCallback() {
            @Override
            public void onResult(ArrayList<String> orderList, final String errMsg) {
                // removeCard answers on the network thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        if (errMsg != null)
                            AppUtils.createAlertDialog(context, "Error", errMsg, "Ok").show();
                        // Redraws on success and on failure alike; the list then shows whatever
                        // DataStore holds.
                        notifyDataSetChanged();
                    }
                });
            }
        });
    }

    @Override
    public int getItemCount() {
        // Read from DataStore on every call, the same list onBindViewHolder indexes.
        return DataStore.getCards().size();
    }

    static class CardHolder extends RecyclerView.ViewHolder {
        final TextView number, expiry;
        final ImageView delete, selected;

        CardHolder(View view) {
            super(view);
            number = view.findViewById(R.id.card_number);
            expiry = view.findViewById(R.id.card_expiry);
            delete = view.findViewById(R.id.delete_card);
            selected = view.findViewById(R.id.card_selected);
        }
    }
}
