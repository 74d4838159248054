/*
 * Draws one customer as a labelled cell in the referral map and reacts to taps on it. The cell
 * sets its own size and margins inside a FrameLayout through placeAt. It shows hover and selected
 * states by recolouring its GradientDrawable background. On a single tap it clears the map's
 * selection, selects itself through the hosting ReferralMapActivity, and opens
 * CustomerInfoActivity for its customer. The context passed in must be that map activity, since
 * select and the tap handler cast it.
 */
package au.com.alrirex.activity.customer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.model.Customer;
import au.com.alrirex.util.AppLog;

import net.tapgroom.R;

/**
 * Represents a Customer in the Map View. References a Customer.
 */

public class ReferralCellView extends FrameLayout {
	private Customer customer;
	private Context context;
	private boolean selected;

	/**
	 * Resource integers are scaled by density and truncated to whole pixels, e.g. 10 at density
	 * 1.5 gives 15. These initializers run after the FrameLayout constructor, so getResources is
	 * already usable.
	 */
	private int marginLeft = (int) (getResources().getInteger(R.integer.referral_cell_margin_lr) * BaseApplication.density);
	private int marginTop  = (int) (getResources().getInteger(R.integer.referral_cell_margin_tb) * BaseApplication.density);
	private int cellWidth  = (int) (getResources().getInteger(R.integer.referral_cell_width) * BaseApplication.density);
	private int cellHeight = (int) (getResources().getInteger(R.integer.referral_cell_height) * BaseApplication.density);

	public ReferralCellView(Context context, Customer referral) {
		super(context);

		this.context = context;
		customer = referral;

		gestureDetector = new GestureDetector(context, new TapGestureListener());

		TextView label = new TextView(context);
		label.setText(referral.getName());
		label.setGravity(Gravity.CENTER);
		addView(label);

		// mutate gives this cell its own drawable state, so recolouring one cell does not recolour
		// others loaded from the same resource. The later casts require this drawable to be a
		// GradientDrawable.
		setBackgroundDrawable(getResources().getDrawable(R.drawable.referral_cel_background).mutate());

		reset();
	}

	private int scaleColor(int color, float scale) {
		// Only alpha is scaled; a fully opaque colour at 0.4 becomes alpha 102 with red, green and
		// blue unchanged.
		int alpha = Math.round(Color.alpha(color) * scale);
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);
		return Color.argb(alpha, red, green, blue);
	}

	public boolean isCellSelected() {
		return selected;
	}

	void placeAt(int column, int row) {
		// Edits the layout params in place, so the cell must already sit in a FrameLayout parent.
		// With side margin 10, width 100, top margin 5 and height 50, column 2 row 1 gives left
		// 2*10*2+2*100+10 = 250 and top 5+50 = 55.
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)getLayoutParams();
		lp.height = cellHeight;
		lp.width = cellWidth;
		lp.leftMargin = (column*marginLeft*2) +
				column*cellWidth + marginLeft;
		lp.topMargin = (row*marginTop) + row*cellHeight;
	}

	public void setHovered() {
		GradientDrawable background = (GradientDrawable)getBackground();
		int startFillColor = getResources().getColor(R.color.cyan_200);
		int newFillColor = scaleColor(startFillColor, 0.4f);
		background.setColor(newFillColor);
		background.setStroke(getResources().getDimensionPixelSize(R.dimen.referral_cell_border),
				getResources().getColor(R.color.cyan_700));
	}

	public void reset() {
		GradientDrawable background = (GradientDrawable)getBackground();
		background.setColor(Color.WHITE);
		background.setStroke(getResources().getDimensionPixelSize(R.dimen.referral_cell_border),
				getResources().getColor(R.color.cyan_700));
		// Restores the white fill and clears the flag that isCellSelected reports.
		selected = false;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void select() {
		GradientDrawable background = (GradientDrawable)getBackground();
		int startFillColor = getResources().getColor(R.color.orange_a200);
		int newFillColor = scaleColor(startFillColor, 0.4f);
		background.setColor(newFillColor);
		background.setStroke(getResources().getDimensionPixelSize(R.dimen.referral_cell_border),
				getResources().getColor(R.color.orange_a700));
		selected = true;

		((ReferralMapActivity) context).setSelectedNode(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches go only through the detector, which calls back into TapGestureListener.
		return gestureDetector.onTouchEvent(event);
	}


	GestureDetector gestureDetector;
	private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent event) { 
			// Returning true on down keeps the detector receiving the rest of the gesture;
			// otherwise no tap would be confirmed.
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			((ReferralMapActivity) context).clearSelection();
			select();
			AppLog.logDebug("Double Tap", "Tapped at: (" + event.getX() + "," + event.getY() + ")");
			Intent i = new Intent(context, CustomerInfoActivity.class); 
			// The customer travels to CustomerInfoActivity under the customerEntity key.
			i.putExtra("customerEntity", customer);
			((BaseActivity)context).startActivity(i);
			return true;
		}
	}
}
