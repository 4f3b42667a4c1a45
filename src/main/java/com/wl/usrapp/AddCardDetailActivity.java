/*
 * Collects card details, turns them into a Stripe token using the publishable key from DataStore,
 * and sends the token to the app's server to save the card. The footer button calls
 * createCardToken, which checks the card, shows a loading dialog and requests a token; on success
 * it calls submitToken, which passes the token to ServerApi.saveCard. The loading dialog is shared
 * between the two and dismissed on every outcome once shown. The screen finishes with RESULT_OK
 * after a saved card and RESULT_CANCELED on back.
 */
package com.wl.usrapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.stripe.android.ApiResultCallback;
import com.stripe.android.Stripe;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardMultilineWidget;

import app.api.ApiClient;
import app.api.AppUtils;
import app.api.ServerApi;
import app.callbacks.OrderCallback;
import app.menu.AppConfig;
import app.order.DataStore;
import app.order.model.PaymentType;
import app.progress.LoadingDialog;

import freshbytes.baodimsum.R;

import java.util.ArrayList;

public class AddCardDetailActivity extends BaseDrawerActivity {


    CardMultilineWidget cardWidget;
    private Context context;
    /**
     * Posting the saveCard result through this main-looper handler keeps dialog and finish calls
     * on the main thread whichever thread delivers the callback.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    LoadingDialog progressDialog;

    private void openLogin() {
        startActivity(new Intent(this, LoginActivity.class));
    }

    /**
     * Expects progressDialog to be showing from createCardToken; every path here dismisses it,
     * including a missing session, which opens login instead of sending.
     */
    public void submitToken(String token){

        if (ApiClient.isSessionMissing()){
            progressDialog.dismiss();
            openLogin();
            return;
        }

        // Token an den Server senden
        ServerApi.saveCard(context, token, new OrderCallback() {
            @Override
            public void onResult(ArrayList<String> list, final String error) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        progressDialog.dismiss();

                        if (error != null) {
                            AppUtils.createAlertDialog(context, "Error!", error, "Ok").show();

                        } else {

                            setResult(RESULT_OK, new Intent());
                            finish();
                        }
                    }
                });
            }});
    }


    @Override
    protected void setupHeader() {
        super.setupHeader();
        headerIcon.setImageResource(R.drawable.cart);
    }

    public void initViews() {
        LinearLayout container = findViewById(R.id.base_container);
        LayoutInflater mInflater = getLayoutInflater();
        container.addView(mInflater.inflate(R.layout.add_card_detail_screen, null));
        cardWidget = findViewById(R.id.cardInputWidget);
        footerButton.setText(getResources().getString(R.string.saveProfile));
        footerButton.setOnClickListener(this);
    }

    void createCardToken() {
        Card cardToSave = cardWidget.getCard();

        // A null card or one failing validateCard shows the same alert and sends nothing.
        if (cardToSave == null || !cardToSave.validateCard()) {
            AppUtils.createAlertDialog(context, "Alert", AppConfig.CARD_REQUIRED, "Ok").show();
        } else {
            String publishKey = DataStore.getPublishKey();
            // Without a publishable key no Stripe client is made, so the attempt stops before the
            // loading dialog appears.
            if (publishKey == null){
                String msg = "This action could not be complete.";
                AppUtils.createAlertDialog(context, "Alert", msg , "Ok").show();

                System.out.println(context.getClass().getSimpleName() + ": Stripe publish key is null");
                return;
            }

            progressDialog = LoadingDialog.show(context, "", false, false, null);

            Stripe stripe = new Stripe(context, publishKey);
            stripe.createToken(cardToSave, new ApiResultCallback<Token>() {

                @Override
                public void onSuccess(Token token) {
                    // The payment source switches to Card as soon as a token exists, before the
                    // server answers.
                    DataStore.getPaymentMethod().setSource(PaymentType.Source.Card);
                    submitToken(token.getId());
                }

                @Override
                public void onError(Exception e) {
                    progressDialog.dismiss();
                    String msg = e.getLocalizedMessage();
                    AppUtils.createAlertDialog(context, "Error", msg, "Ok").show();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.btnDialogOk) {
            AppUtils.dismissDialog();
        }

        if (id == R.id.footer_btn) {

            createCardToken();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // context must be set before initViews and any click, since dialogs and the Stripe client
        // use it.
        context = this;
        setHeaderTitles("Add Card Detail", null);
        setActionType(ActionType.None);
        initViews();
    }
}
