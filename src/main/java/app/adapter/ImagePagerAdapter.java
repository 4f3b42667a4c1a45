/*
 * Supplies ViewPager pages that are plain ImageViews, each loaded by Glide from its URL. The page
 * view itself serves as the key object, which is why isViewFromObject compares identity and
 * destroyItem removes the object directly. Inside ImageActivity the pages fit the whole image and
 * ignore taps. Elsewhere they crop to fill, and a tap opens ImageActivity with the complete URL
 * list.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.wl.usrapp.ImageActivity;

import java.util.ArrayList;

/**
 * Pages of images loaded from URLs. A tap on an image opens ImageActivity over the same URLs,
 * unless the pager is already inside ImageActivity.
 */
public class ImagePagerAdapter extends PagerAdapter {

    private final Context context;
    private final ArrayList<String> imageUrls;

    public ImagePagerAdapter(Context context, ArrayList<String> imageUrls) {
        this.context = context;
        this.imageUrls = imageUrls;
    }

    @Override
    public int getCount() {
        return imageUrls.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view as its key, so identity is the whole match.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(context instanceof ImageActivity ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
        Glide.with(context).load(imageUrls.get(position)).into(imageView);
        if (!(context instanceof ImageActivity)) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ImageActivity.class);
                    // The whole list is passed along, not just the tapped URL.
                    intent.putStringArrayListExtra("imageUrlArrayList", imageUrls);
                    context.startActivity(intent);
                }
            });
        }
        // The pager relies on instantiateItem to add the page to the container itself.
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
