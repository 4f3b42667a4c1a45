/*
 * Loads the app's store locations from the server, then the current store's menu, and then opens
 * the location picker when more than one menu exists, or MainActivity otherwise. Both server
 * callbacks post their work to the main thread through mainHandler before showing dialogs or
 * starting activities. When the app is launched from an order notification, the order id from the
 * extras is kept and PastOrderActivity is opened after the main screen.
 */
package com.wl.usrapp;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.wl.pastorder.PastOrderActivity;

import app.api.AppUtils;
import app.api.ServerApi;
import app.callbacks.OrderCallback;
import app.menu.AppConfig;
import app.order.StoreConfig;

import freshbytes.baodimsum.R;

import java.util.ArrayList;

public class SplashActivity extends Activity {

    /**
     * Set in onCreate only when the launch extras flag an order notification, and read after the
     * menu loads.
     */
    private String pendingOrderId;
    private boolean pendingOrderNotification;
    Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context context;

    /**
     * A GENERIC_ERROR offers Try Again, which repeats this fetch, or Close App. Any other error
     * shows a single button that ends the process with status 1. On success, loading continues
     * with loadCurrentMenu.
     */
    void fetchAppConfig(){
        ServerApi.fetchLocations(StoreConfig.getAppId(), new OrderCallback() {
            @Override
            public void onResult(ArrayList<String> orderList, String error) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(error != null){
                            final String buttonText = "Ok";
                            final String title = "Error!";
                            if(!error.equals(AppConfig.GENERIC_ERROR)) {
                                AppUtils.createAlertDialogWithListener(context, title, error, buttonText,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                System.exit(1);
                                            }
                                        }).show();
                            }else{
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                                alertDialog.setTitle(title);
                                alertDialog.setMessage(error);
                                alertDialog.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        fetchAppConfig();
                                    }
                                });
                                alertDialog.setNegativeButton("Close App", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        System.exit(1);
                                    }
                                });
                                alertDialog.show();
                            }
                        }else {
                            loadCurrentMenu();
                        }
                    }
                });

            }
        });
    }


    /**
     * Opens the order's details with the same two extras this activity reads in onCreate.
     */
    void openOrderDetails(String orderId){
        Intent intent = new Intent(SplashActivity.this, PastOrderActivity.class);
        intent.putExtra("isOrderNotification", true);
        intent.putExtra("orderId", orderId);
        startActivity(intent);

        //finish from SplashActivity
        finish();
    }
    /**
     * More than one menu means the user must pick a store first; with only one, the app goes
     * straight to MainActivity. FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing
     * instance of the target in the task.
     */
    void proceedToMain(){

        Intent intent;
        if (StoreConfig.getMenuCount() > 1) {
            intent =  new Intent(context, SearchLocationActivity.class);
        }else {
            intent = new Intent(context, MainActivity.class);
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Relies on fetchAppConfig having set a current menu. A load error is shown and the app stays
     * on the splash screen with no retry. On success the main screen starts first, so the order
     * details open on top of it.
     */
    void loadCurrentMenu(){
        StoreConfig.getCurrentMenu().loadMenu(new OrderCallback() {
            @Override
            public void onResult(ArrayList<String> orderList, final String error) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                if(error != null){
                    AppUtils.createAlertDialog(context,"Error",error,"Ok").show();
                    return;
                }
                proceedToMain();
                if(pendingOrderNotification){
                    openOrderDetails(pendingOrderId);
                }
                    }
                });
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_splash);
        Intent i = getIntent();
        if (i != null) {
            Bundle extras = i.getExtras();
            if (extras != null) {
                String orderId = extras.getString("orderId");
                // getBoolean returns false when the extra is missing, so without the flag any
                // orderId is ignored.
                boolean orderNotification = extras.getBoolean("isOrderNotification");
                if (orderNotification) {
                    pendingOrderNotification = true;
                    pendingOrderId = orderId;
                }
            }
        }
        fetchAppConfig();
    }
}
