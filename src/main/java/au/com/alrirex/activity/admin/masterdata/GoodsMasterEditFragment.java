/*
 * Edits one goods record: bindInputs wires the widgets, fillInputs copies an entity into them,
 * saveEntity validates and writes through GoodsMasterMgr, and clearInputs empties them. A photo
 * comes from the gallery (after storage permission, through pickImageLauncher) or the camera
 * (after camera permission, through a capture URI). Both paths end in a square uCrop step that
 * writes the cache file "cropped". Only a successful crop sets photoChanged, and only then does
 * save copy that file into AppConfig.goodsDir under a new name and upload it. ZXing scans fill the
 * barcode and load a goods with the same code. The category spinner holds a "not classified" entry
 * at index 0 ahead of the active categories.
 */
package au.com.alrirex.activity.admin.masterdata;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.activity.account.ExpenseManagementActivity;
import au.com.alrirex.dao.GoodsMasterMgr;
import au.com.alrirex.dao.GoodsSaleMgr;
import au.com.alrirex.dao.ItemCategoryMgr;
import au.com.alrirex.model.BaseEntity;
import au.com.alrirex.model.Goods;
import au.com.alrirex.model.GoodsCategory;
import au.com.alrirex.util.AppConfig;
import au.com.alrirex.util.AppFlavor;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.IconDrawable;
import au.com.alrirex.util.ImageSyncUtil;
import au.com.alrirex.util.ImageUtil;
import au.com.alrirex.util.widget.TaxRateSpinner;
import au.com.alrirex.util.widget.WidgetUtil;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.tapgroom.R;

public class GoodsMasterEditFragment extends MasterDataEditFragment implements ImageSyncUtil.ImageSyncListener {
    private final String tag = "GoodsMasterEditFragment";

    /**
     * Registered in onAttach, so it exists before any button click can reach launchImagePicker.
     */
    ActivityResultLauncher<Intent> pickImageLauncher;

    TextView goodsIdView;
    Spinner categorySpinner;
    EditText barcodeEdit;
    EditText goodsNameEdit;
    EditText priceEdit;
    EditText stockEdit;
    EditText replenishPointEdit;
    EditText memoEdit;
    EditText commissionRateEdit;

    TaxRateSpinner taxRateSpinner;

    /**
     * hasPhoto compares against this exact object, so the image must hold this same instance while
     * showing the placeholder; bindInputs builds a new one and then calls clearPhoto to keep them
     * matched.
     */
    private static Drawable placeholderDrawable;

    private ImageView goodsImage;
    /**
     * True only after a successful crop; it is reset by fillInputs, clearInputs and the clear
     * button, and tells saveEntity to copy the crop file into place.
     */
    private boolean photoChanged;

    /**
     * The camera branch in onActivityResult is tested after requestCode 1 and UCrop.REQUEST_CROP,
     * so this code must equal neither or those branches would take the result.
     */
    private final int cameraRequestCode = 5015;

    /**
     * Returns null when the goods has no photo name, which is why callers check before deleting;
     * otherwise the file may not exist yet.
     */
    private File getPhotoFile(Goods goods) {
        if (FormatUtil.isEmpty(goods.getPhotoFile())) {
            return null;
        }
        return new File(AppConfig.goodsDir, goods.getPhotoFile());
    }

    /**
     * One fixed cache path is shared by every crop, so each crop overwrites the last one and save
     * copies whatever is there.
     */
    private File getCropFile() {
        return new File(getActivity().getCacheDir(), "cropped");
    }

    /**
     * Identity check: any bitmap set by showPhoto counts as a photo, and only the placeholder
     * counts as none.
     */
    private boolean hasPhoto() {
        return goodsImage.getDrawable() != placeholderDrawable;
    }

    /**
     * Scans every goods from GoodsMasterMgr.list() and skips the record itself by id. For example,
     * saving id 5 named "Shampoo" fails if id 8 also has that exact name. A new record is checked
     * against all goods.
     */
    private boolean isUniqueGoods(Goods goods) {
        List<Goods> gmList = GoodsMasterMgr.list();
        for (Goods gm : gmList) {
            AppLog.logDebug(tag, gm.getName());
            if (!gm.getId().equals(goods.getId()) && gm.getName().equals(goods.getName())) {
                AppLog.logDebug(tag, "already registered name: " + goods.getName());
                return false;
            }
            // Only non-empty stored barcodes are compared, so any number of goods may share a
            // blank barcode.
            if (!gm.getId().equals(goods.getId()) && !FormatUtil.isEmpty(gm.getBarcode()) && gm.getBarcode().equals(goods.getBarcode())) {
                AppLog.logDebug(tag, "already registered barcode: " + goods.getBarcode());
                return false;
            }
        }
        return true;
    }

    private void launchImagePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        String[] mimeTypes = new String[]{"image/jpeg", "image/png"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        pickImageLauncher.launch(intent);
    }

    /**
     * The scanned code is always written into the field. Every goods from listAll() with that
     * barcode is then bound, so when several match, the last one wins. An empty code matches
     * nothing.
     */
    private void onBarcodeScanned(String scanCode) {
        barcodeEdit.setText(scanCode);
        List<Goods> ls = GoodsMasterMgr.listAll();
        for (Goods gm : ls) {
            if (!FormatUtil.isEmpty(scanCode) && scanCode.equals(gm.getBarcode())) {
                bindEntity(gm);
                // on phones, switch to the first page
                if (!BaseApplication.isTablet && getActivity() != null)
                    ((MasterDataActivity) getActivity()).selectPage(0);
            }
        }
    }

    /**
     * Until the view has been laid out, its width and measured width can both be 0, so the photo
     * dimension resource is the last fallback. The bitmap is decoded to fit a square of that size,
     * and tapping it zooms the same file.
     */
    private void showPhoto(File file) {
        int dimension = goodsImage.getWidth();
        if (dimension == 0)
            dimension = goodsImage.getMeasuredWidth();
        if (dimension == 0)
            dimension = getResources().getDimensionPixelSize(R.dimen.goods_photo_edit_size);
        AppLog.logDebugFormatted(tag, "setting goods imag\u3000%d %d %d", goodsImage.getWidth(), goodsImage.getHeight(), dimension);

        goodsImage.setScaleType(ScaleType.CENTER_INSIDE);
        goodsImage.setImageBitmap(ImageUtil.decodeScaledBitmap(file.getPath(), dimension, dimension));
        goodsImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppLog.logDebug(tag, "image clicked");
                ImageUtil.showZoomDialog(getActivity(), file).show();
            }

        });
    }

    /**
     * Removing the click listener stops the zoom dialog from opening on the placeholder, and
     * CENTER keeps the icon at its own size.
     */
    private void clearPhoto() {
        goodsImage.setScaleType(ScaleType.CENTER);
        goodsImage.setImageDrawable(placeholderDrawable);
        goodsImage.setOnClickListener(null);
    }

    @Override
    protected void fillInputs(BaseEntity bean) {
        // Reset first so that a crop made while another record was shown is not saved onto this
        // one.
        photoChanged = false;
        Goods gm = (Goods) bean;
        AppLog.logDebug(tag, "item selected : id : " + gm.getId() + " categoryId: " + gm.getCategoryId());
        goodsIdView.setText(gm.getId().toString());
        barcodeEdit.setText(gm.getBarcode());
        goodsNameEdit.setText(gm.getName());
        priceEdit.setText(FormatUtil.formatNumber(gm.getPrice()));
        // A null stock or replenish point shows as empty text rather than "null".
        stockEdit.setText((gm.getStock() != null) ? gm.getStock().toString() : "");
        replenishPointEdit.setText((gm.getReplenishPoint() != null) ? gm.getReplenishPoint().toString() : "");
        commissionRateEdit.setText(FormatUtil.formatMoney(gm.getCommissionRate()));
        taxRateSpinner.selectTaxRateById(gm.getTaxRateId());
        memoEdit.setText(gm.getMemo());
        if (gm.getCategoryId() == null) {
            categorySpinner.setSelection(0);
        } else {
            // The same query that filled the spinner, minus the placeholder, so list index i maps
            // to spinner position i + 1. If the category is no longer active, nothing matches and
            // the spinner keeps its previous selection.
            List<GoodsCategory> list = ItemCategoryMgr.listActive(1);
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getId().equals(gm.getCategoryId())) {
                    categorySpinner.setSelection(i + 1); // adding not classified
                }
            }
        }
        if (!FormatUtil.isEmpty(gm.getPhotoFile())) {
            File file = getPhotoFile(gm);
            if (file.exists()) {
                AppLog.logDebug(tag, "image width " + goodsImage.getWidth() + " height : " + goodsImage.getHeight());
                showPhoto(file);
            } else {
                AppLog.logDebugFormatted(tag, "file not exists : %s", file.getPath());
                clearPhoto();
                ImageSyncUtil.downloadImageForTarget(file.getName(), ImageSyncUtil.SyncTarget.SYNC_TARGET_GOODS, this);
            }
        } else {
            clearPhoto();
        }
    }

    @Override
    protected void bindInputs(Bundle savedInstanceState) {
        goodsIdView = rootView.findViewById(R.id.goods_id);
        barcodeEdit = rootView.findViewById(R.id.barcode);
        goodsNameEdit = rootView.findViewById(R.id.goods_name);
        priceEdit = rootView.findViewById(R.id.price);
        WidgetUtil.applyNumericInput(priceEdit);
        stockEdit = rootView.findViewById(R.id.stock);
        replenishPointEdit = rootView.findViewById(R.id.replenish_point);
        memoEdit = rootView.findViewById(R.id.memo);
        // commission rate
        commissionRateEdit = rootView.findViewById(R.id.commission_rate);
        // tax rate
        taxRateSpinner = rootView.findViewById(R.id.tax_rate_spinner);
        taxRateSpinner.selectDefaultTaxRate(false);

        categorySpinner = rootView.findViewById(R.id.category_spinner);
        // The placeholder category gets only a name. Saving with it selected stores whatever id a
        // new GoodsCategory holds.
        List<GoodsCategory> list = ItemCategoryMgr.listActive(1);
        GoodsCategory category = new GoodsCategory();
        category.setCategoryName(getString(R.string.not_classified));
        list.add(0, category);
        categorySpinner.setAdapter(new ArrayAdapter<GoodsCategory>(getActivity(), android.R.layout.simple_spinner_dropdown_item, list));

        goodsImage = rootView.findViewById(R.id.goods_image);
        // If storage permission is already held, the picker opens immediately; otherwise the
        // result arrives through onRequestPermissionsResult.
        rootView.findViewById(R.id.photo_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoPermissions.requestStoragePermission(GoodsMasterEditFragment.this);
            }
        });
        rootView.findViewById(R.id.photo_clear).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Leaving photoChanged false makes the next save take the no-photo branch, which
                // deletes the stored file.
                clearPhoto();
                photoChanged = false;
            }
        });
        rootView.findViewById(R.id.camera).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PhotoPermissions.requestCameraPermission(GoodsMasterEditFragment.this);
            }
        });
        // The icon size is 40% of the photo dimension divided by density; e.g. 200 px at density 2
        // gives 100, then 40. clearPhoto follows so the image holds this new instance.
        placeholderDrawable = new IconDrawable("fa-camera", (int) (0.4 * (getResources().getDimension(R.dimen.goods_photo_edit_size) / BaseApplication.density)), Color.GRAY, getActivity());
        clearPhoto();
        rootView.findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // forSupportFragment routes the scan result back to this fragment's
                // onActivityResult, where parseActivityResult picks it out.
                IntentIntegrator intentIntegrator = IntentIntegrator.forSupportFragment(GoodsMasterEditFragment.this);
                intentIntegrator.setBeepEnabled(false);
                intentIntegrator.initiateScan();
            }

        });

        // adding register category button
        rootView.findViewById(R.id.button_category).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ItemCategoryActivity.class);
                intent.putExtra("itemCategoryMode", 1);
                // Request code 1 makes onActivityResult rebuild the category spinner when the
                // category screen returns.
                startActivityForResult(intent, 1);
            }
        });

        // adding cost management link
        ((Button)rootView.findViewById(R.id.cost_link)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), ExpenseManagementActivity.class);
                intent.putExtra("fromGoods", true);

                // Builds "name (category)" and, on a second line, the sale price label with the
                // price; info stays null if both fields are empty.
                String info = null;
                if (!FormatUtil.isEmpty(goodsNameEdit)) {
                    info = goodsNameEdit.getText() + " (" + ((GoodsCategory) categorySpinner.getSelectedItem()).getCategoryName() + ")";
                }
                if (!FormatUtil.isEmpty(priceEdit)) {
                    String placeholder = getString(R.string.single_sale_price) + " : " + priceEdit.getText();
                    if (info == null) {
                        info = placeholder;
                    } else {
                        info = info + "\n" + placeholder;
                    }
                }
                AppLog.logDebug(tag, info);
                intent.putExtra("goodsInfo", info);
                startActivity(intent);
            }
        });

        // The instance is kept across configuration changes, so targetEntity survives and is
        // rebound just below.
        setRetainInstance(true);
        AppLog.logDebugFormatted(tag, "check targetEntity null : %b", (targetEntity == null));
        if (targetEntity != null)
            bindEntity(targetEntity);
    }

    @Override
    protected void saveEntity(boolean isNew) {
        Goods gm = (Goods) targetEntity;
        // Name, price and stock are mandatory; the message lists the missing labels joined by ",
        // ", e.g. name and stock missing gives "name, stock".
        if (FormatUtil.isEmpty(priceEdit) || FormatUtil.isEmpty(goodsNameEdit) || FormatUtil.isEmpty(stockEdit)) {
            String mandate = "";
            if (FormatUtil.isEmpty(goodsNameEdit)) {
                mandate += getString(R.string.goods_name);
            }
            if (FormatUtil.isEmpty(priceEdit)) {
                if (mandate.length() != 0) {
                    mandate += ", ";
                }
                mandate += getString(R.string.price);
            }
            if (FormatUtil.isEmpty(stockEdit)) {
                if (mandate.length() != 0) {
                    mandate += ", ";
                }
                mandate += getString(R.string.stock);
            }
            showError(getString(R.string.msg_mandate_common, mandate));
            return;
        }

        // A price that cannot be parsed is rejected before anything is written to the entity.
        if (FormatUtil.parseEditDouble(priceEdit) == null) {
            showError(getString(R.string.msg_not_valid_common, getString(R.string.price)));
            return;
        }

        // A new record gets a fresh Goods; otherwise targetEntity itself is edited in place.
        if (isNew) {
            gm = new Goods();
        }
        AppLog.logDebug(tag, "newFlg : " + isNew);
        AppLog.logDebug(tag, "gmIsNull : " + (gm == null));
        gm.setCategoryId(((GoodsCategory) categorySpinner.getSelectedItem()).getId());
        AppLog.logDebug(tag, "category id : " + gm.getCategoryId());
        gm.setBarcode(barcodeEdit.getText().toString());
        gm.setName(goodsNameEdit.getText().toString());
        try {
            gm.setPrice(FormatUtil.parseEditDouble(priceEdit));
        } catch (NumberFormatException nfe) {
            showError(getString(R.string.msg_not_valid_common, getString(R.string.price)));
            return;
        }
        gm.setTaxRateId(taxRateSpinner.getSelectedTaxRateId());
        try {
            gm.setStock(FormatUtil.parseEditInteger(stockEdit));
        } catch (NumberFormatException nfe) {
            showError(getString(R.string.msg_not_valid_common, getString(R.string.stock)));
            return;
        }

        try {
            gm.setReplenishPoint(FormatUtil.parseEditInteger(replenishPointEdit));
        } catch (NumberFormatException nfe) {
            showError(getString(R.string.msg_not_valid_common, getString(R.string.refill_point)));
            return;
        }

        try {
            gm.setCommissionRate(FormatUtil.parseEditDouble(commissionRateEdit));
        } catch (NumberFormatException nfe) {
            showError(getString(R.string.msg_not_valid_common, getString(R.string.commission_rate)));
            return;
        }

        gm.setMemo(memoEdit.getText().toString());

        // Runs after the setters because it reads the name, barcode and id from gm.
        if (!isUniqueGoods(gm)) {
            showError(getString(R.string.msg_item_duplicated, FormatUtil.joinArray(new String[]{getString(R.string.barcode), getString(R.string.goods_name)}, ", ")));
            return;
        }

        // The old file is deleted before the crop is copied under a freshly generated name. If the
        // copy fails, the photo name is set to null, so the record ends up with no photo.
        if (photoChanged) {
            if (getPhotoFile(gm) != null) {
                getPhotoFile(gm).delete();
            }
            String fileName = ImageUtil.newFileName(ImageUtil.ImageFormat.JPG);
            AppLog.logDebugFormatted(tag, "setting photoFileName : %s", fileName);
            gm.setPhotoFile(fileName);
            try {
                org.apache.commons.io.FileUtils.copyFile(getCropFile(), getPhotoFile(gm));
                ImageSyncUtil.uploadImageFile(getPhotoFile(gm), ImageSyncUtil.SyncTarget.SYNC_TARGET_GOODS);
            } catch (IOException e) {
                AppLog.logDebugFormatted(tag, "image save failed : %s", e.getMessage());
                gm.setPhotoFile(null);
            }
        } else if (!hasPhoto()) { //check photo is available
            AppLog.logDebug(tag, "photo is empty");
            if (getPhotoFile(gm) != null) {
                getPhotoFile(gm).delete();
                gm.setPhotoFile(null);
            }
        }

        if (isNew) {
            GoodsMasterMgr.insert(gm);
        } else {
            GoodsMasterMgr.update(gm);
        }
        Toast.makeText(getActivity(), R.string.msg_saved, Toast.LENGTH_SHORT).show();
        // After saving, the form is reset by the base class so the next entry starts empty.
        resetForm();
    }

    @Override
    protected boolean canDelete() {
        // Deletion is refused while any sale references this goods, and the message names the
        // goods.
        if (GoodsSaleMgr.listByGoodsId(targetEntity.getId()).size() != 0) {
            showError(String.format(parentDeleteMessage, ((Goods) targetEntity).getName(), getString(R.string.payment_data)));
            return false;
        }
        return true;
    }

    @Override
    protected void deleteEntity() {
        // The photo file is removed before the database row is deleted, and only when a photo name
        // is set.
        File file = getPhotoFile((Goods) targetEntity);
        if (file != null)
            file.delete();
        GoodsMasterMgr.delete(((Goods) targetEntity).getId());
    }

    @Override
    protected void clearInputs() {
        categorySpinner.setSelection(0);
        taxRateSpinner.selectDefaultTaxRate(false);
        goodsIdView.setText("");
        barcodeEdit.setText("");
        goodsNameEdit.setText("");
        priceEdit.setText("");
        stockEdit.setText("");
        replenishPointEdit.setText("");
        memoEdit.setText("");
        commissionRateEdit.setText("");
        clearPhoto();
        photoChanged = false;
    }

    @Override
    protected void inflateLayout(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.goods_master_edit_fragment, container, false);
        // The commission field is only hidden in this flavor; saveEntity still parses
        // commissionRateEdit, which then stays empty.
        if (AppFlavor.isTapPos()) {
            rootView.findViewById(R.id.commission_layout).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivationToggled() {
        // Activation changes are saved at once with a plain update of the current entity.
        GoodsMasterMgr.update((Goods) targetEntity);
    }

    void onScanCompleted(String contents, @SuppressWarnings("unused") String formatName) {
        onBarcodeScanned(contents);
    }

    /**
     * The camera writes to WidgetUtil.getCaptureUri(), and onActivityResult reads that same URI
     * back to start the crop.
     */
    void launchCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, WidgetUtil.getCaptureUri());
        startActivityForResult(cameraIntent, cameraRequestCode);
    }

    void showCameraDenied() {
        Toast.makeText(this.getActivity(), getString(R.string.msg_need_permission_to_operate), Toast.LENGTH_SHORT).show();
    }

    void onStoragePermissionGranted() {
        launchImagePicker();
    }

    void showStorageDenied() {
        Toast.makeText(this.getActivity(), getString(R.string.msg_need_permission_to_operate), Toast.LENGTH_SHORT)
            .show();
    }

    @Override
    public void onImageDownloaded(File file) {
        showPhoto(file);
    }

    @Override
    public void onSyncFinished(boolean failed) {
        //Nothing to do
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        AppLog.logDebugFormatted(tag, "onActivityResult %d %d", requestCode, resultCode);
        // When parseActivityResult returns a result, its contents is taken as a scanned code, or as a cancel
        // when null. The other request codes are reached only when it returns null.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            if (result.getContents() == null) {
                Toast.makeText(getActivity(), "Cancelled", Toast.LENGTH_LONG).show();
            } else {
                onBarcodeScanned(result.getContents());
            }
        } else if (requestCode == 1) {
            // for reloading category spinner
            Integer selectedCategoryId = ((GoodsCategory) categorySpinner.getSelectedItem()).getId();
            AppLog.logDebug(tag, "original selected " + selectedCategoryId);
            List<GoodsCategory> list = ItemCategoryMgr.listActive(1);
            GoodsCategory category = new GoodsCategory();
            category.setCategoryName(getString(R.string.not_classified));
            list.add(0, category);
            categorySpinner.setAdapter(new ArrayAdapter<GoodsCategory>(getActivity(),
                    android.R.layout.simple_spinner_dropdown_item, list));

            // set the selected item
            if (list.size() != 0) {
                for (int i = 1; i < list.size(); i++) {
                    if (list.get(i).getId().equals(selectedCategoryId)) {
                        categorySpinner.setSelection(i);
                    }
                }
            }
        } else if (requestCode == UCrop.REQUEST_CROP) {
            // The crop result covers both photo sources, because the gallery and the camera both
            // go through startCrop.
            handleCropResult(resultCode, intent);
        } else if (requestCode == cameraRequestCode && resultCode == Activity.RESULT_OK) {
            Uri uri = WidgetUtil.getCaptureUri();
            // A cancelled camera result fails the RESULT_OK test and is ignored, leaving the
            // current photo.
            startCrop(uri);
        }
    }

    private void startCrop(Uri uri) {
        // The 1:1 ratio forces a square photo; uCrop delivers the result to this fragment under
        // UCrop.REQUEST_CROP.
        UCrop.of(uri, Uri.fromFile(getCropFile())).withAspectRatio(1.0f, 1.0f).start(getActivity(), this);
    }

    private void handleCropResult(int resultCode, Intent result) {
        // Only a successful crop shows the new photo and marks it for saving; a cancelled crop
        // leaves both the image and photoChanged unchanged.
        if (resultCode == Activity.RESULT_OK) {
            AppLog.logDebug(tag, "setting cropped image");
            showPhoto(getCropFile());
            photoChanged = true;
        } else if (resultCode == UCrop.RESULT_ERROR) {
            Toast.makeText(getActivity(), UCrop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        pickImageLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // A cancelled pick returns no data and is skipped, so no crop starts.
                if (result.getData() != null) {
                    startCrop(result.getData().getData());
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Storage and camera request codes are dispatched by PhotoPermissions.
        PhotoPermissions.handlePermissionResult(this, requestCode, grantResults);
    }

}
