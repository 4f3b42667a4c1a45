/*
 * Shows a swipeable gallery of images inside the base drawer layout. The image URLs come from the
 * launching intent's "imageUrlArrayList" extra. They are handed to an ImagePagerAdapter, and a
 * CirclePageIndicator is bound to the pager to mark the current page. The gallery opens on the
 * first image.
 */
package com.wl.usrapp;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import app.adapter.ImagePagerAdapter;

import freshbytes.baodimsum.R;

import java.util.ArrayList;

public class ImageActivity extends BaseDrawerActivity {

    @Override
    protected void setLogoImage() {
        super.setLogoImage();
        logoImage.setImageResource(2131230920);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout container = findViewById(R.id.base_container);
        View layout = getLayoutInflater().inflate(R.layout.activity_image, null);
        container.addView(layout);
        showBackButton(true);
        setHeaderTitles(null, null);
        setActionType(ActionType.None);

        // getExtras returns null when the intent carries no extras, so the launching code must
        // supply the URL list.
        Bundle bundle = getIntent().getExtras();
        ArrayList<String> imageUrls = bundle.getStringArrayList("imageUrlArrayList");

        ViewPager viewPager = findViewById(R.id.myfivepanelpager);
        CirclePageIndicator indicator = findViewById(R.id.indicator);

        viewPager.setAdapter(new ImagePagerAdapter(this, imageUrls));
        viewPager.setCurrentItem(0);
        // Bound after the adapter is set, so the indicator takes its page count from the adapter.
        indicator.setViewPager(viewPager);

    }

}
