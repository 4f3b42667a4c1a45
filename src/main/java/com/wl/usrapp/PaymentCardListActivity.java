/*
 * Shows a vertical, divider-separated list backed by a MenuCategory adapter inside the drawer
 * screen, with an Edit header action and a footer. Tapping the add view starts
 * AddCardDetailActivity for result with request code 100. A successful result, and every resume,
 * redraws the list through notifyDataSetChanged. Edit mode is switched on the adapter from the
 * header button.
 */
package com.wl.usrapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.MenuCategory;
import app.menu.MenuSettings;

import freshbytes.baodimsum.R;

public class PaymentCardListActivity extends BaseDrawerActivity {
    RecyclerView cardList;
    TextView addNewCardView;
    MenuCategory cardAdapter;
    private Context context;

    @Override
    protected void toggleEditMode() {
        // The edit state is kept only in the button label. When the label reads the edit string
        // (case ignored), it switches to done and turns adapter edit mode on. Any other label
        // switches it back and turns edit mode off.
        if (editButton.getText().toString().equalsIgnoreCase(getResources().getString(R.string.edit))) {
            editButton.setText(getResources().getString(R.string.done));
            cardAdapter.setEditMode(true);
        } else {
            editButton.setText(getResources().getString(R.string.edit));
            cardAdapter.setEditMode(false);
        }
    }

    @Override
    protected void setHeaderIcon() {
        super.setHeaderIcon();
        headerIcon.setImageResource(2131230920);
    }

    public void setupViews() {
        LinearLayout layout = findViewById(R.id.base_container);
        // The layout is inflated with no parent and then appended to the base container supplied
        // by the drawer screen.
        layout.addView(((getLayoutInflater()).inflate(R.layout.payment_card_list_screen, null)));

        cardList = findViewById(R.id.cardList);
        addNewCardView = findViewById(R.id.addNewCard);

        // The activity itself is the listener, and onClick dispatches on the view id.
        addNewCardView.setOnClickListener(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        cardList.setLayoutManager(layoutManager);

        // The adapter and layout manager are built from context, so onCreate sets it before
        // calling setupViews.
        cardAdapter = new MenuCategory(context, false);
        cardList.setAdapter(cardAdapter);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(cardList.getContext(),
                layoutManager.getOrientation());
        cardList.addItemDecoration(dividerItemDecoration);

        addNewCardView.setTextColor(MenuSettings.accentColor);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 100 matches the launch in onClick, and only an OK result triggers a redraw.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            cardAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.edit:

                toggleEditMode();
                break;

            case R.id.addNewCard:
                startActivityForResult(new Intent(context, AddCardDetailActivity.class), 100);
                break;
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setupViews();
        setHeaderTitles("Payment Cards", null);
        setActionType(ActionType.Edit);
        showFooter(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the list on each return to this screen and is skipped if the adapter was never
        // created.
        if (this.cardAdapter != null)
            this.cardAdapter.notifyDataSetChanged();

    }
}
