/*
 * Supplies a pager with one page per ImageItem; each page is a new LinearLayout that wraps a
 * fit-centered ImageView showing the item's drawable. The pager drives the calls: instantiateItem
 * builds and adds a page, isViewFromObject matches the returned layout to its view, and
 * destroyItem removes it.
 */
package jp.co.valvilio.reward.rewardsdk.ui.indicator;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

/**
 * Adapter that shows one image page per item
 */
public class ImagePagerAdapter extends PagerAdapter
{
    private Context context;
    /**
     * Kept by reference, not copied. After the caller changes it, notifyDataSetChanged keeps
     * getCount and the positions in step.
     */
    private List<ImageItem> items;

    public ImagePagerAdapter(Context context, List<ImageItem> items)
    {
        this.context = context;
        this.items = items;

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        // The key object is the layout returned by instantiateItem, so this removal undoes that
        // method's addView.
        container.removeView((View)object);

    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        // This works because instantiateItem returns the page view itself as its key.
        return view.equals(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position){

        // A new layout is built on every call, so pages are never reused.
        LinearLayout layout = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setLayoutParams(layoutParams);  //Scale the image to the size of Pager
        imageView.setImageDrawable(items.get(position).getDrawable());  //Set the image according to the position of Pager

        layout.addView(imageView);

        container.addView(layout);

        return layout;
    }
}
