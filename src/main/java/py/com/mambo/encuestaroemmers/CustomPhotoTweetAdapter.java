/*
 * Feeds a grid with one square-cropped image per URL, in list order, with the position as item id.
 * Each cell is created once and reused on scroll, and Picasso fills it from the URL of the cell's
 * current position.
 */
package py.com.mambo.encuestaroemmers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Grid cells of the Fotos screen: one square image per tweet photo URL, loaded with Picasso.
 */
public class CustomPhotoTweetAdapter extends BaseAdapter {
    Context context;
    ArrayList<String> imageUrlArray;
    RelativeLayout mainLayout;

    public CustomPhotoTweetAdapter(Context context, ArrayList<String> imageUrlArray, RelativeLayout mainLayout) {
        this.context = context;
        this.imageUrlArray = imageUrlArray;
        this.mainLayout = mainLayout;
    }

    @Override
    public int getCount() {
        return imageUrlArray.size();
    }

    @Override
    public Object getItem(int position) {
        return imageUrlArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(context);
            // The cell height is a third of the layout's width, so a layout 1080 px wide gives
            // cells 360 px tall. Before the layout is measured its width is 0, and 300 px is used
            // instead.
            int side = mainLayout.getWidth() / 3;
            imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, side > 0 ? side : 300));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        // This runs on every bind, reused cells included, so a recycled cell gets the image of its
        // new position.
        Picasso.with(context).load(imageUrlArray.get(position)).into(imageView);
        return imageView;
    }
}
