/*
 * A fragment that shows and edits the memo and tag checkboxes of a StyleOption. onCreateView
 * labels the checkboxes with tag names from Preferences. loadInfo copies the model into the
 * widgets, saveInfo copies them back, and setInfoEnabled turns the widgets on or off through
 * BaseActivity. The StyleOption is found the same way as in the image fragment, and the widgets
 * are editable only when none is found.
 */
package au.com.alrirex.activity.catalog;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.activity.BaseFragment;
import au.com.alrirex.model.StyleOption;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.Preferences;

import net.tapgroom.R;

public class CatalogPhotoInfoFragment extends BaseFragment {
	
	/**
	 * The StyleOption being shown. It is filled from the host CatalogPhotoDetailActivity or from
	 * the "catalogPhotoObj" argument.
	 */
	StyleOption catalogPhoto;

	CheckBox mensCheckBox;
	CheckBox ladiesCheckBox;
	
	CheckBox shortCheckBox;
	CheckBox mediumCheckBox;
	CheckBox longCheckBox;

	CheckBox colorCheckBox;
	CheckBox permanentCheckBox;
	CheckBox straightCheckBox;
	CheckBox easyToSetCheckBox;
	CheckBox weddingCheckBox;
	
	EditText memoField;
	
	// load info from catalogPhoto
	void loadInfo() {
		// Fetched from the host activity if it is still missing. When it stays null, the widgets
		// keep their layout defaults.
		if(catalogPhoto == null) {
			catalogPhoto = ((CatalogPhotoDetailActivity)getActivity()).catalogPhoto;
		}
		if(catalogPhoto != null) {
			memoField.setText(catalogPhoto.getMemo());
			mensCheckBox.setChecked(catalogPhoto.isMensFlg());
			ladiesCheckBox.setChecked(catalogPhoto.isLadiesFlg());
			shortCheckBox.setChecked(catalogPhoto.isShortFlg());
			mediumCheckBox.setChecked(catalogPhoto.isMediumFlg());
			longCheckBox.setChecked(catalogPhoto.isLongFlg());
			colorCheckBox.setChecked(catalogPhoto.isColorFlg());
			permanentCheckBox.setChecked(catalogPhoto.isPermanentFlg());
			straightCheckBox.setChecked(catalogPhoto.isStraightFlg());
			easyToSetCheckBox.setChecked(catalogPhoto.isEasyToStyleFlg());
			weddingCheckBox.setChecked(catalogPhoto.isWeddingFlg());
		}
	}
	
	// set info to catalogPhoto
	void saveInfo() {
		// Unlike loadInfo there is no null branch, so a StyleOption must be available here or from
		// the host activity.
		if(catalogPhoto == null) {
			catalogPhoto = ((CatalogPhotoDetailActivity)getActivity()).catalogPhoto;
		}
		catalogPhoto.setMemo(memoField.getText().toString());
		catalogPhoto.setMensFlg(mensCheckBox.isChecked());
		catalogPhoto.setLadiesFlg(ladiesCheckBox.isChecked());
		catalogPhoto.setShortFlg(shortCheckBox.isChecked());
		catalogPhoto.setMediumFlg(mediumCheckBox.isChecked());
		catalogPhoto.setLongFlg(longCheckBox.isChecked());
		catalogPhoto.setColorFlg(colorCheckBox.isChecked());
		catalogPhoto.setPermanentFlg(permanentCheckBox.isChecked());
		catalogPhoto.setStraightFlg(straightCheckBox.isChecked());
		catalogPhoto.setEasyToStyleFlg(easyToSetCheckBox.isChecked());
		// The easy-to-set checkbox maps to the EasyToStyle flag.
		catalogPhoto.setWeddingFlg(weddingCheckBox.isChecked());
	}
	
	void setInfoEnabled(boolean isEnabled) {
		((BaseActivity)getActivity()).setViewsEnabled(isEnabled, memoField,
				mensCheckBox, ladiesCheckBox,
				shortCheckBox, mediumCheckBox, longCheckBox,
				colorCheckBox, permanentCheckBox, straightCheckBox, easyToSetCheckBox, weddingCheckBox);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		AppLog.logDebug("CatalogPhotoInfoFragment", "onActivityCreated");
		if(catalogPhoto == null) {
			catalogPhoto = ((CatalogPhotoDetailActivity)getActivity()).catalogPhoto;
		}
		if(catalogPhoto == null && this.getArguments() != null) {
			AppLog.logDebug("CatalogPhotoInfoFragment","get cp  from bundle");
			catalogPhoto = (StyleOption)this.getArguments().getSerializable("catalogPhotoObj");			
		}
		// Fills the widgets before enabling them, which matches the image fragment. Editing is
		// enabled only when no StyleOption was found.
		loadInfo();
		setInfoEnabled(catalogPhoto == null);
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if(catalogPhoto == null) {
			// The activity must be a CatalogPhotoDetailActivity.
			catalogPhoto = ((CatalogPhotoDetailActivity)activity).catalogPhoto;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		AppLog.logDebug("CatalogPhotoInfoFragment","onCreateView");
		rootView = inflater.inflate(R.layout.catalog_photo_detail_info_fragment, container, false);
		memoField = (EditText)rootView.findViewById(R.id.memo);
		((TextView)rootView.findViewById(R.id.tag_1)).setText(Preferences.getCatalogTag1());
		ladiesCheckBox = (CheckBox)rootView.findViewById(R.id.flg_ladies);
		ladiesCheckBox.setText(Preferences.getCatalogTag11());
		mensCheckBox = (CheckBox)rootView.findViewById(R.id.flg_mens);
		mensCheckBox.setText(Preferences.getCatalogTag12());
		((TextView)rootView.findViewById(R.id.tag_2)).setText(Preferences.getCatalogTag2());
		shortCheckBox = (CheckBox)rootView.findViewById(R.id.flg_short);
		shortCheckBox.setText(Preferences.getCatalogTag21());
		mediumCheckBox = (CheckBox)rootView.findViewById(R.id.flg_medium);
		mediumCheckBox.setText(Preferences.getCatalogTag22());
		longCheckBox = (CheckBox)rootView.findViewById(R.id.flg_long);
		longCheckBox.setText(Preferences.getCatalogTag23());
		((TextView)rootView.findViewById(R.id.tag_3)).setText(Preferences.getCatalogTag3());
		colorCheckBox = (CheckBox)rootView.findViewById(R.id.flg_color);
		colorCheckBox.setText(Preferences.getCatalogTag31());
		permanentCheckBox = (CheckBox)rootView.findViewById(R.id.flg_permanent);
		permanentCheckBox.setText(Preferences.getCatalogTag32());
		straightCheckBox = (CheckBox)rootView.findViewById(R.id.flg_straight);
		straightCheckBox.setText(Preferences.getCatalogTag33());
		easyToSetCheckBox = (CheckBox)rootView.findViewById(R.id.flg_easy_to_set);
		easyToSetCheckBox.setText(Preferences.getCatalogTag34());
		weddingCheckBox = (CheckBox)rootView.findViewById(R.id.flg_wedding);
		weddingCheckBox.setText(Preferences.getCatalogTag35());
		return rootView;
	}
}
