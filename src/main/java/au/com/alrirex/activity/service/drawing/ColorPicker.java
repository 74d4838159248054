/*
 * Draws a strip filled with the current colour above a 12-column grid of 72 swatches, which the
 * constructor builds once: five rows of evenly spaced hues, then one row of greys. onMeasure sizes
 * the view so each swatch is square under the strip. onDraw and onTouchEvent both use cellSize and
 * barHeight to map between pixels and grid cells, so the drawn grid and the hit test line up. A
 * tap that lifts on a swatch sets currentColor, redraws and calls the listener.
 */
package au.com.alrirex.activity.service.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour picker view: a bar showing the current colour above a grid of swatches (12 hues in 5
 * shades, plus a row of greys from white to black). Tapping a swatch makes it the current colour
 * and reports it through ColorListener.onColorChanged.
 */
public class ColorPicker extends View {

	public interface ColorListener {
		void onColorChanged(int color);
	}

	private static final int COLUMNS = 12;
	private static final int ROWS = 6;
	/**
	 * Hue row r uses SATURATIONS[r] and VALUES[r]. Rows 0 to 2 go from pale to full colour and
	 * rows 3 and 4 darken it, so both arrays need ROWS - 1 entries.
	 */
	private static final float[] SATURATIONS = {0.3f, 0.6f, 1f, 1f, 1f};
	private static final float[] VALUES = {1f, 1f, 1f, 0.7f, 0.4f};

	private final ColorListener listener;
	private final int[] colors = new int[COLUMNS * ROWS];
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;
	private int currentColor;

	public ColorPicker(Context context, ColorListener listener, int color) {
		this(context, listener, color, context.getResources().getDisplayMetrics().density);
	}

	public ColorPicker(Context context, ColorListener listener, int color, float density) {
		super(context);
		this.listener = listener;
		this.currentColor = color;
		// A zero or negative density falls back to 1, so the strip and the default width stay
		// above zero.
		this.density = density > 0 ? density : 1f;
		for (int row = 0; row < ROWS - 1; row++) {
			for (int col = 0; col < COLUMNS; col++) {
				// Hues step by 360 / 12 = 30 degrees, so column 3 is hue 90.
				colors[row * COLUMNS + col] = Color.HSVToColor(new float[]{col * 360f / COLUMNS, SATURATIONS[row], VALUES[row]});
			}
		}
		for (int col = 0; col < COLUMNS; col++) {
			// Greys run from 255 at column 0 down to 0 at column 11. Column 1 gives 255 -
			// round(23.18) = 232.
			int grey = 255 - Math.round(col * 255f / (COLUMNS - 1));
			colors[(ROWS - 1) * COLUMNS + col] = Color.rgb(grey, grey, grey);
		}
	}

	public int getColor() {
		return currentColor;
	}

	private float cellSize() {
		return (float) getWidth() / COLUMNS;
	}

	private float barHeight() {
		return 32 * density;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// With no width to work from, the view asks for 28dp per column.
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED || width == 0) {
			width = Math.round(COLUMNS * 28 * density);
		}
		// The height is the strip plus six square cells. At width 336 and density 1 that is 32 +
		// 28 * 6 = 200.
		int height = Math.round(barHeight() + (float) width / COLUMNS * ROWS);
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cell = cellSize();
		float bar = barHeight();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(currentColor);
		// The strip stops 4dp short of the grid, which leaves a gap above the first row.
		canvas.drawRect(0, 0, getWidth(), bar - 4 * density, paint);
		for (int i = 0; i < colors.length; i++) {
			float left = (i % COLUMNS) * cell;
			float top = bar + (i / COLUMNS) * cell;
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(colors[i]);
			canvas.drawRect(left + 1, top + 1, left + cell - 1, top + cell - 1, paint);
			// This is an exact int match, so a current colour that is not in the grid gets no
			// frame.
			if (colors[i] == currentColor) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(3 * density);
				// The frame contrasts with its swatch: black on light colours, white on dark ones.
				paint.setColor(Color.luminance(colors[i]) > 0.5f ? Color.BLACK : Color.WHITE);
				canvas.drawRect(left + 3 * density, top + 3 * density, left + cell - 3 * density, top + cell - 3 * density, paint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Claiming ACTION_DOWN is what lets the view receive the matching ACTION_UP, where the
		// pick happens.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			return true;
		}
		if (event.getAction() != MotionEvent.ACTION_UP) {
			return super.onTouchEvent(event);
		}
		float y = event.getY() - barHeight();
		float cell = cellSize();
		// Taps on the strip are ignored, and so are taps before layout has given the view a width.
		if (y < 0 || cell <= 0) return true;
		int col = (int) (event.getX() / cell);
		int row = (int) (y / cell);
		// For example, a tap at x 100, y 90 with a cell of 28 and a strip of 32 gives col 3 and
		// row (90 - 32) / 28 = 2.
		if (col < 0 || col >= COLUMNS || row < 0 || row >= ROWS) return true;
		currentColor = colors[row * COLUMNS + col];
		invalidate();
		if (listener != null) listener.onColorChanged(currentColor);
		return true;
	}
}
