/*
 * Shows the stored catalog photos in a grid, with a control pane of ten filter check boxes, a
 * column-size seek bar and thirteen editable tag labels. On tablets the pane is a fixed region of
 * the layout; on phones it is a left sliding menu. A filter change, size change, clear, or result
 * from the detail screen re-runs CatalogPhotoMgr.search with the current flagFilter and gives the
 * list to the grid's single CatalogPhotoAdapter. A single tap on a tile opens a zoom dialog. A
 * double tap opens the detail screen and records the scroll offset and the option id, so
 * onActivityResult can restore the view.
 */
package au.com.alrirex.activity.catalog;

import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.dao.CatalogPhotoMgr;
import au.com.alrirex.model.StyleOption;
import au.com.alrirex.util.AppConfig;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.IconDrawable;
import au.com.alrirex.util.ImageUtil;
import au.com.alrirex.util.Preferences;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.File;
import java.util.List;

import net.tapgroom.R;

public class CatalogPhotoListActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, CatalogImageView.ImageActionListener, CatalogPhotoGridView.ScaleEndListener{

	/**
	 * Added to the seek bar progress to get the column count: at progress 0 a phone shows 1 column
	 * and a tablet shows 2.
	 */
	private static final int columnBase = BaseApplication.isTablet ? 2 : 1;
	
	List<StyleOption> photoList;
	
	View controlView; // sliding menu or fixed pane
	CatalogPhotoGridView photoGrid;
	SeekBar sizeBar;
	EditText tag1Edit, tag11Edit, tag12Edit, tag2Edit, tag21Edit, tag22Edit, tag23Edit, tag3Edit, tag31Edit, tag32Edit, tag33Edit, tag34Edit, tag35Edit;
	TextView tag1View, tag11View, tag12View, tag2View, tag21View, tag22View, tag23View, tag3View, tag31View, tag32View, tag33View, tag34View, tag35View;
	ImageButton editButton, revertButton, saveButton;
	CheckBox mensCheck, ladiesCheck, shortCheck, mediumCheck, longCheck, colorCheck, permanentCheck, straightCheck, easyToSetCheck, weddingCheck;
	Button registNewButton;	
	/**
	 * Built from the check boxes by onCheckedChanged; null means search with no flag filter, which
	 * is the state after resetFlags.
	 */
	StyleOption flagFilter;
	Dialog previewDialog;
	
	/**
	 * Saved at each double tap and applied when the detail screen returns; set to 0 whenever the
	 * filter is changed or cleared.
	 */
	int scrollPosition = 0;
	/**
	 * Id of the option last opened by double tap, checked against the new search results after an
	 * update.
	 */
	Integer selectedCondition;
	/**
	 * Raised while resetFlags unchecks the boxes, so onCheckedChanged does not rebuild the filter
	 * and refresh the list once per box.
	 */
	boolean ignoreChecks = false;
	
	@Override
	protected void initLayout() {
		setTitle(R.string.catalog);
		setContentView(R.layout.catalog_photo_list);
		// Tablet case: the control pane is part of the content view itself.
		controlView = findViewById(R.id.catalog_list_control);
		
		// if tablet , fixed pane. else sliding menu
		if (!BaseApplication.isTablet) {
			slidingMenu = new SlidingMenu(this);
			slidingMenu.setMode(SlidingMenu.LEFT);
	        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
	        slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
	        slidingMenu.setShadowDrawable(R.drawable.shadow);
	        slidingMenu.setBehindWidthRes(R.dimen.slidingmenu_width_catalog);
	        slidingMenu.setFadeDegree(0.35f);
	        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
	        slidingMenu.setMenu(R.layout.catalog_list_control);
	        slidingMenu.setSelectorEnabled(true);
	        // On phones the pane is taken from the sliding menu's inflated layout instead, and
	        // every later lookup goes through controlView.
	        controlView = slidingMenu.getMenu();
	        slidingMenu.toggle();
		}
		
		// view/edit tags
		editButton = (ImageButton)controlView.findViewById(R.id.tag_edit);
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setEditMode(true);
			}
		});
		revertButton = (ImageButton)controlView.findViewById(R.id.tag_revert);
		revertButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setEditMode(false);
			}
		});
		saveButton = (ImageButton)controlView.findViewById(R.id.tag_save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveTags();
			}
		});
		
		tag1Edit = (EditText)controlView.findViewById(R.id.tag_1_edit);
		tag1View = (TextView)controlView.findViewById(R.id.tag_1);
		tag11Edit = (EditText)controlView.findViewById(R.id.tag_1_1_edit);
		tag11View = (TextView)controlView.findViewById(R.id.tag_1_1);
		tag12Edit = (EditText)controlView.findViewById(R.id.tag_1_2_edit);
		tag12View = (TextView)controlView.findViewById(R.id.tag_1_2);
		
		tag2Edit = (EditText)controlView.findViewById(R.id.tag_2_edit);
		tag2View = (TextView)controlView.findViewById(R.id.tag_2);
		tag21Edit = (EditText)controlView.findViewById(R.id.tag_2_1_edit);
		tag21View = (TextView)controlView.findViewById(R.id.tag_2_1);
		tag22Edit = (EditText)controlView.findViewById(R.id.tag_2_2_edit);
		tag22View = (TextView)controlView.findViewById(R.id.tag_2_2);
		tag23Edit = (EditText)controlView.findViewById(R.id.tag_2_3_edit);
		tag23View = (TextView)controlView.findViewById(R.id.tag_2_3);
		
		tag3Edit = (EditText)controlView.findViewById(R.id.tag_3_edit);
		tag3View = (TextView)controlView.findViewById(R.id.tag_3);
		tag31Edit = (EditText)controlView.findViewById(R.id.tag_3_1_edit);
		tag31View = (TextView)controlView.findViewById(R.id.tag_3_1);
		tag32Edit = (EditText)controlView.findViewById(R.id.tag_3_2_edit);
		tag32View = (TextView)controlView.findViewById(R.id.tag_3_2);
		tag33Edit = (EditText)controlView.findViewById(R.id.tag_3_3_edit);
		tag33View = (TextView)controlView.findViewById(R.id.tag_3_3);
		tag34Edit = (EditText)controlView.findViewById(R.id.tag_3_4_edit);
		tag34View = (TextView)controlView.findViewById(R.id.tag_3_4);
		tag35Edit = (EditText)controlView.findViewById(R.id.tag_3_5_edit);
		tag35View = (TextView)controlView.findViewById(R.id.tag_3_5);
		
		// Must run after all thirteen tag pairs are bound, because setEditMode touches each of
		// them; the screen starts in view mode with the text loaded from Preferences.
		setEditMode(false);
		
		// filter
		mensCheck = (CheckBox)controlView.findViewById(R.id.flg_mens);
		ladiesCheck = (CheckBox)controlView.findViewById(R.id.flg_ladies);
		shortCheck = (CheckBox)controlView.findViewById(R.id.flg_short);
		mediumCheck = (CheckBox)controlView.findViewById(R.id.flg_medium);
		longCheck = (CheckBox)controlView.findViewById(R.id.flg_long);
		colorCheck = (CheckBox)controlView.findViewById(R.id.flg_color);
		permanentCheck = (CheckBox)controlView.findViewById(R.id.flg_permanent);
		straightCheck = (CheckBox)controlView.findViewById(R.id.flg_straight);    	
		easyToSetCheck = (CheckBox)controlView.findViewById(R.id.flg_easy_to_set);
		weddingCheck = (CheckBox)controlView.findViewById(R.id.flg_wedding);
		
		// listener
		mensCheck.setOnCheckedChangeListener(this);
		ladiesCheck.setOnCheckedChangeListener(this);
		shortCheck.setOnCheckedChangeListener(this);
		mediumCheck.setOnCheckedChangeListener(this);
		longCheck.setOnCheckedChangeListener(this);
		colorCheck.setOnCheckedChangeListener(this);
		permanentCheck.setOnCheckedChangeListener(this);
		straightCheck.setOnCheckedChangeListener(this);
		easyToSetCheck.setOnCheckedChangeListener(this);
		weddingCheck.setOnCheckedChangeListener(this);
		
		// image size
    	sizeBar = (SeekBar)controlView.findViewById(R.id.SeekBarImageSize);
    	// The stored progress is applied before setMax; if it is above the new max, the seek bar
    	// clamps it.
    	sizeBar.setProgress(Preferences.getLastCatalogListColumnNum());
    	int width = BaseApplication.isTablet ? 100 : 70;
    	// The max is the number of 100 dp (tablet) or 70 dp (phone) tiles that fit the screen
    	// width, minus one because progress starts at 0. For example, width 1080 at density 3 on a
    	// phone gives 1080 / 210 = 5.14, truncated to 5, so the max is 4 and there are at most 4 +
    	// 1 = 5 columns.
    	sizeBar.setMax((int)(BaseApplication.screenWidth / (width * BaseApplication.density)) - 1);
    	
        // photo list
		FrameLayout layout = (FrameLayout)findViewById(R.id.photo_main_layout);
		photoGrid = new CatalogPhotoGridView(this);
		layout.addView(photoGrid);
	   	// For example, a restored progress of 2 on a tablet gives 2 + 2 = 4 columns.
	   	photoGrid.setNumColumns(sizeBar.getProgress() + columnBase);
	   	photoGrid.setHorizontalSpacing(0);
		photoGrid.setVerticalSpacing(0);
		
		// The grid has no adapter yet, so this first call creates one.
		refreshList();
	   	
	   	// clear filter
	   	Button clearButton = (Button)controlView.findViewById(R.id.button_clear);
	   	clearButton.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			// resetFlags clears the boxes without firing onCheckedChanged, so the list is
    			// refreshed once here, unfiltered and from the top.
    			resetFlags();
    			scrollPosition = 0;
    			refreshList();
    		}
    	});
	   	
	   	// add photo
	   	registNewButton = (Button)controlView.findViewById(R.id.button_regist_new);
		IconDrawable.setIcon(registNewButton, "fa-picture-o");
		registNewButton.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			if (!isWithinTrialLimit(3)) return;
    			Intent intent = new Intent(CatalogPhotoListActivity.this, CatalogPhotoDetailActivity.class);
                // Started without a catalogPhoto extra, unlike the double-tap path; the result
                // returns to onActivityResult under the same request code 0.
                startActivityForResult(intent, 0);
    		}    		
    	});
	   	
	   	sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				AppLog.logDebug(logTag, Integer.toString(progress));
				 photoGrid.setNumColumns(progress+columnBase);
				 refreshList();
				 Preferences.setLastCatalogListColumnNum(progress);
			}
		});
				
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * Re-queries with the current flagFilter and reuses the adapter once one exists, so the grid
	 * keeps one CatalogPhotoAdapter for its whole life.
	 */
	public void refreshList() {
		// load catalog list
		photoList = CatalogPhotoMgr.search(flagFilter);
		if (photoGrid.getAdapter() == null) {
		    photoGrid.setAdapter(new CatalogPhotoAdapter(CatalogPhotoListActivity.this, photoList));
		} else {
			((CatalogPhotoAdapter)photoGrid.getAdapter()).setItems(photoList);
		}
		AppLog.logDebug(logTag, "Display Catalog Photo List");
	}
	
	/**
	 * ignoreChecks wraps the ten setChecked calls so none of them rebuilds flagFilter, which is
	 * left null; callers refresh the list themselves.
	 */
	private void resetFlags() {
		ignoreChecks = true;
		mensCheck.setChecked(false);
		ladiesCheck.setChecked(false);
		shortCheck.setChecked(false);
		mediumCheck.setChecked(false);
		longCheck.setChecked(false);
		colorCheck.setChecked(false);
		permanentCheck.setChecked(false);
		straightCheck.setChecked(false);
		easyToSetCheck.setChecked(false);
		weddingCheck.setChecked(false);
		flagFilter = null;
		ignoreChecks = false;
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.logDebug(logTag, "onActivityResult request: "+ requestCode + " result: " + resultCode);
        // Both the add button and a double tap use request code 0.
        if(requestCode == 0){
        	AppLog.logDebug(logTag, "onActivity Result Data UPDATED/CREATED/DELETED, search again,,,");
	        if (resultCode == CatalogPhotoDetailActivity.RESULT_SAVED) {
	        	// After a save every filter is cleared, so the search below runs with a null
	        	// filter and shows all photos.
	        	resetFlags();
	        	photoList = CatalogPhotoMgr.search(flagFilter);
	        } else if (resultCode == CatalogPhotoDetailActivity.RESULT_DELETED) {
	        	// After a delete the current filter is kept.
	        	photoList = CatalogPhotoMgr.search(flagFilter);
	        } else if (resultCode == CatalogPhotoDetailActivity.RESULT_UPDATED) {
	        	// After an update the filter is kept only if the edited option's id still appears
	        	// in the filtered results; otherwise the filters are cleared and the full list is
	        	// loaded. For example, if the wedding box is ticked and the photo is edited to
	        	// drop its wedding flag, it falls out of the results and the filter resets.
	        	photoList = CatalogPhotoMgr.search(flagFilter);
	        	boolean found = false;
	        	for (StyleOption option : photoList) {
	        		if (option.getId().equals(selectedCondition)) {
	        			found = true;
	        			AppLog.logDebug(logTag, "catalog found with same condition");
	        		}
	        	}
	        	if (!found) {
	        		resetFlags();
	        		photoList = CatalogPhotoMgr.search(null);
	        	}
	        }
	        ((CatalogPhotoAdapter)photoGrid.getAdapter()).setItems(photoList);
	        // Applies the offset saved at the last double tap, unless a filter change or clear has
	        // set it to 0 since then.
	        photoGrid.setScrollY(scrollPosition);
        }
    }

	@Override
	public void onRefresh() {
		refreshList();
	}

	@Override
	public void onPhotoSingleTap(StyleOption option) {
    	if (previewDialog == null || !previewDialog.isShowing()) { // dialog was not opened, or not shown
    		// photo1 is a file name resolved against AppConfig.catalogDir.
    		File file = new File(AppConfig.catalogDir, option.getPhoto1());
    		previewDialog = ImageUtil.showZoomDialog(this, file);
    		previewDialog.show();
    	}
	}

	@Override
	public void onPhotoDoubleTap(StyleOption option) {
		// Offset and id are captured before leaving, for onActivityResult to restore the position
		// and to test the edited option against the filter.
		scrollPosition = photoGrid.getScrollY();
    	AppLog.logDebugFormatted(logTag, "current scroll position %d", scrollPosition);
    	selectedCondition = option.getId();
    	Intent intent = new Intent(CatalogPhotoListActivity.this, CatalogPhotoDetailActivity.class);
    	intent.putExtra("catalogPhoto", option);
    	startActivityForResult(intent, 0);
    	// Closes a zoom dialog still open from an earlier single tap, so it is not showing when
    	// this screen returns.
    	if (previewDialog != null) {
    		previewDialog.dismiss();
    	}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		AppLog.logDebug(logTag, "onCheckedChanged");
		if (ignoreChecks) return;
		// A new filter mirrors all ten boxes each time, so unticking every box yields a filter
		// with every flag false rather than null.
		flagFilter = new StyleOption();
		flagFilter.setMensFlg(mensCheck.isChecked());
		flagFilter.setLadiesFlg(ladiesCheck.isChecked());
		flagFilter.setShortFlg(shortCheck.isChecked());
		flagFilter.setMediumFlg(mediumCheck.isChecked());
		flagFilter.setLongFlg(longCheck.isChecked());
		flagFilter.setColorFlg(colorCheck.isChecked());
		flagFilter.setPermanentFlg(permanentCheck.isChecked());
		flagFilter.setStraightFlg(straightCheck.isChecked());
		flagFilter.setEasyToStyleFlg(easyToSetCheck.isChecked());
		flagFilter.setWeddingFlg(weddingCheck.isChecked());

		scrollPosition = 0; // reset scroll position
		refreshList();
	}

	@Override
	public void onScaleEnded(float scaleFactor) {
		AppLog.logDebug(logTag, "onScaleEnd : scale factor : " + scaleFactor);
		// down scale -> increase number of columns, up scale -> decrease
		if (scaleFactor < 1 && sizeBar.getProgress() < sizeBar.getMax()) {
			sizeBar.setProgress(sizeBar.getProgress()+1);
		} else if (scaleFactor > 1 && sizeBar.getProgress() != 0) {
			sizeBar.setProgress(sizeBar.getProgress()-1);
		}
	}
	
	/**
	 * All thirteen fields must be non-empty. The first empty one shows an error and nothing is
	 * saved, so edit mode stays on. On success each value is written to Preferences, and
	 * setEditMode(false) reloads both views and edits from them.
	 */
	private void saveTags() {
		EditText[] editList = {
			tag1Edit, tag11Edit, tag12Edit, tag2Edit, tag21Edit, tag22Edit, tag23Edit, tag3Edit, tag31Edit, tag32Edit, tag33Edit, tag34Edit, tag35Edit
		};
		for (EditText edit : editList) {
			if (FormatUtil.isEmpty(edit)) {
				showErrorRes(R.string.msg_catalog_tag_category_mandate);
				return;
			}
		}
		
		Preferences.setCatalogTag1(tag1Edit.getText().toString());
		Preferences.setCatalogTag11(tag11Edit.getText().toString());
		Preferences.setCatalogTag12(tag12Edit.getText().toString());

		Preferences.setCatalogTag2(tag2Edit.getText().toString());
		Preferences.setCatalogTag21(tag21Edit.getText().toString());
		Preferences.setCatalogTag22(tag22Edit.getText().toString());
		Preferences.setCatalogTag23(tag23Edit.getText().toString());

		Preferences.setCatalogTag3(tag3Edit.getText().toString());
		Preferences.setCatalogTag31(tag31Edit.getText().toString());
		Preferences.setCatalogTag32(tag32Edit.getText().toString());
		Preferences.setCatalogTag33(tag33Edit.getText().toString());
		Preferences.setCatalogTag34(tag34Edit.getText().toString());
		Preferences.setCatalogTag35(tag35Edit.getText().toString());

		setEditMode(false);
	}
	
	/**
	 * Each tag is shown either as its TextView or as its EditText, never both, and both are
	 * reloaded from Preferences on every call. So revert throws away unsaved typing, and entering
	 * edit mode starts from the stored values.
	 */
	private void setEditMode(boolean isEdit) {
		saveButton.setVisibility(isEdit ? View.VISIBLE : View.GONE);
		revertButton.setVisibility(isEdit ? View.VISIBLE : View.GONE);
		editButton.setVisibility(isEdit ? View.GONE : View.VISIBLE);
		
		tag1View.setText(Preferences.getCatalogTag1());
		tag1Edit.setText(Preferences.getCatalogTag1());
		tag11View.setText(Preferences.getCatalogTag11());
		tag11Edit.setText(Preferences.getCatalogTag11());
		tag12View.setText(Preferences.getCatalogTag12());
		tag12Edit.setText(Preferences.getCatalogTag12());
		tag1View.setVisibility(isEdit ? View.GONE : View.VISIBLE);
		tag1Edit.setVisibility(isEdit ? View.VISIBLE : View.GONE);
		tag11View.setVisibility(isEdit ? View.GONE : View.VISIBLE);
		tag11Edit.setVisibility(isEdit ? View.VISIBLE : View.GONE);
		tag12View.setVisibility(isEdit ? View.GONE : View.VISIBLE);
		tag12Edit.setVisibility(isEdit ? View.VISIBLE : View.GONE);
		
		tag2View.setText(Preferences.getCatalogTag2());
		tag2Edit.setText(Preferences.getCatalogTag2());
		tag21View.setText(Preferences.getCatalogTag21());
		tag21Edit.setText(Preferences.getCatalogTag21());
		tag22View.setText(Preferences.getCatalogTag22());
		tag22Edit.setText(Preferences.getCatalogTag22());
		tag23View.setText(Preferences.getCatalogTag23());
		tag23Edit.setText(Preferences.getCatalogTag23());
		tag2View.setVisibility(isEdit ? View.GONE : View.VISIBLE);
		tag2Edit.setVisibility(isEdit ? View.VISIBLE : View.GONE);
		tag21View.setVisibility(isEdit ? View.GONE : View.VISIBLE);
		tag21Edit.setVisibility(isEdit ? View.VISIBLE : View.GONE);
		tag22View.setVisibility(isEdit ? View.GONE : View.VISIBLE);
		tag22Edit.setVisibility(isEdit ? View.VISIBLE : View.GONE);
		tag23View.setVisibility(isEdit ? View.GONE : View.VISIBLE);
		tag23Edit.setVisibility(isEdit ? View.VISIBLE : View.GONE);
		
		tag3View.setText(Preferences.getCatalogTag3());
		tag3Edit.setText(Preferences.getCatalogTag3());
		tag31View.setText(Preferences.getCatalogTag31());
		tag31Edit.setText(Preferences.getCatalogTag31());
		tag32View.setText(Preferences.getCatalogTag32());
		tag32Edit.setText(Preferences.getCatalogTag32());
		tag33View.setText(Preferences.getCatalogTag33());
		tag33Edit.setText(Preferences.getCatalogTag33());
		tag34View.setText(Preferences.getCatalogTag34());
		tag34Edit.setText(Preferences.getCatalogTag34());
		tag35View.setText(Preferences.getCatalogTag35());
		tag35Edit.setText(Preferences.getCatalogTag35());
		tag3View.setVisibility(isEdit ? View.GONE : View.VISIBLE);
		tag3Edit.setVisibility(isEdit ? View.VISIBLE : View.GONE);
		tag31View.setVisibility(isEdit ? View.GONE : View.VISIBLE);
		tag31Edit.setVisibility(isEdit ? View.VISIBLE : View.GONE);
		tag32View.setVisibility(isEdit ? View.GONE : View.VISIBLE);
		tag32Edit.setVisibility(isEdit ? View.VISIBLE : View.GONE);
		tag33View.setVisibility(isEdit ? View.GONE : View.VISIBLE);
		tag33Edit.setVisibility(isEdit ? View.VISIBLE : View.GONE);
		tag34View.setVisibility(isEdit ? View.GONE : View.VISIBLE);
		tag34Edit.setVisibility(isEdit ? View.VISIBLE : View.GONE);
		tag35View.setVisibility(isEdit ? View.GONE : View.VISIBLE);
		tag35Edit.setVisibility(isEdit ? View.VISIBLE : View.GONE);
	}
}
