/*
 * A grid of catalog photo tiles where a long press drags one tile onto another to change their
 * view order. The long press packs the tile's adapter position into the drag's ClipData and makes
 * every visible tile shrink and shake. onDragEvent then scrolls the grid near its edges, and on a
 * drop reads the position back and looks up both StyleOption items. It passes them to
 * CatalogPhotoMgr.changeViewOrder and asks the host context to refresh. Multi-finger touches go to
 * a scale detector whose final factor goes to the host context. The casts require a
 * CatalogPhotoAdapter, CatalogImageView children and a host context that implements
 * ImageActionListener.
 */
package au.com.alrirex.activity.catalog;

import android.content.ClipData;
import android.content.Context;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.dao.CatalogPhotoMgr;
import au.com.alrirex.model.StyleOption;
import au.com.alrirex.util.AppLog;

import net.tapgroom.R;

public class CatalogPhotoGridView extends GridView {

	/**
	 * Width in pixels of the band at the top and bottom of the grid where a drag scrolls the grid.
	 * For example, density 2 gives 100 px. It is computed once, when the class loads.
	 */
	private static final int edgeThreshold =  (int)(50 * BaseApplication.density) ;

	Context context;
	ScaleGestureDetector scaleDetector;

	public CatalogPhotoGridView(Context context) {
		super(context);
		this.context = context;
		setGravity(Gravity.CENTER);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		setStretchMode(STRETCH_COLUMN_WIDTH);
		setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				AppLog.logDebugFormatted("CatalogPhotoGridView","item long click pos %d", position);
				// The label is the tile's tag and the text is the position as a string. The
				// ACTION_DROP branch parses that text back with Integer.valueOf, so the text must
				// hold only the position.
				final ClipData data = ClipData.newPlainText((String) view.getTag(), String.valueOf(position));
				View.DragShadowBuilder shadowBuilder;

				shadowBuilder = new View.DragShadowBuilder(view);

				startDrag(data, shadowBuilder, null, 0);

				setShaking(true);

				// Returning false reports the long click as not consumed to the AdapterView.
				return false;
			}
		});
		scaleDetector = new ScaleGestureDetector(context, scaleListener);
	}
	
	/**
	 * Sets the adapter's scrolling flag and starts or stops the animation on the children laid out
	 * right now, and only on those.
	 */
	void setShaking(boolean shakeStart) {
		((CatalogPhotoAdapter) getAdapter()).setScrolling(shakeStart);
		for (int i = 0; i < getChildCount(); i++) {
			CatalogImageView v = (CatalogImageView) getChildAt(i);
			AppLog.logDebugFormatted("CatalogPhotoGridView", "shrink and shake for child at %d start %b",i, shakeStart);
			animateChild(v, shakeStart);
		}
	}

	public void animateChild(CatalogImageView view, boolean start) {
		final Animation animShake = AnimationUtils.loadAnimation(context,
				R.anim.shake);
		// The padding is a tenth of the column width, which shrinks the image inside its cell. For
		// example, a 1000 px grid with 4 columns gives 250 / 10 = 25 px on each side.
		int value = (int)((getWidth() / getNumColumns()) * 0.1);
		if (start) {
			view.startAnimation(animShake);
			view.setPadding(value, value, value, value);
		} else {
			view.clearAnimation();
			view.setPadding(0, 0, 0, 0);
		}

	}

	/**
	 * onScale returns false, so the detector never marks a step as handled. The factor read in
	 * onScaleEnd is therefore measured from the span at the start of the gesture. For example,
	 * fingers moving from 200 to 300 px apart give 1.5.
	 */
	ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			return false;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			if(context instanceof ScaleEndListener) {
				((ScaleEndListener)context).onScaleEnded(detector.getScaleFactor());
			}
		}
	};


	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only events with two or more pointers reach the detector. Every event still goes to
		// super, so scrolling and item clicks keep working.
		if (ev.getPointerCount() > 1) {
			scaleDetector.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onDragEvent(DragEvent event) {
		final int gridHeight = this.getMeasuredHeight();
		switch (event.getAction()) {

			case DragEvent.ACTION_DRAG_STARTED:
				return true;

			case DragEvent.ACTION_DRAG_LOCATION:
				// offset is the distance from the pointer to the bottom edge. With height 1000 and
				// threshold 100: y = 950 gives offset 50, so the grid scrolls forward by 2. y = 40
				// gives offset 960, which is above 900, so the grid scrolls back by 2.
				float offset = gridHeight - event.getY();
				if (offset < edgeThreshold) {
					this.smoothScrollByOffset(2);
				} else if (offset > (gridHeight - edgeThreshold)) {
					this.smoothScrollByOffset(-2);
				}
				return true;

			case DragEvent.ACTION_DROP:
				ClipData.Item item = event.getClipData().getItemAt(0);
				int start = Integer.valueOf((String) item.getText());
				// pointToPosition gives INVALID_POSITION when the drop lands outside every cell,
				// and the reorder is then skipped.
				int end = pointToPosition((int) event.getX(), (int) event.getY());
				AppLog.logDebug("CatalogPhotoGridView", "DROP started at = " + start + ", ended at = " + end);
				// change view order
				if (end != GridView.INVALID_POSITION && start != end) {
					StyleOption start_cp = ((StyleOption) getAdapter().getItem(start));
					StyleOption end_cp = ((StyleOption) getAdapter().getItem(end));
					if (start_cp != null && end_cp != null ) {
						AppLog.logDebug("CatalogPhotoGridView", "dragged  : " + start_cp.getViewOrder() + " dropped on ID : " + end_cp.getViewOrder());
						// The context must implement CatalogImageView.ImageActionListener so that
						// it can reload the grid after the new order is stored.
						CatalogPhotoMgr.changeViewOrder(start_cp, end_cp);
						((CatalogImageView.ImageActionListener) context).onRefresh();
					}
				}

				// clear shadow
				setShaking(false);
				return true;

			case DragEvent.ACTION_DRAG_EXITED:
				// clear shadow
				setShaking(false);
				return true;

			// ACTION_DRAG_ENDED is delivered even when the drop happens outside the grid, so the
			// tiles stop shaking in that case too.
			case DragEvent.ACTION_DRAG_ENDED:
				// clear shadow
				setShaking(false);
				return true;
		}
		// An unknown action type was received.
		return super.onDragEvent(event);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// handle the event here as well, but never take it away from the children
		onTouchEvent(event);
		return false;
	}

	/**
	 * Implemented by a host context that wants the final pinch scale factor when a scale gesture
	 * ends.
	 */
	public interface ScaleEndListener {
		public void onScaleEnded(float scale);
	}
}
