/*
 * Shows a graph at 80% of the screen in a WebView that loads a bundled flot page, then runs the
 * string left in BaseApplication.lastMessage after each finished load. Touches with two or more
 * pointers go to a scale detector that zooms through GraphUtil when a pinch ends; single-pointer
 * touches go to a gesture detector whose flings are passed to GraphUtil.handleFling.
 */
package au.com.alrirex.activity.stats;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.util.GraphUtil;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.SystemUtil;

import net.tapgroom.R;

public class GraphZoomActivity extends BaseActivity implements GestureDetector.OnGestureListener {

	WebView webView;
	/**
	 * Limits the page to a single reload, so onPageFinished does not keep reloading.
	 */
	boolean pageReloaded = false;

	GestureDetector gestureDetector; 
	ScaleGestureDetector scaleDetector;

	ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			AppLog.logDebug(logTag, "onScaleEnd : scale factor : " + detector.getScaleFactor());
			// Acts once per pinch, at its end, and uses only the direction of the factor; exactly
			// 1 changes nothing.
			if (detector.getScaleFactor() < 1f) {
				GraphUtil.zoomOut2(webView);
			} else if (detector.getScaleFactor() > 1f) {
				GraphUtil.zoomIn2(webView);
			}
		}

	};

	@Override
	protected void preCreateSetup() {
		// Window features must be requested before any content is set, so this runs in the
		// pre-create step.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.zoom_graph);

		BaseApplication ba = (BaseApplication)getApplication();
		// Read once here and captured by the page client, so a later change to lastMessage does
		// not affect this screen.
		final String jsString = BaseApplication.lastMessage;
		AppLog.logDebug(logTag, "js string : " + jsString);

		// web view
		webView = findViewById(R.id.GraphWebView);
		webView.getSettings().setJavaScriptEnabled(true);
		// For example, a 1080 x 1920 screen gives an 864 x 1536 graph.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                (int)(BaseApplication.screenWidth * 0.8), (int)(BaseApplication.screenHeight * 0.8));
		webView.setLayoutParams(params);

		webView.loadUrl("file:///android_asset/web/flot.html");
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		SystemUtil.applyWebViewWorkaround(webView);

		// zoom in out gesture
		scaleDetector = new ScaleGestureDetector(this, scaleListener);
		// fling gesture
		gestureDetector = new GestureDetector(this, this);
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Multi-touch events never reach the gesture detector, so a pinch cannot also
				// register as a fling.
				if (event.getPointerCount() >= 2) {
					return scaleDetector.onTouchEvent(event);
				}
				return gestureDetector.onTouchEvent(event);
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// reload once on the first finished load
				if (!pageReloaded) {
					webView.reload();
					pageReloaded = true;
				}
                webView.loadUrl(jsString);
			}
		});

		// close
		ImageButton closeButton = findViewById(R.id.close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	// fling 
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		GraphUtil.handleFling(e1, e2, velocityX, velocityY, webView);
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning false here makes the touch listener report the down event as unhandled.
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// NO-OP
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		// NO-OP
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

}
