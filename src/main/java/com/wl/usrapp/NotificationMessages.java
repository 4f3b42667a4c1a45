/*
 * Shows the messages screen inside the shared drawer layout. It sets the drawer base as content
 * view, installs the toolbar as the action bar with no content insets, swaps the placeholder for
 * the messages layout, and then sets up the drawer titled Messages.
 */
package com.wl.usrapp;

import android.os.Bundle;
import android.view.ViewStub;

import androidx.appcompat.widget.Toolbar;

import freshbytes.baodimsum.R;

public class NotificationMessages extends BaseDrawerActivity {

    @Override
    protected void setHeaderIcon() {
        super.setHeaderIcon();
        headerIcon.setImageResource(2131230920);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawer00base);

        this.activity = this;
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);

        // The stub is replaced in place by the messages layout, and a ViewStub can be inflated
        // only once.
        ViewStub stub = this.findViewById(R.id.includeBase);
        stub.setLayoutResource(R.layout.activity_notification_messages);
        stub.inflate();


        setupDrawer(findViewById(R.id.left_drawer), "Messages");


    }

}
