/*
 * Supplies grid cells for a list of style options, each one a CatalogImageView whose photo is
 * loaded lazily at a thumbnail width of one grid column. The loader's image type is fixed once at
 * construction from the first item, and its cache is cleared every time the data set is reported
 * changed, including through setItems. A cell fades in when bound normally, or is handed to the
 * CatalogPhotoGridView's own animation while the setScrolling flag is on.
 */
package au.com.alrirex.activity.catalog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.model.StyleOption;
import au.com.alrirex.util.widget.LazyImageLoader;

import java.util.List;

import net.tapgroom.R;

public class CatalogPhotoAdapter extends BaseAdapter {

	CatalogImageView.ImageActionListener context;
	List<StyleOption> items;
	private int columnWidth;
	private boolean scrolling;
	LazyImageLoader imageLoader;
	
	public CatalogPhotoAdapter(CatalogImageView.ImageActionListener context, List<StyleOption> items) {
		this.context = context;
		this.items = items;
		
		// use customer images when the first item has no id
		LazyImageLoader.ImageType type = (items.size()>0 && items.get(0).getId()==null) ? LazyImageLoader.ImageType.ImageTypeCustomerForCatalog : LazyImageLoader.ImageType.ImageTypeCatalog;
		// An empty list at construction selects the catalog image type, and later setItems calls
		// never change it.
		imageLoader = new LazyImageLoader(type);
	}
	
	public void setScrolling(boolean scrolling) {
		this.scrolling = scrolling;
	}
	
	public void setItems(List<StyleOption> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		final StyleOption item = items.get(position);
		// Before the grid has been laid out its width is 0, so the screen width is used instead;
		// e.g. 1080 px over 3 columns gives 360 px thumbnails. parent must be a GridView, and a
		// CatalogPhotoGridView while scrolling is set.
		columnWidth = (parent.getWidth()==0 ? BaseApplication.screenWidth : parent.getWidth()) / ((GridView)parent).getNumColumns();
		CatalogImageView col = null;
		if (view == null) {
			col = new CatalogImageView(context);
			col.setScaleType(ImageView.ScaleType.CENTER_CROP);
			col.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
		} else {
			// A recycled cell keeps the scale type and layout it got when first created, and only
			// its photo and item are rebound.
			col = (CatalogImageView)view;
		}
		col.setCatalogPhoto(item);
		imageLoader.setThumbnailSize(columnWidth);
		imageLoader.loadImage(item.getPhoto1(), col);
		
		// animate child on grid
		if (scrolling) {
			((CatalogPhotoGridView)parent).animateChild(col, true);
		} else {
			// default behaviour (animate item once)
			Animation animation = AnimationUtils.loadAnimation((Context) context, R.anim.fade_in);
			animation.setDuration(500);
			col.startAnimation(animation);
		}
		return col;
	}

	@Override
	public void notifyDataSetChanged() {
		// The cache is cleared before the adapter observers are notified, so the rebinding that
		// follows loads fresh images.
		imageLoader.clearCache();
		super.notifyDataSetChanged();
	}
}
