/*
 * A square image tile that holds one StyleOption and reports taps on it to the ImageActionListener
 * given at construction. Touch events go straight to a GestureDetector, whose inner listener
 * forwards confirmed single taps and double taps. Each tap carries whatever option was last set
 * through setCatalogPhoto.
 */
package au.com.alrirex.activity.catalog;

import android.content.Context;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import au.com.alrirex.model.StyleOption;
import au.com.alrirex.util.AppLog;

import java.lang.reflect.Field;

public class CatalogImageView extends ImageView {

	private StyleOption catalogPhoto;
	GestureDetector gestureDetector;
	private ImageActionListener listener;
	
	public CatalogImageView(ImageActionListener listener) {
		// The listener is cast to Context, so it must also be a Context, such as an activity, or
		// construction throws ClassCastException.
		super((Context)listener);
		this.listener = listener;
		gestureDetector = new GestureDetector(new CatalogGestureListener());
		
		// turn on ImageView's private mCropToPadding flag via reflection
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		    try {
		        Field field = ImageView.class.getDeclaredField("mCropToPadding");
		        field.setAccessible(true);
		        field.set(this, true);
		    } catch (Exception e) {
		        // If the field lookup or write fails, only a stack trace is printed and the view
		        // is built without the flag.
		        e.printStackTrace();
		    }
		}
	}

	public StyleOption getCatalogPhoto() {
		return catalogPhoto;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heighthMeasureSpec) {
		// keep the view square
	    super.onMeasure(widthMeasureSpec, heighthMeasureSpec);		
	    int width = getMeasuredWidth();
	    // Height is forced to the width super measured, so a grid column 120 px wide gives a 120 x
	    // 120 tile.
	    setMeasuredDimension(width, width);
	 }

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The detector's result becomes this view's result; ACTION_DOWN returns true through
		// onDown, so the view keeps getting the rest of the gesture.
		return gestureDetector.onTouchEvent(ev);
	}

	public void setCatalogPhoto(StyleOption catalogPhoto) {
		this.catalogPhoto = catalogPhoto;
	}
	
	interface ImageActionListener {
		public void onPhotoSingleTap(StyleOption option);
		public void onPhotoDoubleTap(StyleOption option);
		public void onRefresh();
	}
	
	// forwards single and double taps to the listener
	private class CatalogGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			// Returning false here would stop the view from receiving the events that follow the
			// down event, and no tap callback would fire.
			return true;
		}
	
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			AppLog.logDebug("CatalogImageView", "image tapped");
			// This fires only after the double-tap window has passed, so a double tap never also
			// sends a single tap; the option passed is null if none was set.
			listener.onPhotoSingleTap(getCatalogPhoto());
			return true;
	   }	
		
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			listener.onPhotoDoubleTap(getCatalogPhoto());
			return true;
		}
	}
}
