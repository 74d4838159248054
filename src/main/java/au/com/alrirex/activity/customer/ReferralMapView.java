/*
 * Draws arrows between referral cells laid out in a FrameLayout. addLine turns two views' layout
 * margins into the end points of a line. onDraw strokes each stored line, bent at its midpoint
 * when the ends sit in different rows, then fills a triangular arrow head at the end point.
 */
package au.com.alrirex.activity.customer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import au.com.alrirex.BaseApplication;

import java.util.ArrayList;
import java.util.List;

import net.tapgroom.R;

public class ReferralMapView extends FrameLayout {

	/**
	 * Coordinates are in this view's pixels, taken from layout params rather than measured
	 * positions.
	 */
	List<ReferralLine> lines = new ArrayList<ReferralLine>();
	private Rect bounds = new Rect();
	private Paint fillPaint = new Paint();
	private Paint strokePaint = new Paint();
	private Path arrowPath = new Path();
	private Path curvePath = new Path();
	private float curveSize = getResources().getDimensionPixelSize(R.dimen.referral_map_line_curve_size);
	private float strokeWidth = 1.0f * BaseApplication.density;
	private float curveDivisor = 4.0f;
	private float arrowSize = getResources().getDimensionPixelSize(R.dimen.referral_map_line_arrow_size);

	Context context;

	public ReferralMapView(Context context) {
		super(context);
		this.context = context;
		// Besides keeping it transparent, giving the view a background drawable lets the framework
		// call onDraw for this ViewGroup.
		setBackgroundColor(Color.TRANSPARENT);
		arrowPath.setFillType(Path.FillType.EVEN_ODD);
		fillPaint.setStrokeWidth(strokeWidth);
		fillPaint.setColor(Color.GRAY);
		fillPaint.setStyle(Style.FILL_AND_STROKE);
		fillPaint.setAntiAlias(true);
		strokePaint.setStyle(Style.STROKE);
		strokePaint.setStrokeCap(Cap.ROUND);
		strokePaint.setStrokeWidth(strokeWidth);
		strokePaint.setAntiAlias(true);
		strokePaint.setColor(Color.GRAY);
	}

	public void addLine(View startView, View endView) {
		FrameLayout.LayoutParams startParams = (FrameLayout.LayoutParams)startView.getLayoutParams();
		FrameLayout.LayoutParams endParams = (FrameLayout.LayoutParams)endView.getLayoutParams();
		// The line leaves the start view's right edge at its vertical middle and enters the end
		// view's left edge. Both views must already carry FrameLayout params with sizes and
		// margins set, as placeAt does.
		float x1 = startParams.leftMargin + startParams.width;
		float y1 = startParams.topMargin + startParams.height / 2;
		float x2 = endParams.leftMargin;
		float y2 = endParams.topMargin + endParams.height / 2;
		// No redraw is requested here; lines appear on the next invalidate or layout pass.
		lines.add(new ReferralLine(x1, y1, x2, y2));
	}

	public void clearLines() {
		// invalidate redraws with the now empty list, removing the old arrows.
		lines = new ArrayList<ReferralLine>();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The two Path fields are reset and reused for each line rather than allocated while
		// drawing.
		for (ReferralLine line : lines) {
			float midpointX = line.startX + (line.endX - line.startX)/2;
			curvePath.reset();
			curvePath.moveTo(line.startX, line.startY);
			// rows differ: bend down at the midpoint with rounded corners
			if (line.startY != line.endY) {
				// With start (100,50), end (200,150), curveSize 20 and divisor 4, midpoint x is
				// 150. The path runs to (130,50), curves via (145,55) to (150,70), drops to
				// (150,130), curves via (155,145) to (170,150), then finishes at (200,150).
				curvePath.lineTo(midpointX - curveSize, line.startY);
				curvePath.quadTo(midpointX - curveSize/curveDivisor, line.startY + curveSize/curveDivisor,
						midpointX, line.startY + curveSize);
				curvePath.lineTo(midpointX, line.endY - curveSize);
				curvePath.quadTo(midpointX + curveSize/curveDivisor, line.endY - curveSize/curveDivisor,
						midpointX + curveSize, line.endY);
			}
			// Lines in the same row become one straight segment from the start point.
			curvePath.lineTo(line.endX, line.endY);
			canvas.drawPath(curvePath, strokePaint);
			arrowPath.reset();
			arrowPath.moveTo(line.endX, line.endY);
			// The head points right: its tip is the end point and its back corners sit arrowSize
			// to the left and arrowSize/2 above and below, e.g. (190,145) and (190,155) for size
			// 10.
			arrowPath.lineTo(line.endX - arrowSize, line.endY - arrowSize/2);
			arrowPath.lineTo(line.endX - arrowSize, line.endY + arrowSize/2);
			arrowPath.close();
			canvas.drawPath(arrowPath, fillPaint);
		}
	}

}
