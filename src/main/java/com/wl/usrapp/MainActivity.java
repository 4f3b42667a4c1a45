/*
 * Home screen for the current store, filled from StoreConfig.getCurrentMenu(): its name in the
 * header, an image pager, the logo, description, address and an open or closed badge. A location
 * detail panel, toggled from the logo, the address and the map icon, lists actions that open the
 * map, dial the store, open its website or close the panel. Dialing first asks for the CALL_PHONE
 * permission and, when it is granted, places the call from onRequestPermissionsResult. The menu
 * button waits three seconds behind a loading dialog before opening the menu screen from
 * MenuSettings.
 */
package com.wl.usrapp;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import app.adapter.ImagePagerAdapter;
import app.adapter.LocationDetailAdapter;
import app.order.model.MediaCollection;
import app.progress.LoadingDialog;
import app.api.AppUtils;
import app.menu.MenuSettings;
import app.order.StoreConfig;

import freshbytes.baodimsum.R;

import java.util.ArrayList;

public class MainActivity extends BaseDrawerActivity {
    LinearLayout locationIconLayout;
    Context context;
    LinearLayout locationDetailBackView;
    ImageView expandImageView;

    /**
     * Built when the activity object is created, so the current menu must already be set by then,
     * and the tel: URI keeps the phone number read at that moment. ACTION_CALL dials directly and
     * needs the CALL_PHONE permission.
     */
    Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + StoreConfig.getCurrentMenu().getPhoneNumber()));

    /**
     * Called from onCreate after the activity_main stub is inflated, since every lookup targets
     * that layout. Icons, the divider and the menu button take the accent color from MenuSettings.
     */
    private void setupViews() {
        expandImageView = findViewById(R.id.img_expand);
        expandImageView.setColorFilter(MenuSettings.accentColor);
        findViewById(R.id.logo_layout).setOnClickListener(this);
        findViewById(R.id.location_address_layout).setOnClickListener(this);
        this.locationDetailBackView = findViewById(R.id.location_detail_backview);
        this.locationDetailBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.toggleLocationDetail();
            }
        });
        this.locationIconLayout = findViewById(R.id.locationIconMapLinLayout);
        this.locationIconLayout.setOnClickListener(this);
        Button menuButton = findViewById(R.id.menuBtn);
        menuButton.setOnClickListener(this);
        ListView listView = findViewById(R.id.locationDetailList);
        listView.setAdapter(new LocationDetailAdapter(this.context));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Positions are fixed indices: 0 opens the map, 1 dials, 2 opens the website, 3
                // closes the panel, and any other position does nothing.
                switch (position) {
                    case 0:
                        MainActivity.this.openMap();
                        return;
                    case 1:
                        MainActivity.this.callPhone();
                        return;
                    case 2:
                        MainActivity.this.openWebsite();
                        return;
                    case 3:
                        MainActivity.this.toggleLocationDetail();
                        return;
                    default:
                        return;
                }
            }
        });
        ((ImageView) findViewById(R.id.mapIconSingleLocation)).setColorFilter(MenuSettings.accentColor);
        findViewById(R.id.dividerview).setBackgroundColor(MenuSettings.accentColor);
        menuButton.setBackgroundColor(MenuSettings.accentColor);
        MediaCollection media = StoreConfig.getCurrentMenu().mediaArray;
        // The pager gets an adapter only when the media collection exists and holds at least one
        // URL; otherwise it stays empty.
        if (media != null) {
            ArrayList<String> mediaImages = media.getUrls();
            if (!mediaImages.isEmpty()) {
                ((ViewPager) findViewById(R.id.viewPagerSingleView)).setAdapter(new ImagePagerAdapter(this, mediaImages));
            }
        }
        if (StoreConfig.getLogoUrl() != null) {
            ImageView logoImageView = findViewById(R.id.logoSinViewImageVw);
            // A bundled drawable shows in the logo view until Glide replaces it with the image at
            // the logo URL. With no logo URL the view is left as the layout defines it.
            logoImageView.setImageResource(2131231006);
            RequestBuilder<Drawable> builder = Glide.with(this.context).load(StoreConfig.getLogoUrl());
            builder.into(logoImageView);
        }
        if (StoreConfig.getCurrentMenu().getDesc() != null) {
            ((TextView) findViewById(R.id.descSingleViewTxtVw)).setText(StoreConfig.getCurrentMenu().getDesc());
        }
        // The address is formatted and shown only when the first address line is present.
        if (StoreConfig.getCurrentMenu().getAddLine1() != null) {
            ((TextView) findViewById(R.id.address_txt)).setText(AppUtils.formatAddress(StoreConfig.getCurrentMenu()));
        }
        LinearLayout messageLayout = findViewById(R.id.message_layout);
        TextView titleView = findViewById(R.id.msg_title);
        TextView messageView = findViewById(R.id.msg_desc);
        TextView moreView = findViewById(R.id.msg_btn);
        messageLayout.setOnClickListener(this);
        StoreConfig.getCurrentMenu().storeLocationForDistance();
        updateOpenStatus();
    }

    public void callPhone() {
        // Request code 1 must match the case in
        // onRequestPermissionsResult, which places the call once the permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1);
        } else {
            startActivity(this.callIntent);
        }
    }


    public void toggleLocationDetail() {
        // A visible panel becomes gone, and any other state, including
        // INVISIBLE, becomes visible.
        this.locationDetailBackView.setVisibility(this.locationDetailBackView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }


    public void openMap() {
        String locationName = StoreConfig.getCurrentMenu().name;
        // The query is loc:latitude,longitude followed by the store name in parentheses, so
        // latitude 40.5, longitude -73.25 and the name Shop give q=loc:40.5,-73.25 (Shop).
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?q=loc:" + StoreConfig.getCurrentMenu().location.getLatitude() + "," + StoreConfig.getCurrentMenu().location.getLongitude() + " (" + locationName + ")")));
    }

    public void openWebsite() {
        String site = StoreConfig.getCurrentMenu().getUrl();
        String url = (site.startsWith("http://") || site.startsWith("https://")) ? site : "http://" + site;
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.locationIconMapLinLayout:
            case R.id.location_address_layout:
            case R.id.logo_layout:
                toggleLocationDetail();
                return;
            case R.id.menuBtn:
                // The loading dialog stays up for 3000 milliseconds, and it is dismissed right
                // after startActivity is called for the menu screen.
                final LoadingDialog progressDialog = LoadingDialog.show(this.activityContext, "", false, false, null);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.this.startActivity(MenuSettings.createMenuIntent(MainActivity.this.activityContext));
                        progressDialog.dismiss();
                    }
                }, 3000);
                return;

            case R.id.message_layout:
                startActivity(new Intent(this.activityContext, NotificationMessages.class));
                return;
            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        // The drawer base layout holds a ViewStub that is swapped for activity_main. The stub must
        // be inflated before setupDrawer and setupViews look up their views.
        setContentView(R.layout.drawer00base);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        ViewStub stub = findViewById(R.id.includeBase);
        stub.setLayoutResource(R.layout.activity_main);
        stub.inflate();
        setupDrawer(findViewById(R.id.left_drawer), "MainActivity");
        setHeaderTitles(StoreConfig.getCurrentMenu().name, null);
        setupViews();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResult);
        switch (requestCode) {
            case 1:
                // A denial, or an empty result array such as a cancelled request gives, leaves the
                // call unplaced.
                if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    startActivity(this.callIntent);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Text and badge come from the same isOpen value: Open with the green circle, Closed with the
     * red one.
     */
    public void updateOpenStatus() {
        TextView statusTxtVw = findViewById(R.id.openClosCircleColorTxtview);
        TextView openClosTxtVw = findViewById(R.id.openSingleViewTxtVw);
        boolean isOpen = StoreConfig.getCurrentMenu().isOpen();

        openClosTxtVw.setText(isOpen ? "Open" : "Closed");
        statusTxtVw.setBackgroundResource(isOpen ? R.drawable.circular_textview_bg_green : R.drawable.circular_textview_bg_red);
    }
}
