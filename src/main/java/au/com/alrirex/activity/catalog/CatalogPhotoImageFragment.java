/*
 * A fragment that edits the three photo slots of a StyleOption. Each slot is an ImageView inside a
 * FrameLayout together with a trash icon. In edit mode, a tap on a slot opens one of two paths.
 * The first asks for storage permission, opens the system picker and crops the pick to 3:4. The
 * second opens PhotoSelectActivity, which returns a file path. onActivityResult decodes the result
 * into the slot that was tapped, sets its changed flag and shows its trash icon. saveChanges later
 * deletes the old file of each changed slot and writes the new JPEG, which is then uploaded. It
 * stores the new name, or null, in the StyleOption. In view mode, taps open a zoom dialog, and
 * missing files are downloaded and then shown through onImageDownloaded.
 */
package au.com.alrirex.activity.catalog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import au.com.alrirex.activity.BaseFragment;
import au.com.alrirex.model.StyleOption;
import au.com.alrirex.util.AppConfig;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.CommonUtil;
import au.com.alrirex.util.ImageSyncUtil;
import au.com.alrirex.util.ImageUtil;
import au.com.alrirex.util.PhotoFrameSizer;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import net.tapgroom.R;

public class CatalogPhotoImageFragment extends BaseFragment implements ImageSyncUtil.ImageSyncListener {
	
	StyleOption catalogPhoto;
	
	ImageView photo1View;
	ImageView photo2View;
	ImageView photo3View;
	
	ImageView trashView1;
	ImageView trashView2;
	ImageView trashView3;
	
	TextView clickText1;
	TextView clickText2;
	TextView clickText3;
	
	MaterialButtonToggleGroup modeToggle;

	/**
	 * Set when a slot gets a new picture or is trashed. saveChanges rewrites only the slots that
	 * are flagged, and setEditable(false) clears the flags.
	 */
	boolean photo1Changed = false;
	boolean photo2Changed = false;
	boolean photo3Changed = false;

	/**
	 * Id of the ImageView that was tapped last. It tells the result handler which slot to fill.
	 */
	int selectedViewId;

	/**
	 * Registered in onAttach, early enough for the Activity Result API. Its callback passes the
	 * picked Uri to startCrop.
	 */
	ActivityResultLauncher<Intent> pickImageLauncher;

	/**
	 * uCrop.start(getActivity(), this) sends the result to this fragment's onActivityResult with
	 * UCrop.REQUEST_CROP. The output always goes to the same cache file.
	 */
	private void startCrop(Uri uri) {
		UCrop uCrop = UCrop.of(uri, Uri.fromFile(cropFile()))
				.withAspectRatio(3, 4);
		uCrop.start(getActivity(),this);
	}

	/**
	 * The name is fixed, so each crop overwrites the one before it. onActivityResult reads the
	 * result from this same path.
	 */
	private File cropFile() {
		// write to cacheDir
		return new File(getActivity().getCacheDir(), "cropped");
	}

	View.OnClickListener photoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			selectedViewId = v.getId();
			// The photo toggle takes the gallery path through the permission helper. Any other
			// mode opens PhotoSelectActivity with request code 101, which onActivityResult checks.
			if (modeToggle.getCheckedButtonId() == R.id.toggle_photo) {
				CatalogPhotoPermissionHelper.requestStoragePermission(CatalogPhotoImageFragment.this);
			} else {
				Intent i = new Intent();
				i.setClass(getActivity(), PhotoSelectActivity.class);
				startActivityForResult(i, 101);
			}
		}
	};

	View.OnClickListener trashClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// This relies on the layout: the trash icon's parent is the slot's FrameLayout, and
			// the photo is that frame's first child. A hidden trash icon is how saveChanges
			// recognises an empty slot.
			FrameLayout parent = (FrameLayout) v.getParent();
			ImageView photoView = (ImageView) parent.getChildAt(0);
			photoView.setImageResource(R.drawable.empty_catalog);
			v.setVisibility(View.GONE);
			if (parent.getId() == R.id.FrameLayoutPhoto1) {
				photo1Changed = true;
			}
			if (parent.getId() == R.id.FrameLayoutPhoto2) {
				photo2Changed = true;
			}
			if (parent.getId() == R.id.FrameLayoutPhoto3) {
				photo3Changed = true;
			}
		}
	};

	/**
	 * Writes the view's bitmap as a JPEG into the catalog directory and returns the file name, or
	 * null on an IOException. The view must hold a BitmapDrawable. The slot number comes from the
	 * view id, and any id other than photo1 or photo2 counts as slot 3.
	 */
	private String savePhoto(ImageView iv) {
		Bitmap image = ((BitmapDrawable) iv.getDrawable()).getBitmap();
		int photoNo = 1;
		if(iv.getId() == R.id.photo1) {
			photoNo = 1;
		} else {
			if(iv.getId() == R.id.photo2) {
				photoNo = 2;
			} else {
				photoNo = 3;
			}
		}
	 	
		// new file name for this photo slot
		File targetFile = null;
		String filename = ImageUtil.buildFileName(photoNo, ImageUtil.ImageFormat.JPG);
		targetFile = new File(AppConfig.catalogDir, filename);

		// save file
		OutputStream out = null;
		try {
			File imageDir = new File(AppConfig.catalogDir);
			if(!imageDir.exists()) {
				imageDir.mkdirs();
				AppLog.logDebug("CatalogPhotoImageFragment", imageDir.toString() + " create");
			}
			// The upload in finally runs only when the stream was opened, that is, only after a
			// new file was created. An IOException returns null, and saveChanges then shows an
			// error and returns false.
			if(targetFile.createNewFile()) {
				out = new FileOutputStream(targetFile);
				if (image != null) { 
					// Quality 100. With a null bitmap the new file stays empty but is still
					// uploaded.
					image.compress(Bitmap.CompressFormat.JPEG, 100, out);
				}
			}
		} catch (IOException e) {
			AppLog.logThrowable("CatalogPhotoImageFragment", e);
			return null;
		} finally {
			if(out != null) {
				try{out.close();} catch (Throwable t){/*NOP*/}
				// The upload starts after the stream is closed, so the whole file has been written
				// by then.
				ImageSyncUtil.uploadImageFile(targetFile, ImageSyncUtil.SyncTarget.SYNC_TARGET_CATALOG);
			}
		} 
		return filename;
	}

	private void launchPicker() {
		final Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
				.setType("image/*")
				.addCategory(Intent.CATEGORY_OPENABLE);
		String[] mimeTypes = {"image/jpeg", "image/png"};
		intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
		pickImageLauncher.launch(intent);
	}

	private void bindPhotoClick(ImageView iv, final String fileName) {
		// An empty slot has no click listener in view mode, so tapping it opens no zoom dialog.
		if(CommonUtil.isEmpty(fileName)) {
			iv.setOnClickListener(null);
		} else {
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					File file = new File(AppConfig.catalogDir, fileName);
					// show zoom dialog
					ImageUtil.showZoomDialog(getActivity(), file).show();
				}
			});
		}
	}
	
	private void loadImage(ImageView iv, final String filename) {
		showPhoto(iv, filename, true);
	}

	/**
	 * Decodes the file to the size given in the frame's layout params. When the file is missing
	 * and download is true, it asks ImageSyncUtil to fetch it, and onImageDownloaded calls back
	 * here with download false so the fetch is not repeated. When the file is missing and download
	 * is false, the view is left unchanged. An empty name shows the placeholder.
	 */
	private void showPhoto(ImageView iv, final String filename, boolean download) {
		if(!CommonUtil.isEmpty(filename)) {
			File file = new File(AppConfig.catalogDir, filename);
			if(file.exists()) {
				AppLog.logDebug("CatalogPhotoImageFragment", "width frame : " + ((FrameLayout) photo1View.getParent()).getWidth() + " image : " + photo1View.getWidth() + 
										   " param : " + ((FrameLayout) photo1View.getParent()).getLayoutParams().width);
				iv.setImageBitmap(ImageUtil.decodeScaledBitmap(file.getPath(), ((FrameLayout)iv.getParent()).getLayoutParams().width, ((FrameLayout)iv.getParent()).getLayoutParams().height));
			} else {
				if(download) {
					AppLog.logDebugFormatted("CatalogPhotoImageFragment", "image file not exists : %s", file.getName());
					ImageSyncUtil.downloadImageForTarget(file.getName(), ImageSyncUtil.SyncTarget.SYNC_TARGET_CATALOG, this);
				}
			}
		} else {
				iv.setImageResource(R.drawable.empty_catalog);
		}
	}
	
	/**
	 * Returns false and shows an error if slot 1 is empty or a photo cannot be saved. For each
	 * changed slot it deletes the stored file first, then stores null if the trash icon is hidden,
	 * or else the newly saved name. A file that cannot be deleted is only logged.
	 */
	boolean saveChanges() {
		if(catalogPhoto == null) {
			// The StyleOption may not have been fetched yet, so it is taken from the host
			// activity.
			catalogPhoto = ((CatalogPhotoDetailActivity)getActivity()).catalogPhoto;
		}
		AppLog.logDebug("CatalogPhotoImageFragment","visibility : " + Integer.toString(trashView1.getVisibility()));
		if(trashView1.getVisibility() == View.GONE) {
			showErrorRes(R.string.msg_mandate_main_photo);
			return false;
		}
		
		if(photo1Changed) {
			AppLog.logDebug("CatalogPhotoImageFragment","photo1 was changed");
			if(!CommonUtil.isEmpty(catalogPhoto.getPhoto1())) {
				AppLog.logDebug("CatalogPhotoImageFragment","deleting : " + catalogPhoto.getPhoto1());
				File file = new File(AppConfig.catalogDir, catalogPhoto.getPhoto1());
				if(!file.delete()) {
					AppLog.logError("CatalogPhotoImageFragment", "can not delete file : " + catalogPhoto.getPhoto1());
				}
			}
			if(trashView1.getVisibility() == View.GONE) {
				catalogPhoto.setPhoto1(null);
			} else {
				String saved = savePhoto(photo1View);
				if(saved == null) {
					showErrorRes(R.string.msg_can_not_set_selected_photo);
					return false;
				}
				catalogPhoto.setPhoto1(saved);
			}
		}
		
		if(photo2Changed) {
			if(!CommonUtil.isEmpty(catalogPhoto.getPhoto2())) {
				File file = new File(AppConfig.catalogDir, catalogPhoto.getPhoto2());
				if(!file.delete()) {
					AppLog.logError("CatalogPhotoImageFragment", "can not delete file : " + catalogPhoto.getPhoto2());
				}
			}
			if(trashView2.getVisibility() == View.GONE) {
				catalogPhoto.setPhoto2(null);
			} else {
				String saved = savePhoto(photo2View);
				if(saved == null) {
					showErrorRes(R.string.msg_can_not_set_selected_photo);
					return false;
				}
				catalogPhoto.setPhoto2(saved);
			}
		}

		if(photo3Changed) {
			if(!CommonUtil.isEmpty(catalogPhoto.getPhoto3())){
				File file = new File(AppConfig.catalogDir, catalogPhoto.getPhoto3());
				if(!file.delete()) {
					AppLog.logError("CatalogPhotoImageFragment", "can not delete file : " + catalogPhoto.getPhoto3());
				}
			}
			if(trashView3.getVisibility() == View.GONE) {
				catalogPhoto.setPhoto3(null);
			} else {
				String saved = savePhoto(photo3View);
				if(saved == null) {
					showErrorRes(R.string.msg_can_not_set_selected_photo);
					return false;
				}
				catalogPhoto.setPhoto3(saved);
			}
		}
		
		return true;
	}
	
	void loadPhotos() {
		// A null StyleOption shows the placeholder in all three slots.
		loadImage(photo1View, catalogPhoto != null ? catalogPhoto.getPhoto1() : null);
		loadImage(photo2View, catalogPhoto != null ? catalogPhoto.getPhoto2() : null);
		loadImage(photo3View, catalogPhoto != null ? catalogPhoto.getPhoto3() : null);
	}

	/**
	 * A trash icon is shown only in edit mode and only for a slot that has a stored name. View
	 * mode binds the zoom dialog and clears the changed flags. It reads catalogPhoto, which
	 * onActivityCreated only allows when that field is non-null.
	 */
	void setEditable(boolean isEditable) {	
		clickText1.setVisibility(isEditable ? View.VISIBLE : View.GONE);
		clickText2.setVisibility(isEditable ? View.VISIBLE : View.GONE);
		clickText3.setVisibility(isEditable ? View.VISIBLE : View.GONE);
		trashView1.setVisibility(catalogPhoto != null && isEditable && !CommonUtil.isEmpty(catalogPhoto.getPhoto1()) ? View.VISIBLE : View.GONE);
		trashView2.setVisibility(catalogPhoto != null && isEditable && !CommonUtil.isEmpty(catalogPhoto.getPhoto2()) ? View.VISIBLE : View.GONE);
		trashView3.setVisibility(catalogPhoto != null && isEditable && !CommonUtil.isEmpty(catalogPhoto.getPhoto3()) ? View.VISIBLE : View.GONE);
		modeToggle.setVisibility(isEditable ? View.VISIBLE : View.GONE);

		if (isEditable) {
			photo1View.setOnClickListener(photoClickListener);
			photo2View.setOnClickListener(photoClickListener);
			photo3View.setOnClickListener(photoClickListener);
		} else {
			// bind zoom action
			bindPhotoClick(photo1View, catalogPhoto.getPhoto1());
			bindPhotoClick(photo2View, catalogPhoto.getPhoto2());
			bindPhotoClick(photo3View, catalogPhoto.getPhoto3());

			// reset
			photo1Changed = false;
			photo2Changed = false;
			photo3Changed = false;
		}
	}

	/**
	 * Called by CatalogPhotoPermissionHelper when storage access is available.
	 */
	void onPermissionGranted() {
			launchPicker();
	}

	void showPermissionDenied() {
		Toast.makeText(getActivity(), getString(R.string.msg_need_permission_to_operate), Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onSyncFinished(boolean success) {
		// nothing to do for now
	}

	// showPhoto after download
	@Override
	public void onImageDownloaded(File file) {
		// Compares the downloaded file name with slots 1, 2 and 3 in that order and shows it in
		// the first one that matches.
		if(file != null && file.getName() != null) {
			if(file.getName().equals(catalogPhoto.getPhoto1())) {
				showPhoto(photo1View, file.getName(), false);
			} else {
				if(file.getName().equals(catalogPhoto.getPhoto2())) {
					showPhoto(photo2View, file.getName(), false);
				} else {
					if(file.getName().equals(catalogPhoto.getPhoto3())) {
						showPhoto(photo3View, file.getName(), false);
					}
				}
			}
		}
	}
	
	/**
	 * Takes the StyleOption from the field, then from the host activity, then from the
	 * "catalogPhotoObj" argument. When none of these has one, the fragment opens in edit mode.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		AppLog.logDebug("CatalogPhotoImageFragment", "onActivityCreated");
		if(catalogPhoto == null) {
			catalogPhoto = ((CatalogPhotoDetailActivity)getActivity()).catalogPhoto;
		}
		if(catalogPhoto == null && this.getArguments() != null) {
			AppLog.logDebug("CatalogPhotoImageFragment","get cp  from bundle");
			catalogPhoto = (StyleOption)this.getArguments().getSerializable("catalogPhotoObj");			
		}
		loadPhotos();
		setEditable(catalogPhoto == null);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Accepts only successful results from the cropper or from PhotoSelectActivity (request
		// 101). The cropper's result is read from cropFile(), and request 101's from the
		// "imageFilePath" extra.
		if (resultCode == Activity.RESULT_OK && (requestCode == UCrop.REQUEST_CROP || requestCode == 101)) {
			String path = null;
			if (requestCode == UCrop.REQUEST_CROP) {
				path = cropFile().getPath();
			}
			if (requestCode == 101) {
				path = (String) data.getSerializableExtra("imageFilePath");
			}
			if (CommonUtil.isEmpty(path)){
				showErrorRes(R.string.msg_can_not_set_selected_photo);
				return;
			}

			// Looks up the slot that was tapped before the other activity opened. The method stops
			// with an error if no view has that id.
			ImageView v = (ImageView) rootView.findViewById(selectedViewId);
			if (v == null) {
				showErrorRes(R.string.msg_can_not_set_selected_photo);
				return;
			}
			Bitmap bitmap = ImageUtil.decodeScaledBitmap(path, v.getWidth(), v.getHeight());
			if (bitmap == null) {
				showErrorRes(R.string.msg_can_not_set_selected_photo);
				return;
			}
			v.setImageBitmap(bitmap);
			// Setting the flag and showing the trash icon makes saveChanges treat this slot as
			// filled and write it out.
			if (selectedViewId == R.id.photo1) {
				AppLog.logDebug("CatalogPhotoImageFragment", "enabling phot1ChangeFlg,,,,");
				photo1Changed = true;
				trashView1.setVisibility(View.VISIBLE);
			} else {
				if (selectedViewId == R.id.photo2) {
					photo2Changed = true;
					trashView2.setVisibility(View.VISIBLE);
				} else {
					if (selectedViewId == R.id.photo3) {
						photo3Changed = true;
						trashView3.setVisibility(View.VISIBLE);
					}
				}
			}
		}

	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if(catalogPhoto == null) {
			// The context must be a CatalogPhotoDetailActivity.
			catalogPhoto = ((CatalogPhotoDetailActivity)context).catalogPhoto;
		}

		pickImageLauncher =
				registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
					@Override
					public void onActivityResult(ActivityResult result) {
						// A pick that returns no data Intent, such as a cancel, does nothing.
						if (result.getData() != null) {
							startCrop(result.getData().getData());
						}
					}
				});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppLog.logDebug("CatalogPhotoImageFragment","onCreateView");
        
		rootView = inflater.inflate(R.layout.catalog_photo_detail_image_fragment, container, false);
     	
		if(catalogPhoto == null) {
			catalogPhoto = ((CatalogPhotoDetailActivity)getActivity()).catalogPhoto;
		}
		
		// The frames are sized before the slot views are looked up. showPhoto later decodes to
		// these layout sizes.
		PhotoFrameSizer.adjustPhotoFrames(rootView);

		photo1View = (ImageView)rootView.findViewById(R.id.photo1);
		photo2View = (ImageView)rootView.findViewById(R.id.photo2);
		photo3View = (ImageView)rootView.findViewById(R.id.photo3);
		
		trashView1 = (ImageView)rootView.findViewById(R.id.trash_photo1);
		trashView2 = (ImageView)rootView.findViewById(R.id.trash_photo2);
		trashView3 = (ImageView)rootView.findViewById(R.id.trash_photo3);
		
		trashView1.setOnClickListener(trashClickListener);
		trashView2.setOnClickListener(trashClickListener);
		trashView3.setOnClickListener(trashClickListener);
		
		clickText1 = (TextView)rootView.findViewById(R.id.clickPhotoText1);
		clickText2 = (TextView)rootView.findViewById(R.id.clickPhotoText2);
		clickText3 = (TextView)rootView.findViewById(R.id.clickPhotoText3);

		modeToggle = (MaterialButtonToggleGroup) rootView.findViewById(R.id.image_mode_segment);

		return rootView;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The helper ignores every request code except 1.
		CatalogPhotoPermissionHelper.handlePermissionResult(this, requestCode, grantResults);
	}
}
