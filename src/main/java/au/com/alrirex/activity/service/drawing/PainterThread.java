package au.com.alrirex.activity.service.drawing;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawing engine behind a PainterCanvas: it owns the picture bitmap, draws strokes and pictures
 * onto it and keeps the undo and redo history. Every step is replayed on a copy of the starting
 * picture, so undo and redo restore exactly what was drawn. The oldest steps are merged into the
 * starting picture once the history holds MAX_HISTORY steps.
 */
public class PainterThread {

	public interface CanvasListener {
		void onHistoryChanged();
	}

	private static final int MAX_HISTORY = 30;

	/** One drawing step: a stroke with its paint, or a picture with its placement. */
	private static class Step {
		Path path;
		Paint paint;
		Bitmap picture;
		Matrix matrix;

		void drawOn(Canvas canvas) {
			if (picture != null) {
				canvas.drawBitmap(picture, matrix, null);
			} else {
				canvas.drawPath(path, paint);
			}
		}
	}

	private CanvasListener listener;
	private Bitmap base;
	private Bitmap bitmap;
	private Canvas bitmapCanvas;
	private final List<Step> done = new ArrayList<>();
	private final List<Step> undone = new ArrayList<>();
	private Path currentPath;
	private Paint currentPaint;
	private float lastX;
	private float lastY;

	public void setListener(CanvasListener listener) {
		this.listener = listener;
	}

	/** Creates the picture for a canvas of the given size, starting from the given picture if any. */
	void setSize(int width, int height, Bitmap startPicture) {
		if (width <= 0 || height <= 0) return;
		if (bitmap != null && bitmap.getWidth() == width && bitmap.getHeight() == height) return;
		Bitmap oldBase = base;
		base = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(base);
		c.drawColor(Color.WHITE);
		if (oldBase != null) {
			c.drawBitmap(oldBase, 0, 0, null);
		} else if (startPicture != null) {
			c.drawBitmap(startPicture, 0, 0, null);
		}
		bitmap = base.copy(Bitmap.Config.ARGB_8888, true);
		bitmapCanvas = new Canvas(bitmap);
		for (Step step : done) {
			step.drawOn(bitmapCanvas);
		}
	}

	Bitmap getCurrentBitmap() {
		return bitmap;
	}

	Path getCurrentPath() {
		return currentPath;
	}

	Paint getCurrentPaint() {
		return currentPaint;
	}

	static Paint createPaint(BrushPreset preset) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setColor(preset.color);
		paint.setStrokeWidth(preset.size);
		if (preset.blurStyle != null && preset.blurRadius > 0) {
			paint.setMaskFilter(new BlurMaskFilter(preset.blurRadius, preset.blurStyle));
		}
		return paint;
	}

	void startStroke(float x, float y, BrushPreset preset) {
		currentPath = new Path();
		currentPath.moveTo(x, y);
		// a dot for a tap without a move
		currentPath.lineTo(x + 0.1f, y);
		currentPaint = createPaint(preset);
		lastX = x;
		lastY = y;
	}

	void moveStroke(float x, float y) {
		if (currentPath == null) return;
		currentPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
		lastX = x;
		lastY = y;
	}

	/** Ends the stroke in progress and keeps it in the history. Returns false if none was drawn. */
	boolean endStroke() {
		if (currentPath == null) return false;
		currentPath.lineTo(lastX, lastY);
		Step step = new Step();
		step.path = currentPath;
		step.paint = currentPaint;
		currentPath = null;
		currentPaint = null;
		addStep(step);
		return true;
	}

	/** Draws a picture (a template) onto the drawing as one undoable step. */
	public void drawBitmap(Bitmap picture, Matrix matrix) {
		if (picture == null) return;
		Step step = new Step();
		step.picture = picture;
		step.matrix = new Matrix(matrix);
		addStep(step);
	}

	/** Wipes the drawing to a blank sheet and forgets the history. */
	public void clearBitmap() {
		currentPath = null;
		done.clear();
		undone.clear();
		if (base != null) {
			base.eraseColor(Color.WHITE);
			bitmap.eraseColor(Color.WHITE);
		}
		notifyHistory();
	}

	/** Completes a stroke that is still being drawn, so getBitmap holds everything. */
	public void finishDrawing() {
		endStroke();
	}

	/** A copy of the current drawing. */
	public Bitmap getBitmap() {
		if (bitmap == null) return null;
		return bitmap.copy(Bitmap.Config.ARGB_8888, false);
	}

	boolean canUndo() {
		return !done.isEmpty();
	}

	boolean canRedo() {
		return !undone.isEmpty();
	}

	boolean undo() {
		if (done.isEmpty()) return false;
		undone.add(done.remove(done.size() - 1));
		redraw();
		notifyHistory();
		return true;
	}

	boolean redo() {
		if (undone.isEmpty()) return false;
		Step step = undone.remove(undone.size() - 1);
		done.add(step);
		if (bitmapCanvas != null) step.drawOn(bitmapCanvas);
		notifyHistory();
		return true;
	}

	private void addStep(Step step) {
		done.add(step);
		undone.clear();
		if (bitmapCanvas != null) step.drawOn(bitmapCanvas);
		if (done.size() > MAX_HISTORY && base != null) {
			done.remove(0).drawOn(new Canvas(base));
		}
		notifyHistory();
	}

	private void redraw() {
		if (bitmap == null) return;
		bitmapCanvas.drawBitmap(base, 0, 0, null);
		for (Step step : done) {
			step.drawOn(bitmapCanvas);
		}
	}

	private void notifyHistory() {
		if (listener != null) listener.onHistoryChanged();
	}
}
