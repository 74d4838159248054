/*
 * Runs a drawing screen where the user paints on a PainterCanvas, while a second sample canvas
 * mirrors every brush change as a preview. Brush size, blur radius and blur style controls, preset
 * buttons and a colour picker all push their values into both canvases, and the radius and style
 * controls keep each other consistent. The brush preset is read from the "pref_painter"
 * preferences at start-up and written back on stop, on back and on save. Saving stores the canvas
 * bitmap in a static BaseApplication field picked by drawingNo and finishes with RESULT_OK. In the
 * AlriRex flavor a template picker can draw a scaled 4:3 template image onto the canvas.
 */
package au.com.alrirex.activity.service.drawing;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.util.AppFlavor;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.widget.HeaderAlertDialogBuilder;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import net.tapgroom.R;

/**
 * Gets colour choices from ColorPicker through onColorChanged and undo/redo history changes from
 * the canvas thread through onHistoryChanged.
 */
public class PainterActivity extends BaseActivity implements ColorPicker.ColorListener, PainterThread.CanvasListener {

	// Brush Preset
	private int drawingNo;
	/**
	 * Preset last loaded from preferences or copied from the canvas just before it is persisted.
	 */
	private BrushPreset brushPreset;

	// widget
	private Spinner blurStyleSpinner;
	private SeekBar brushSizeBar;
	private SeekBar blurRadiusBar;
	private LinearLayout presetsBar;
	private PainterCanvas canvas;
	private PainterCanvas sampleCanvas;
	private Button undoButton;
	private Button redoButton;
	/**
	 * Built only in the AlriRex flavor, so it stays null otherwise.
	 */
	AlertDialog templateDialog;

	@Override
	protected void initLayout() {

		setTitle(R.string.drawing_memo);
		setContentView(R.layout.drawing);

		// Defaults to 0 when the extra is missing; saveAndFinish sends any value other than 1 to
		// the icon slot.
		drawingNo = getIntent().getIntExtra("drawingNo", 0);
		AppLog.logDebug(logTag, "drawing no : " + drawingNo);

		// canvas
		canvas = (PainterCanvas) findViewById(R.id.canvas);
		canvas.getThread().setListener(this);

		// Tablets keep the tool widgets in the main layout; phones get them from a sliding menu
		// instead.
		if (BaseApplication.isTablet) {
			sampleCanvas = (PainterCanvas) findViewById(R.id.sampleCanvas);
			brushSizeBar = (SeekBar) findViewById(R.id.brush_size);
			blurRadiusBar = (SeekBar) findViewById(R.id.brush_blur_radius);
			blurStyleSpinner = (Spinner) findViewById(R.id.brush_blur_style);
			presetsBar = (LinearLayout) findViewById(R.id.presets_bar);
		} else {
			// init sliding menu
			slidingMenu = new SlidingMenu(this);
			slidingMenu.setMode(0);
			slidingMenu.setTouchModeAbove(1);
			slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
			slidingMenu.setShadowDrawable(R.drawable.shadow);
			slidingMenu.setBehindWidthRes(R.dimen.slidingmenu_width_painter);
			slidingMenu.setFadeDegree(0.35f);
			slidingMenu.attachToActivity(this, 1);
			slidingMenu.setMenu(R.layout.drawing_tools);
			View v = slidingMenu.getMenu();
			brushSizeBar = (SeekBar) v.findViewById(R.id.brush_size);
			blurRadiusBar = (SeekBar) v.findViewById(R.id.brush_blur_radius);
			blurStyleSpinner = (Spinner) v.findViewById(R.id.brush_blur_style);
			presetsBar = (LinearLayout) v.findViewById(R.id.presets_bar);
			sampleCanvas = (PainterCanvas) v.findViewById(R.id.sampleCanvas);

			// sample canvas update
			slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
				@Override
				public void onClosed() {
					// The preview canvas is hidden whenever the drawer is closed and shown again
					// when it opens.
					sampleCanvas.setVisibility(View.GONE);
				}
			});
			slidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
				@Override
				public void onOpened() {
					sampleCanvas.setVisibility(View.VISIBLE);
				}
			});
			// Flips the drawer's open state once at start-up.
			slidingMenu.toggle();
		}
		sampleCanvas.setup(true);

		// load brush preset
		loadBrushPreset();

		// setting preset size listener
		brushSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				clearPresetHighlights();
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The forced reset to 1 below runs with fromUser false and so never reaches the
				// canvases; reapplying the final progress on release makes sure the size actually
				// applied matches the bar.
				if (seekBar.getProgress() > 0) {
					canvas.setPresetSize(seekBar.getProgress());
					sampleCanvas.setPresetSize(seekBar.getProgress());
				}
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (progress > 0) {
					if (fromUser) {
						canvas.setPresetSize(seekBar.getProgress());
						sampleCanvas.setPresetSize(seekBar.getProgress());
					}
				} else {
					// A size of 0 is never allowed; this programmatic change comes back into this
					// listener with fromUser false, so it does not recurse.
					brushSizeBar.setProgress(1); // force 1
				}
			}
		});
		blurRadiusBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				clearPresetHighlights();
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The spinner is synced first so that applyBrushToCanvases reads the style that
				// matches the new radius.
				syncBlurStyleWithRadius(seekBar.getProgress());
				if (seekBar.getProgress() > 0) {
					applyBrushToCanvases();
				} else {
					canvas.setPresetBlurFilter(null, 0);
					sampleCanvas.setPresetBlurFilter(null, 0);
				}
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					syncBlurStyleWithRadius(progress);
					if (progress > 0) {
						applyBrushToCanvases();
					} else {
						canvas.setPresetBlurFilter(null, 0);
					}
				}
			}
		});
		blurStyleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Item id 0 is the no-blur entry; ids from 1 up are blur styles, in the same
				// ordinal+1 encoding saveBrushPreset uses.
				if (id > 0) {
					syncRadiusWithBlurStyle(id);
					applyBrushToCanvases();
				} else {
					// A programmatic setProgress comes in with fromUser false, so the radius
					// listener does not apply it a second time.
					blurRadiusBar.setProgress(0);
					canvas.setPresetBlurFilter(null, 0);
					sampleCanvas.setPresetBlurFilter(null, 0);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		refreshBrushControls();
		// Highlights the preset button that matches the loaded preset's type.
		selectPresetByIndex(canvas.getCurrentPreset().type);

		// Save
		((Button) findViewById(R.id.button_save)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveAndFinish(2);
			}
		});

		// Actions
		redoButton = (Button) findViewById(R.id.button_redo);
		undoButton = (Button) findViewById(R.id.button_undo);
		// Sets the initial enabled state; after this, onHistoryChanged keeps the buttons current.
		updateHistoryButtons();
		redoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				canvas.redo();
			}
		});
		undoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				canvas.undo();
			}
		});
		((Button) findViewById(R.id.button_clear)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Asks for confirmation only when there are unsaved strokes.
				if (canvas.isChanged()) {
					showDialog(R.id.dialog_clear);
				} else {
					clearCanvas();
				}
			}
		});
		((Button) findViewById(R.id.button_cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ask user to confirm discarding the drawing
				HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(PainterActivity.this);
				builder.setMessage(R.string.msg_cancel_drawing);
				builder.setCancelable(false);
				builder.setTitle(R.string.confirmation);
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				});
				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// do nothing
					}
				});
				builder.create().show();
			}
		});

		// Color Picker
		LinearLayout colorPicker = (LinearLayout) findViewById(R.id.colorPicker);
		// The picker starts on the current preset's colour and reports changes back to
		// onColorChanged.
		colorPicker.addView(new ColorPicker(this, this, canvas.getCurrentPreset().color));

		// tap style : show template if the drawing hasn't been saved yet.
		if (AppFlavor.isAlriRex()) {
			createTemplateDialog();
			// The template picker opens on its own only when no bitmap is stored yet for this
			// drawing slot.
			if ((drawingNo == 1 && BaseApplication.logoBitmap == null) ||
					(drawingNo == 2 && BaseApplication.iconBitmap == null)) {
				templateDialog.show();
			}
		}
	}

	// brush preset

	/**
	 * Load brush preset from SharedPreferences.
	 */
	private void loadBrushPreset() {
		// Type 5 is a custom preset whose size, colour and blur are stored field by field; any
		// other type is rebuilt from just its type and colour. Without saved data it falls back to
		// type 4 in black.
		SharedPreferences prefs = getSharedPreferences("pref_painter", Context.MODE_PRIVATE);
		int brushType = prefs.getInt("brushType", 4);
		BrushPreset preset;
		if (brushType == 5) {
			preset = new BrushPreset(
					prefs.getFloat("brushSize", 2.0f),
					prefs.getInt("brushColor", Color.BLACK),
					prefs.getInt("brushBlurStyle", 0),
					prefs.getInt("brushBlurRadius", 0));
			preset.setType(brushType);
		} else {
			preset = new BrushPreset(
					brushType,
					prefs.getInt("brushColor", Color.BLACK));
		}
		brushPreset = preset;
		canvas.setPreset(brushPreset);
		sampleCanvas.setPreset(brushPreset);
	}

	private void saveBrushPreset() {
		// Covers the case where no preset has been loaded yet, so nothing gets written.
		if (brushPreset == null) {
			AppLog.logDebug(logTag, "BrushPreset null");
			return;
		}
		SharedPreferences prefs = getSharedPreferences("pref_painter", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putFloat("brushSize", brushPreset.size);
		editor.putInt("brushColor", brushPreset.color);
		// A null blur style is stored as 0 and style ordinal n as n+1, which matches the spinner
		// positions used in refreshBrushControls.
		editor.putInt("brushBlurStyle", (brushPreset.blurStyle != null) ? brushPreset.blurStyle.ordinal() + 1 : 0); // first option is no-blur
		editor.putInt("brushBlurRadius", brushPreset.blurRadius);
		editor.putInt("brushType", brushPreset.type);
		editor.commit();
	}

	private void selectPresetByIndex(int index) {
		// Type 5, the custom preset, has no button, and values of 0 or less have none either. Type
		// n maps to child n-1 of the button row, e.g. 2 maps to child 1, so the buttons must
		// appear in type order.
		if (index <= 0 || index == 5) {
			return; // nothing
		}
		LinearLayout buttons = (LinearLayout) presetsBar.getChildAt(0);
		View childView = buttons.getChildAt(index - 1);
		selectPresetView(childView);
	}

	private void selectPresetView(View v) {
		highlightView(v);
	}

	private void applyBrushToCanvases() {
		// The spinner's item id is passed straight on as the blur style number, together with the
		// bar's radius.
		canvas.setPresetBlur((int) blurStyleSpinner.getSelectedItemId(), blurRadiusBar.getProgress());
		sampleCanvas.setPresetBlur((int) blurStyleSpinner.getSelectedItemId(), blurRadiusBar.getProgress());
	}

	private void syncBlurStyleWithRadius(int progress) {
		if (progress > 0) {
			// A positive radius while "no blur" is selected switches to the first blur style
			// (position 1); a radius of 0 switches back to no blur.
			if (blurStyleSpinner.getSelectedItemId() < 1) blurStyleSpinner.setSelection(1);
		} else {
			blurStyleSpinner.setSelection(0);
		}
	}

	private void syncRadiusWithBlurStyle(long id) {
		if (id > 0) {
			// Picking a blur style while the radius is 0 raises the radius to 1, so the style has
			// something to apply.
			if (blurRadiusBar.getProgress() < 1) blurRadiusBar.setProgress(1);
		}
	}

	private void refreshBrushControls() {
		// The float size is cut to an int for the bar, e.g. 2.5 shows as 2.
		brushSizeBar.setProgress((int) canvas.getCurrentPreset().size);
		if (canvas.getCurrentPreset().blurStyle != null) {
			blurStyleSpinner.setSelection(canvas.getCurrentPreset().blurStyle.ordinal() + 1);
			blurRadiusBar.setProgress(canvas.getCurrentPreset().blurRadius);
		} else {
			blurStyleSpinner.setSelection(0);
			blurRadiusBar.setProgress(0);
		}
	}

	// action
	private void updateHistoryButtons() {
		redoButton.setEnabled(canvas.canRedo());
		undoButton.setEnabled(canvas.canUndo());
	}

	// template
	View.OnClickListener templateClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The blank option and any unmatched view leave resource at 0, so nothing is drawn but
			// the dialog is still dismissed.
			int resource = 0;
			if (v.getId() == R.id.drawing_template1) {
				resource = R.drawable.drawing_template1;
			} else if (v.getId() == R.id.drawing_template2) {
				resource = R.drawable.drawing_template2;
			} else if (v.getId() == R.id.drawing_template3) {
				resource = R.drawable.drawing_template3;
			} else if (v.getId() == R.id.drawing_template4) {
				resource = R.drawable.drawing_template4;
			} else if (v.getId() == R.id.drawing_template5) {
				resource = R.drawable.drawing_template5;
			} else if (v.getId() == R.id.drawing_template6) {
				resource = R.drawable.drawing_template6;
			} else if (v.getId() == R.id.drawing_template7) {
				resource = R.drawable.drawing_template7;
			} else if (v.getId() == R.id.drawing_template8) {
				resource = R.drawable.drawing_template8;
			}
			if (resource != 0) {
				// target size for the template
				float canvasSizeHeight = canvas.getHeight();
				float canvasSizeWidth = canvas.getWidth();

				// get bitmap
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inMutable = true;
				Bitmap originalBitmap = BitmapFactory.decodeResource(getResources(), resource, opt);

				// resize
				Matrix matrix = new Matrix();
				float scale = 1;
				float xOffset = 0;
				float yOffset = 0;
				// The divisors assume 800x600 (4:3) template art. For a 1200x600 canvas the ratio
				// is 0.5, so outHeight=600, outWidth=800, scale=1.0 and the template is centred
				// with xOffset=200 and yOffset=0.
				float ratio = canvasSizeHeight / canvasSizeWidth;
				AppLog.logDebug(logTag, "canvas ratio : " + ratio);
				float outWidth = 0;
				float outHeight = 0;
				if (ratio < 0.75) {
					// canvas wider than 4:3
					outHeight = canvasSizeHeight;
					outWidth = canvasSizeHeight * 4 / 3;
					scale = outWidth / 800f;
				} else {
					// canvas narrower than 4:3 or just 4:3
					outWidth = (int) canvasSizeWidth;
					outHeight = (int) (canvasSizeWidth * 3 / 4);
					scale = outHeight / 600f;
				}
				matrix.postScale(scale, scale);
				AppLog.logDebug(logTag, "canvasSize Width:" + canvasSizeWidth + " height:" + canvasSizeHeight);
				AppLog.logDebug(logTag, "originalBitmap Width:" + originalBitmap.getWidth() + " Height:" + originalBitmap.getHeight());
				AppLog.logDebug(logTag, "decodeResource Width:" + outWidth + " outHeight:" + outHeight + " scale:" + scale);
				xOffset = (canvasSizeWidth - outWidth) / 2; // center horizontally
				yOffset = (canvasSizeHeight - outHeight) / 2; // center vertically
				AppLog.logDebug(logTag, "xOffset:" + xOffset);
				// The translate is applied after the scale, so the offsets are in canvas pixels
				// and are not scaled.
				matrix.postTranslate(xOffset, yOffset);

				// draw template on canvas
				canvas.getThread().drawBitmap(originalBitmap, matrix);
			}
			// Runs for every click, including the blank option.
			templateDialog.dismiss();
		}
	};

	private Dialog createClearDialog() {
		HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(this);
		builder.setMessage(R.string.msg_clear_canvas);
		builder.setCancelable(false);
		builder.setTitle(R.string.clear);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				clearCanvas();
			}
		});
		builder.setNegativeButton(R.string.no, null);
		return builder.create();
	}

	private void clearCanvas() {
		canvas.getThread().clearBitmap();
		// Marks the canvas as unchanged, so the back key and the clear button no longer ask for
		// confirmation.
		canvas.setChanged(false);
		if (AppFlavor.isAlriRex()) {
			// In the AlriRex flavor, a cleared canvas reopens the template picker.
			templateDialog.show();
		}
		// Resets the sliders and spinner to the canvas's current preset.
		refreshBrushControls();
	}

	// exit
	private Dialog createExitDialog() {
		// ask user if they want to discard or save the changes
		HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(this);
		// The "yes" button saves and finishes, and "no" finishes without saving.
		builder.setMessage(R.string.msg_save_before_finish);
		builder.setCancelable(false);
		builder.setTitle(R.string.confirmation);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				saveAndFinish(1);
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				finish();
			}
		});
		return builder.create();
	}

	/**
	 * Create template selection dialog
	 */
	private void createTemplateDialog() {
		// create dialog
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View content = inflater.inflate(R.layout.drawing_template_select, null);
		HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(this);
		// The dialog cannot be cancelled, so the user has to pick a template or the blank option.
		builder.setTitle(getString(R.string.select_common, getString(R.string.template)));
		builder.setView(content);
		builder.setCancelable(false);

		// set listener
		content.findViewById(R.id.drawing_template1).setOnClickListener(templateClickListener);
		content.findViewById(R.id.drawing_template2).setOnClickListener(templateClickListener);
		content.findViewById(R.id.drawing_template3).setOnClickListener(templateClickListener);
		content.findViewById(R.id.drawing_template4).setOnClickListener(templateClickListener);
		content.findViewById(R.id.drawing_template5).setOnClickListener(templateClickListener);
		content.findViewById(R.id.drawing_template6).setOnClickListener(templateClickListener);
		content.findViewById(R.id.drawing_template7).setOnClickListener(templateClickListener);
		content.findViewById(R.id.drawing_template8).setOnClickListener(templateClickListener);
		// Blank shares the listener and falls through to a plain dismiss.
		content.findViewById(R.id.drawing_blank).setOnClickListener(templateClickListener);

		templateDialog = builder.create();
	}

	/**
	 * Highlight view by changing its background
	 */
	private void highlightView(View v) {
		// Highlighted buttons turn light grey; clearPresetHighlights turns every button back to a
		// darker grey.
		v.setBackgroundColor(0xFFE5E5E5);
	}

	/**
	 * Clear all highlight applied views
	 */
	public void clearPresetHighlights() {
		// Expects the first child of presetsBar to be the row of preset buttons.
		LinearLayout buttons = (LinearLayout) presetsBar.getChildAt(0);
		for (int i = buttons.getChildCount() - 1; i >= 0; i--) {
			View v = buttons.getChildAt(i);
			v.setBackgroundColor(Color.parseColor("#999999"));
		}
	}

	public void saveAndFinish(int action) {
		// The drawing is finished on the thread before its preset and bitmap are read.
		canvas.getThread().finishDrawing();

		// save brush preset to shared
		brushPreset = canvas.getCurrentPreset();
		saveBrushPreset();

		// mark as saved
		canvas.setChanged(false);

		// Slot 1 is the logo; every other drawingNo goes to the icon slot.
		if (drawingNo == 1) {
			BaseApplication.logoBitmap = canvas.getThread().getBitmap();
		} else {
			BaseApplication.iconBitmap = canvas.getThread().getBitmap();
		}

		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void refresh() {
		super.refresh();
		// Registers this activity again as the thread's listener so history callbacks keep
		// reaching it.
		canvas.getThread().setListener(this);
	}

	/* Event handlers */

	@Override
	public void onHistoryChanged() {
		updateHistoryButtons();
	}

	@Override
	public void onColorChanged(int color) {
		canvas.setPresetColor(color);
		sampleCanvas.setPresetColor(color);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == R.id.dialog_clear) {
			return createClearDialog();
		} else if (id == R.id.dialog_exit) {
			return createExitDialog();
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// When the drawer is open, or nothing has changed, back gets the default handling and
			// nothing is saved.
			SlidingMenu smenu = slidingMenu;
			// When smenu.isMenuShowing() is true, back goes to the default handling before any saving.
			if (smenu != null && smenu.isMenuShowing()) return super.onKeyDown(keyCode, event);
			if (!canvas.isChanged()) return super.onKeyDown(keyCode, event);

			// save brush preset to shared
			brushPreset = canvas.getCurrentPreset();
			saveBrushPreset();

			// dialog if there is unsaved change
			int prefAction = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("preferencesBeforeExit", String.valueOf(10)));
			if (canvas.isChanged() && prefAction == 10) {
				showDialog(R.id.dialog_exit);
			} else if (prefAction == 20) {
				saveAndFinish(1);
			} else {
				return super.onKeyDown(keyCode, event);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// When canvas is null, the preset already held is saved, or nothing is saved if it is null
		// too.
		if (canvas != null) brushPreset = canvas.getCurrentPreset();
		saveBrushPreset();
	}

	// set preset from the clicked preset view
	public void setPreset(View v) {
		if (v.getId() == R.id.preset_pencil) {
			// Each preset button keeps the current colour and switches to type 1 to 4; the sample
			// canvas, highlight and controls are then brought in line with it.
			canvas.setPreset(new BrushPreset(1, canvas.getCurrentPreset().color));
		} else if (v.getId() == R.id.preset_brush) {
			canvas.setPreset(new BrushPreset(2, canvas.getCurrentPreset().color));
		} else if (v.getId() == R.id.preset_marker) {
			canvas.setPreset(new BrushPreset(3, canvas.getCurrentPreset().color));
		} else if (v.getId() == R.id.preset_pen) {
			canvas.setPreset(new BrushPreset(4, canvas.getCurrentPreset().color));
		}
		sampleCanvas.setPreset(canvas.getCurrentPreset());
		clearPresetHighlights();
		selectPresetView(v);
		refreshBrushControls();
	}

	// Result
	public Bitmap getLastPicture() {
		AppLog.logDebug(logTag, "getting last picture");
		// Gives back the stored bitmap for this slot, or null if none is stored; a drawingNo other
		// than 1 or 2 always gives null.
		if (drawingNo == 1 && BaseApplication.logoBitmap != null) {
			return BaseApplication.logoBitmap;
		}
		if (drawingNo == 2 && BaseApplication.iconBitmap != null) {
			return BaseApplication.iconBitmap;
		}
		return null;
	}
}
