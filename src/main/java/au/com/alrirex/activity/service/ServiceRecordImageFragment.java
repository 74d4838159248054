/*
 * Lets the user fill three customer photo slots and two drawing slots for a booking, and writes
 * those changes to disk and to the booking when saveImages runs. A photo comes from the camera or
 * a content picker, goes through a UCrop 3:4 crop into a cache file, and is held as a bitmap until
 * it is saved. Drawings are made in PainterActivity and passed back and forth through the static
 * BaseApplication.logoBitmap and iconBitmap. Each slot's trash icon visibility is shared state
 * that tells the save methods whether that slot is filled or cleared. Missing files are fetched
 * through ImageSyncUtil and drawn when onImageDownloaded fires, and a completed service turns
 * every slot into a read-only zoom preview.
 */
package au.com.alrirex.activity.service;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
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

import au.com.alrirex.BaseApplication;
import au.com.alrirex.activity.BaseFragment;
import au.com.alrirex.activity.service.drawing.PainterActivity;
import au.com.alrirex.model.Booking;
import au.com.alrirex.util.AppConfig;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.ImageSyncUtil;
import au.com.alrirex.util.ImageUtil;
import au.com.alrirex.util.PhotoFrameSizer;
import au.com.alrirex.util.widget.WidgetUtil;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import net.tapgroom.R;

public class ServiceRecordImageFragment extends BaseFragment implements ImageSyncUtil.ImageSyncListener {

    private static final String TAG = "ServiceRecordImageFragment";

    /**
     * onActivityResult matches this code to send the captured image, stored at
     * WidgetUtil.getCaptureUri(), on to the crop step.
     */
    private final int cameraRequestCode = 5015;

    /**
     * View id of the photo slot tapped last. It survives the camera, picker and crop round trips,
     * and onActivityResult reads it to choose the slot and bitmap to fill, so only one photo can
     * be in progress at a time.
     */
    private int currentPhotoId;
    /**
     * View id of the drawing slot tapped last; it chooses which slot to refresh when
     * PainterActivity returns with request code 1.
     */
    private int drawingViewId;
    /**
     * Set from the host activity in onAttach and onCreateView. onActivityCreated falls back to the
     * "bookingObj" fragment argument when the activity has none. Its photo and drawing names are
     * read to display images and rewritten by the save methods.
     */
    private Booking booking;

    private ImageView photo1View;
    private ImageView photo2View;
    private ImageView photo3View;
    private ImageView drawing1View;
    private ImageView drawing2View;

    /**
     * Cropped photos not yet written to disk. Null means there is no new image, and savePhoto then
     * keeps or deletes the stored file based on the trash icon.
     */
    private Bitmap photo1Bitmap;
    private Bitmap photo2Bitmap;
    private Bitmap photo3Bitmap;

    /**
     * Trash icons also act as slot state: VISIBLE means the slot holds an image, and GONE means it
     * is empty or was cleared.
     */
    private ImageView trashPhoto1View;
    private ImageView trashPhoto2View;
    private ImageView trashPhoto3View;
    private ImageView trashDrawing1View;
    private ImageView trashDrawing2View;

    private TextView clickPhotoText1;
    private TextView clickPhotoText2;
    private TextView clickPhotoText3;

    /**
     * Chooses between camera and picker for photo taps; onCreateView sets camera as the default.
     */
    private MaterialButtonToggleGroup imageModeToggle;

    /**
     * Loaded on first use and cached, so every reset to a placeholder reuses the same Drawable.
     */
    private Drawable emptyDrawingDrawable;
    private Drawable emptyPhotoDrawable;

    /**
     * The zoom preview that is currently open or was opened last; a new one is built only when
     * none is showing.
     */
    private Dialog zoomDialog;

    /**
     * Registered in onAttach, so it is ready before any slot can be tapped; its callback sends the
     * picked URI to cropImage.
     */
    ActivityResultLauncher<Intent> pickImageLauncher;

    /**
     * Starts UCrop with a fixed 3:4 aspect ratio and writes the output to the cache file. Because
     * this fragment is passed to start, the result comes back to onActivityResult under
     * UCrop.REQUEST_CROP.
     */
    private void cropImage(Uri inputUri) {
        Uri outputUri = Uri.fromFile(getCropFile());
        UCrop.of(inputUri, outputUri).withAspectRatio(3, 4).start(getActivity(), this);
    }

    /**
     * One shared crop output file in the cache directory. Each crop overwrites it, and
     * onActivityResult decodes from this same path.
     */
    private File getCropFile() {
        return new File(getActivity().getCacheDir(), "cropped");
    }

    private Drawable getEmptyDrawingDrawable() {
        if (emptyDrawingDrawable == null) {
            emptyDrawingDrawable = getResources().getDrawable(R.drawable.empty_drawing);
        }
        return emptyDrawingDrawable;
    }

    private Drawable getEmptyPhotoDrawable() {
        if (emptyPhotoDrawable == null) {
            emptyPhotoDrawable = getResources().getDrawable(R.drawable.empty_photo);
        }
        return emptyPhotoDrawable;
    }

    /**
     * An empty name returns null, which removes any click listener, so an empty slot does nothing
     * in read-only mode. Otherwise a tap zooms the file in customerDir for photos or drawingDir
     * for drawings. The file is fixed when the listener is built, so it reflects the booking's
     * names at the time updateViewState ran.
     */
    private View.OnClickListener createPreviewListener(String fileName, boolean isCustomer) {
        AppLog.logDebug(TAG, "setUpImage :" + fileName);
        if (FormatUtil.isEmpty(fileName)) return null;
        final File file = new File(isCustomer ? AppConfig.customerDir : AppConfig.drawingDir, fileName);
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the earlier dialog is still showing it is reused and shown again;
                // otherwise a new dialog is built for this listener's file.
                if (zoomDialog == null || !zoomDialog.isShowing()) {
                    zoomDialog = ImageUtil.showZoomDialog(getActivity(), file);
                }
                zoomDialog.show();
            }
        };
    }

    /**
     * A hidden trash icon means the slot was cleared or never filled. The stored file is then
     * deleted, and the booking field is cleared.
     */
    private void saveDrawing(Bitmap b, int drawingNo) {
        // && binds tighter than ||, so each clause pairs a slot number with its own trash icon;
        // for example, drawingNo 2 with trashDrawing2View GONE takes this branch.
        if (((drawingNo == 1) && (trashDrawing1View.getVisibility() != View.VISIBLE))
                || (drawingNo == 2) && (trashDrawing2View.getVisibility() != View.VISIBLE)) {  // drawing empty
            AppLog.logDebug(TAG, "empty image :" + drawingNo);
            // A null stored name means no file was ever saved for the slot, so there is nothing to
            // delete or clear.
            if (drawingNo == 1) {
                if (booking.getDrawing1() != null) {
                    File old = new File(AppConfig.drawingDir, booking.getDrawing1());
                    old.delete();
                    booking.setDrawing1(null);
                }
            } else {
                if (booking.getDrawing2() != null) {
                    File old = new File(AppConfig.drawingDir, booking.getDrawing2());
                    old.delete();
                    booking.setDrawing2(null);
                }
            }
            return;
        }
        // A visible trash icon with a null bitmap writes nothing, and the booking keeps its
        // current drawing name.
        if (b != null) {
            File f = new File(AppConfig.drawingDir, ImageUtil.buildFileName(drawingNo, ImageUtil.ImageFormat.PNG));
            OutputStream out = null;
            try {
                out = new FileOutputStream(f);
                // PNG is lossless, so Android ignores the quality value of 75 here.
                b.compress(Bitmap.CompressFormat.PNG, 75, out);
            } catch (IOException e) {
                AppLog.logException(e);
                showErrorRes(R.string.msg_can_not_set_selected_photo);
                // A write failure reports the error and returns before the booking changes, so the
                // old name and its file stay in place.
                return;
            } finally {
                try {
                    if (out != null) out.close();
                } catch (Throwable ignore) {
                }
            }
            // The old name is read before the setter replaces it. The old file is then deleted
            // only when its name differs from the file just written, so a repeated name never
            // removes the new drawing.
            String oldName = drawingNo == 1 ? booking.getDrawing1() : booking.getDrawing2();
            if (drawingNo == 1) {
                booking.setDrawing1(f.getName());
            } else if (drawingNo == 2) {
                booking.setDrawing2(f.getName());
            }
            if (!FormatUtil.isEmpty(oldName) && !oldName.equals(f.getName())) {
                new File(AppConfig.drawingDir, oldName).delete();
            }
            AppLog.logDebug(TAG, "saved drawing NO: " + drawingNo);
            // The upload starts only after the booking holds the new name.
            ImageSyncUtil.uploadImageFile(f, ImageSyncUtil.SyncTarget.SYNC_TARGET_DRAWING);
        }
    }

    /**
     * Decides each slot from the trash icon and the pending bitmap. GONE deletes the stored file
     * and clears the field; VISIBLE with no bitmap keeps the stored file; a bitmap writes a new
     * JPEG, records its name, uploads it and then deletes the old file. An IOException from
     * createNewFile or from the write reaches saveImages, which stops saving the remaining photos.
     */
    private void savePhoto(Bitmap b, int photoNo) throws IOException {

        if (b == null) AppLog.logDebug(TAG, "bitmap null : " + photoNo);

        String oldFileName = null;
        // Every photoNo other than 1 or 2 is handled as slot 3.
        int visibility = View.GONE;
        if (photoNo == 1) {
            visibility = trashPhoto1View.getVisibility();
            if (booking != null) {
                oldFileName = booking.getPhoto1();
            }
        } else if (photoNo == 2) {
            visibility = trashPhoto2View.getVisibility();
            if (booking != null) {
                oldFileName = booking.getPhoto2();
            }
        } else {
            visibility = trashPhoto3View.getVisibility();
            if (booking != null) {
                oldFileName = booking.getPhoto3();
            }
        }

        // A cleared slot with no stored name changes nothing, because only an existing name leads
        // to a delete.
        if (booking != null && visibility == View.GONE) {
            if (!FormatUtil.isEmpty(oldFileName)) {
                File old = new File(AppConfig.customerDir, oldFileName);
                old.delete();
                AppLog.logDebug(TAG, "delete file : " + oldFileName);
                if (photoNo == 1) {
                    booking.setPhoto1(null);
                } else if (photoNo == 2) {
                    booking.setPhoto2(null);
                } else {
                    booking.setPhoto3(null);
                }
            }
        } else if (booking != null && visibility == View.VISIBLE && b == null) {
            AppLog.logDebug(TAG, "keeping original file... : " + photoNo);
        } else if (b != null) {
            // save image as jpeg if bitmap is not null
            File f = new File(AppConfig.customerDir, ImageUtil.buildFileName(photoNo, ImageUtil.ImageFormat.JPG));
            // The JPEG is written at quality 75 only when createNewFile reports that it created a
            // new file.
            if (f.createNewFile()) {
                OutputStream out = null;
                try {
                    out = new FileOutputStream(f);
                    b.compress(Bitmap.CompressFormat.JPEG, 75, out);
                } finally {
                    try {
                        if (out != null) out.close();
                    } catch (Throwable ignore) {
                    }
                }
            }
            // The new name is recorded in the booking before the upload starts and before the old
            // file is deleted.
            if (photoNo == 1) booking.setPhoto1(f.getName());
            else if (photoNo == 2) booking.setPhoto2(f.getName());
            else booking.setPhoto3(f.getName());
            AppLog.logDebug(TAG, "copied newly taken photo... : " + photoNo);
            ImageSyncUtil.uploadImageFile(f, ImageSyncUtil.SyncTarget.SYNC_TARGET_CUSTOMER);
            // delete old photo
            if (booking != null && !FormatUtil.isEmpty(oldFileName)) {
                // The previous file is deleted only after the booking points at the new one.
                File old = new File(AppConfig.customerDir, oldFileName);
                old.delete();
                AppLog.logDebug(TAG, "delete file : " + oldFileName);
            }
        }
    }

    /**
     * Remembers the tapped slot and routes by the mode toggle. Camera mode needs a camera feature
     * and then camera permission; any other mode goes through storage permission to the picker.
     * Both paths end in cropImage.
     */
    private class PhotoClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            currentPhotoId = v.getId();
            AppLog.logDebug(TAG, "currentPhotoId : " + currentPhotoId);
            if (imageModeToggle.getCheckedButtonId() == R.id.mode_camera) {
                // A rear camera or a front camera is enough; a device with neither gets an error
                // instead of a permission prompt.
                if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)
                        || getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
                    PhotoPermissions.requestCameraPermission(ServiceRecordImageFragment.this);
                } else {
                    showErrorRes(R.string.msg_device_no_camera);
                }
            } else {
                PhotoPermissions.requestStoragePermission(ServiceRecordImageFragment.this);
            }
        }
    }

    /**
     * Clears the in-memory image of the tapped slot, shows the placeholder and hides the icon,
     * which the save methods later read as a request to delete. Drawing slots clear the shared
     * BaseApplication bitmaps. A trash id not listed here only resets to the photo placeholder.
     */
    private View.OnClickListener trashClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int resource;
            if (v.getId() == R.id.trash_photo1) {
                photo1Bitmap = null;
                resource = R.drawable.empty_photo;
            } else if (v.getId() == R.id.trash_photo2) {
                photo2Bitmap = null;
                resource = R.drawable.empty_photo;
            } else if (v.getId() == R.id.trash_photo3) {
                photo3Bitmap = null;
                resource = R.drawable.empty_photo;
            } else if (v.getId() == R.id.trash_drawing1) {
                BaseApplication.logoBitmap = null;
                resource = R.drawable.empty_drawing;
            } else if (v.getId() == R.id.trash_drawing2) {
                BaseApplication.iconBitmap = null;
                resource = R.drawable.empty_drawing;
            } else {
                resource = R.drawable.empty_photo;
            }
            // Assumes each trash icon sits in a FrameLayout whose first child is that slot's image
            // view.
            FrameLayout fl = (FrameLayout) v.getParent();
            ((ImageView) fl.getChildAt(0)).setImageResource(resource);
            v.setVisibility(View.GONE);
        }
    };

    /**
     * With enabled true, the hints and mode toggle are shown, trash icons appear only where the
     * booking stores a name, and taps open the camera, the picker or the painter. With enabled
     * false, all of these are hidden and taps become zoom previews.
     */
    void updateViewState(boolean enabled) {
        int visibility = enabled ? View.VISIBLE : View.GONE;
        clickPhotoText1.setVisibility(visibility);
        clickPhotoText2.setVisibility(visibility);
        clickPhotoText3.setVisibility(visibility);
        trashPhoto1View.setVisibility(enabled && !FormatUtil.isEmpty(booking.getPhoto1()) ? View.VISIBLE : View.GONE);
        trashPhoto2View.setVisibility(enabled && !FormatUtil.isEmpty(booking.getPhoto2()) ? View.VISIBLE : View.GONE);
        trashPhoto3View.setVisibility(enabled && !FormatUtil.isEmpty(booking.getPhoto3()) ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.clickDrawingText1).setVisibility(visibility);
        rootView.findViewById(R.id.clickDrawingText2).setVisibility(visibility);
        trashDrawing1View.setVisibility(enabled && !FormatUtil.isEmpty(booking.getDrawing1()) ? View.VISIBLE : View.GONE);
        trashDrawing2View.setVisibility(enabled && !FormatUtil.isEmpty(booking.getDrawing2()) ? View.VISIBLE : View.GONE);
        imageModeToggle.setVisibility(visibility);
        // Each PhotoClickListener tells slots apart by view id, so a new one per slot behaves the
        // same as a shared one.
        photo1View.setOnClickListener(enabled ? new PhotoClickListener() : createPreviewListener(booking.getPhoto1(), true));
        photo2View.setOnClickListener(enabled ? new PhotoClickListener() : createPreviewListener(booking.getPhoto2(), true));
        photo3View.setOnClickListener(enabled ? new PhotoClickListener() : createPreviewListener(booking.getPhoto3(), true));
        drawing1View.setOnClickListener(enabled ? drawingClickListener : createPreviewListener(booking.getDrawing1(), false));
        drawing2View.setOnClickListener(enabled ? drawingClickListener : createPreviewListener(booking.getDrawing2(), false));
    }

    /**
     * Passes the booking and a slot number to PainterActivity with request code 1. The finished
     * drawing comes back through BaseApplication bitmaps, not through the result intent.
     */
    private View.OnClickListener drawingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            drawingViewId = v.getId();
            Intent i = new Intent();
            i.putExtra("booking", booking);
            // Any view other than drawing1 is sent as drawing 2.
            i.putExtra("drawingNo", drawingViewId == R.id.drawing1 ? 1 : 2);
            i.setClass(getActivity(), PainterActivity.class);
            startActivityForResult(i, 1);
        }
    };

    void showPermissionDenied() {
        Toast.makeText(getActivity(), getString(R.string.msg_need_permission_to_operate), Toast.LENGTH_SHORT).show();
    }

    /**
     * Called by PhotoPermissions once storage permission is held.
     */
    void openImagePicker() {
        launchContentPicker();
    }

    /**
     * Uses ACTION_GET_CONTENT with CATEGORY_OPENABLE so the chosen item can be opened as a stream;
     * the result goes to the callback registered in onAttach.
     */
    private void launchContentPicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png"});
        pickImageLauncher.launch(intent);
    }

    /**
     * The camera app writes to the capture URI, and onActivityResult crops that same URI once
     * cameraRequestCode returns RESULT_OK.
     */
    void launchCamera() {
        Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, WidgetUtil.getCaptureUri());
        startActivityForResult(photoIntent, cameraRequestCode);
    }

    /**
     * The first display of a slot, so download is true and a missing file triggers a fetch.
     */
    private void loadImage(ImageView view, ImageView trashView, String filename, boolean isCustomer) {
        displayImage(view, trashView, filename, isCustomer, true);
    }

    /**
     * Compares the downloaded name with the booking's five names in order and redraws the first
     * slot that matches. download is false so that a file still missing cannot start another
     * fetch. Names that match no slot are ignored.
     */
    @Override
    public void onImageDownloaded(File file) {

        if (file.getName().equals(booking.getPhoto1())) {
            displayImage(photo1View, trashPhoto1View, file.getName(), true, false);
        } else if (file.getName().equals(booking.getPhoto2())) {
            displayImage(photo2View, trashPhoto2View, file.getName(), true, false);
        } else if (file.getName().equals(booking.getPhoto3())) {
            displayImage(photo3View, trashPhoto3View, file.getName(), true, false);
        } else if (file.getName().equals(booking.getDrawing1())) {
            displayImage(drawing1View, trashDrawing1View, file.getName(), false, false);
        } else if (file.getName().equals(booking.getDrawing2())) {
            displayImage(drawing2View, trashDrawing2View, file.getName(), false, false);
        }
    }

    /**
     * Scales an existing file to the slot frame and returns with the trash icon unchanged. An
     * empty name or a missing file ends on the placeholder with the trash icon hidden; a missing
     * file may also start a download first.
     */
    private void displayImage(ImageView view, ImageView trashView, String filename,
                              boolean isCustomer, boolean download) {
        if (!FormatUtil.isEmpty(filename)) {
            File f = new File(isCustomer ? AppConfig.customerDir : AppConfig.drawingDir, filename);
            if (f.exists()) {
                AppLog.logDebug(TAG, "width frame : " + ((FrameLayout) view.getParent()).getWidth()
                        + " image : " + view.getWidth()
                        + " param : " + ((FrameLayout) view.getParent()).getLayoutParams().width
                );
                // The target size comes from the parent FrameLayout's layout params, because
                // measured widths are 0 until layout has run.
                view.setImageBitmap(ImageUtil.decodeScaledBitmap(f.getPath(), ((FrameLayout) view.getParent()).getLayoutParams().width, ((FrameLayout) view.getParent()).getLayoutParams().height));
                // Drawings also decode a full-size copy into the shared bitmap for their slot,
                // which saveImages later passes to saveDrawing.
                if (!isCustomer) {
                    if (view.getId() == R.id.drawing1) {
                        BaseApplication.logoBitmap = BitmapFactory.decodeFile(f.getPath());
                    } else {
                        BaseApplication.iconBitmap = BitmapFactory.decodeFile(f.getPath());
                    }
                }
                return;
            } else {
                // A missing drawing file clears its shared bitmap, so saveDrawing receives null
                // for that slot.
                if (!isCustomer) {
                    if (view.getId() == R.id.drawing1) {
                        BaseApplication.logoBitmap = null;
                    } else {
                        BaseApplication.iconBitmap = null;
                    }
                }
                // When the download finishes, onImageDownloaded redraws the slot.
                if (download) {
                    AppLog.logDebugFormatted(TAG, "image file not exists : %s", f.getName());
                    ImageSyncUtil.downloadImageForTarget(f.getName(), isCustomer ? ImageSyncUtil.SyncTarget.SYNC_TARGET_CUSTOMER : ImageSyncUtil.SyncTarget.SYNC_TARGET_DRAWING, this);
                }
            }
        }
        // The placeholder stays until onImageDownloaded redraws the slot with the fetched file.
        view.setImageDrawable(isCustomer ? getEmptyPhotoDrawable() : getEmptyDrawingDrawable());
        trashView.setVisibility(View.GONE);
    }

    /**
     * Photos are saved first, then drawings. An IOException stops the remaining photos, but the
     * catch comes before the drawing calls, so drawings are still saved.
     */
    void saveImages() {
        try {
            savePhoto(photo1Bitmap, 1);
            savePhoto(photo2Bitmap, 2);
            savePhoto(photo3Bitmap, 3);
            AppLog.logDebug(TAG, "Photo1/2/3 " + booking.getPhoto1() + " " + booking.getPhoto2() + " " + booking.getPhoto3());
        } catch (FileNotFoundException e) {
            AppLog.logThrowable(TAG, e);
        } catch (IOException e) {
            AppLog.logThrowable(TAG, e);
        }
        // logoBitmap belongs to drawing 1 and iconBitmap to drawing 2, matching how displayImage
        // and the painter result assign them.
        saveDrawing(BaseApplication.logoBitmap, 1);
        saveDrawing(BaseApplication.iconBitmap, 2);
    }

    /**
     * Download completion is handled per file in onImageDownloaded.
     */
    @Override
    public void onSyncFinished(boolean result) {
        // no implementation
    }

    /**
     * Resolves the booking, loads all five slots, and only then calls updateViewState, so
     * listeners and trash icons reflect the booking; a completed service makes the screen
     * read-only.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        AppLog.logDebug(TAG, "onActivityCreated");

        ServiceRecordActivity activity = (ServiceRecordActivity) getActivity();
        booking = activity.booking;
        // The casts here and in onAttach and onCreateView assume the host is a
        // ServiceRecordActivity.
        if (booking == null) {
            AppLog.logDebug(TAG, "get booking from bundle");
            booking = (Booking) getArguments().getSerializable("bookingObj");
        }

        loadImage(photo1View, trashPhoto1View, booking.getPhoto1(), true);
        loadImage(photo2View, trashPhoto2View, booking.getPhoto2(), true);
        loadImage(photo3View, trashPhoto3View, booking.getPhoto3(), true);
        loadImage(drawing1View, trashDrawing1View, booking.getDrawing1(), false);
        loadImage(drawing2View, trashDrawing2View, booking.getDrawing2(), false);
        updateViewState(!booking.isServiceComplete());
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Handles three flows. A camera result goes on to cropping. A crop result is decoded at the
     * tapped view's current size, shown, and kept as that slot's pending bitmap with its trash
     * icon shown. A painter result (code 1) refreshes the drawing slot.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == UCrop.REQUEST_CROP) {
            AppLog.logDebug(TAG, "return from image select");
            if (resultCode == Activity.RESULT_OK) {
                // currentPhotoId is still the slot tapped before the camera or picker opened.
                ImageView view = rootView.findViewById(currentPhotoId);
                Bitmap b = ImageUtil.decodeScaledBitmap(getCropFile().getPath(), view.getWidth(), view.getHeight());
                // When decoding fails, an error is shown and the slot and its pending bitmap stay
                // as they were.
                if (b != null) {
                    view.setImageBitmap(b);
                } else {
                    showErrorRes(R.string.msg_can_not_set_selected_photo);
                    return;
                }
                if (currentPhotoId == R.id.photo1) {
                    photo1Bitmap = b;
                    rootView.findViewById(R.id.trash_photo1).setVisibility(View.VISIBLE);
                } else if (currentPhotoId == R.id.photo2) {
                    photo2Bitmap = b;
                    rootView.findViewById(R.id.trash_photo2).setVisibility(View.VISIBLE);
                } else if (currentPhotoId == R.id.photo3) {
                    photo3Bitmap = b;
                    rootView.findViewById(R.id.trash_photo3).setVisibility(View.VISIBLE);
                }
            } else if (resultCode == UCrop.RESULT_ERROR) {
                // UCrop.getError reads the crop failure's Throwable from the result intent.
                Throwable cropError = UCrop.getError(data);
                Toast.makeText(getActivity(), cropError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 1) { // from PainterActivity
            // A cancelled painter leaves the slot and its trash icon untouched.
            if (resultCode == Activity.RESULT_OK) {
                if (drawingViewId == R.id.drawing1) {
                    drawing1View.setImageBitmap(BaseApplication.logoBitmap);
                    trashDrawing1View.setVisibility(View.VISIBLE);
                } else if (drawingViewId == R.id.drawing2) {
                    drawing2View.setImageBitmap(BaseApplication.iconBitmap);
                    trashDrawing2View.setVisibility(View.VISIBLE);
                }
            }
        } else if (requestCode == cameraRequestCode && resultCode == Activity.RESULT_OK) { // camera
            // The camera wrote its image to the capture URI, so that same URI is cropped.
            cropImage(WidgetUtil.getCaptureUri());
        }
    }

    /**
     * Registration happens here because AndroidX rejects registerForActivityResult once the
     * fragment is created.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Keeps a booking already set and otherwise takes the host activity's booking.
        if (booking == null) booking = ((ServiceRecordActivity) context).booking;

        pickImageLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // A cancelled picker returns no data intent, so nothing is cropped.
                        if (result.getData() != null) {
                            cropImage(result.getData().getData());
                        }
                    }
                });
    }

    /**
     * Inflates the layout, lets PhotoFrameSizer size the frames, binds every slot and trash view,
     * and wires the trash listener. The slot click listeners are set later, in updateViewState.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.logDebug(TAG, "onCreateView");
        rootView = inflater.inflate(
                R.layout.service_record_image_fragment,
                container,
                false
        );

        // This may be null; onActivityCreated then falls back to the fragment arguments.
        booking = ((ServiceRecordActivity) getActivity()).booking;

        // photo, drawing frame size
        PhotoFrameSizer.adjustPhotoFrames(rootView);

        // photo view
        photo1View = (ImageView) rootView.findViewById(R.id.photo1);
        photo2View = (ImageView) rootView.findViewById(R.id.photo2);
        photo3View = (ImageView) rootView.findViewById(R.id.photo3);
        drawing1View = (ImageView) rootView.findViewById(R.id.drawing1);
        drawing2View = (ImageView) rootView.findViewById(R.id.drawing2);

        // trash view
        trashPhoto1View = (ImageView) rootView.findViewById(R.id.trash_photo1);
        trashPhoto2View = (ImageView) rootView.findViewById(R.id.trash_photo2);
        trashPhoto3View = (ImageView) rootView.findViewById(R.id.trash_photo3);
        trashDrawing1View = (ImageView) rootView.findViewById(R.id.trash_drawing1);
        trashDrawing2View = (ImageView) rootView.findViewById(R.id.trash_drawing2);

        // add listener to trash
        trashPhoto1View.setOnClickListener(trashClickListener);
        trashPhoto2View.setOnClickListener(trashClickListener);
        trashPhoto3View.setOnClickListener(trashClickListener);
        trashDrawing1View.setOnClickListener(trashClickListener);
        trashDrawing2View.setOnClickListener(trashClickListener);

        // toggle buttons
        imageModeToggle = rootView.findViewById(R.id.image_mode_segment);
        // check runs before the listener below is added, so the first hint text comes from the
        // layout rather than from the listener.
        imageModeToggle.check(R.id.mode_camera);


        clickPhotoText1 = (TextView) rootView.findViewById(R.id.clickPhotoText1);
        clickPhotoText2 = (TextView) rootView.findViewById(R.id.clickPhotoText2);
        clickPhotoText3 = (TextView) rootView.findViewById(R.id.clickPhotoText3);
        // Only the newly checked button changes the hints: camera shows the take-photo text, and
        // any other button shows the select-photo text.
        imageModeToggle.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                if (isChecked) {
                    if (checkedId == R.id.mode_camera) {
                        clickPhotoText1.setText(R.string.take_photo_text);
                        clickPhotoText2.setText(R.string.take_photo_text);
                        clickPhotoText3.setText(R.string.take_photo_text);
                    } else {
                        clickPhotoText1.setText(R.string.select_photo_text);
                        clickPhotoText2.setText(R.string.select_photo_text);
                        clickPhotoText3.setText(R.string.select_photo_text);
                    }
                }
            }
        });
        return rootView;
    }

    /**
     * Hands the answer to PhotoPermissions, which goes on to the camera or the picker when
     * permission is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PhotoPermissions.handlePermissionResult(this, requestCode, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
