/*
 * Shows a PainterThread's picture and feeds it touch input. In main mode, down starts a stroke
 * with the current preset, moves extend it (batched historical points included), and up or cancel
 * commits it and marks the drawing changed. onDraw paints the thread's bitmap with the unfinished
 * stroke on top. The preset setters change the preset object in place and redraw; size and blur
 * edits mark it CUSTOM, colour edits do not. In sample mode nothing is stored and onDraw shows one
 * curve in the preset.
 */
package au.com.alrirex.activity.service.drawing;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Drawing surface of the drawing memo. The main canvas takes finger strokes with the current brush
 * preset and keeps the picture in its PainterThread; the sample canvas (setup(true)) only shows a
 * sample stroke drawn with the current preset.
 */
public class PainterCanvas extends View {

	private final PainterThread thread = new PainterThread();
	/**
	 * setPreset keeps the object it is given, so the setters below also change the caller's
	 * preset.
	 */
	private BrushPreset preset = new BrushPreset(BrushPreset.PEN, Color.BLACK);
	private boolean sample;
	/**
	 * Set when a stroke, undo or redo alters the drawing; only setChanged clears it.
	 */
	private boolean changed;

	public PainterCanvas(Context context) {
		this(context, null);
	}

	public PainterCanvas(Context context, AttributeSet attrs) {
		super(context, attrs);
		// blur mask filters are drawn in software only
		setLayerType(LAYER_TYPE_SOFTWARE, null);
	}

	public PainterThread getThread() {
		return thread;
	}

	/** isSample true makes this a preview of the brush that takes no strokes. */
	public void setup(boolean isSample) {
		sample = isSample;
		invalidate();
	}

	public void setPreset(BrushPreset preset) {
		this.preset = preset;
		invalidate();
	}

	public BrushPreset getCurrentPreset() {
		return preset;
	}

	public void setPresetSize(int size) {
		preset.size = size;
		preset.setType(BrushPreset.CUSTOM);
		invalidate();
	}

	public void setPresetBlurFilter(BlurMaskFilter.Blur style, int radius) {
		// A zero radius or a null style both end as no blur, with style null and radius 0 set
		// together.
		preset.blurStyle = radius > 0 ? style : null;
		preset.blurRadius = style != null ? radius : 0;
		preset.setType(BrushPreset.CUSTOM);
		invalidate();
	}

	/** blurStyleCode: 0 for no blur, Blur.ordinal() + 1 otherwise. */
	public void setPresetBlur(int blurStyleCode, int radius) {
		preset.setBlur(blurStyleCode, radius);
		preset.setType(BrushPreset.CUSTOM);
		invalidate();
	}

	public void setPresetColor(int color) {
		preset.color = color;
		invalidate();
	}

	public void undo() {
		// Only a step the thread actually undid marks the drawing changed and triggers a redraw.
		if (thread.undo()) {
			changed = true;
			invalidate();
		}
	}

	public void redo() {
		if (thread.redo()) {
			changed = true;
			invalidate();
		}
	}

	public boolean canUndo() {
		return thread.canUndo();
	}

	public boolean canRedo() {
		return thread.canRedo();
	}

	public boolean isChanged() {
		return changed;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The sample keeps no picture, so it needs no bitmap.
		if (sample) return;
		// The thread rebuilds its bitmap at the new size. The activity's last picture is used only
		// when the thread has no picture yet, because an existing base takes precedence.
		thread.setSize(w, h, getContext() instanceof PainterActivity ? ((PainterActivity) getContext()).getLastPicture() : null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (sample) {
			canvas.drawColor(Color.WHITE);
			float w = getWidth();
			float h = getHeight();
			Path path = new Path();
			path.moveTo(w * 0.15f, h * 0.5f);
			// Draws one curve from 15% to 85% of the width, swinging up and then down across the
			// middle.
			path.cubicTo(w * 0.35f, h * 0.1f, w * 0.65f, h * 0.9f, w * 0.85f, h * 0.5f);
			canvas.drawPath(path, PainterThread.createPaint(preset));
			return;
		}
		// Before the first size change the thread has no bitmap, so a white sheet is shown.
		if (thread.getCurrentBitmap() != null) {
			canvas.drawBitmap(thread.getCurrentBitmap(), 0, 0, null);
		} else {
			canvas.drawColor(Color.WHITE);
		}
		// The stroke in progress reaches the bitmap only at endStroke, so it is drawn on top here.
		if (thread.getCurrentPath() != null) {
			canvas.drawPath(thread.getCurrentPath(), thread.getCurrentPaint());
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (sample || !isEnabled()) return false;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				thread.startStroke(event.getX(), event.getY(), preset);
				break;
			case MotionEvent.ACTION_MOVE:
				// Points batched into one move event are replayed first, so fast strokes keep
				// their shape.
				for (int i = 0; i < event.getHistorySize(); i++) {
					thread.moveStroke(event.getHistoricalX(i), event.getHistoricalY(i));
				}
				thread.moveStroke(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_UP:
				// The lift point is added before the stroke is committed, so the stroke reaches
				// where the finger left.
				thread.moveStroke(event.getX(), event.getY());
				if (thread.endStroke()) changed = true;
				break;
			case MotionEvent.ACTION_CANCEL:
				if (thread.endStroke()) changed = true;
				break;
			default:
				// Other actions, such as extra pointers, are consumed without a redraw.
				return true;
		}
		invalidate();
		return true;
	}
}
