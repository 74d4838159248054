/*
 * Builds the form for one expense, filled from the "expense" extra or from the goods and
 * commission extras, and saves it through ExpenseMgr or deletes it. A receipt from the camera or
 * the picker is first copied into the cache directory as receipt.jpg and kept in pendingReceipt.
 * Only save copies it into AppConfig.expenseDir under a new name, removes the old receipt file and
 * queues an upload. The camera and pick buttons go through ExpensePermissions, and
 * onRequestPermissionsResult hands the answer back to it, which leads to captureImage,
 * onPickImageClicked or a denied toast.
 */
package au.com.alrirex.activity.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.activity.admin.masterdata.ItemCategoryActivity;
import au.com.alrirex.dao.ExpenseMgr;
import au.com.alrirex.dao.ItemCategoryMgr;
import au.com.alrirex.dao.TaxRateMgr;
import au.com.alrirex.model.Expense;
import au.com.alrirex.model.GoodsCategory;
import au.com.alrirex.model.TaxRate;
import au.com.alrirex.util.AppConfig;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.ImageSyncUtil;
import au.com.alrirex.util.ImageUtil;
import au.com.alrirex.util.widget.DatePickerUtil;
import au.com.alrirex.util.widget.WidgetUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.tapgroom.R;

/**
 * Adds or edits one expense. The "expense" extra selects edit mode. The goods and commission
 * screens reach this screen through ExpenseManagementActivity with "fromGoods"/"goodsInfo" or
 * "fromCommission"/"commissionVal"/"commissionExp", which prefill a new expense. A saved or
 * deleted expense returns RESULT_OK.
 */
public class ExpenseEditActivity extends BaseActivity {

	/**
	 * Request codes let onActivityResult tell results apart. REQUEST_CATEGORY is handled before
	 * the result code is checked, so the spinner reloads even when the category screen is left
	 * with back.
	 */
	private static final int REQUEST_CATEGORY = 2;
	private static final int REQUEST_CAMERA = 11;
	private static final int REQUEST_PICK = 12;

	/**
	 * Null while adding. save creates the Expense and decides insert or update from whether this
	 * was null. A failed receipt copy sets it back to null so a retry still inserts.
	 */
	Expense expense;
	EditText dateInput, priceInput, taxRateInput, memoInput;
	AutoCompleteTextView supplierInput;
	Spinner categorySpinner;
	ImageView receiptImage;
	/** receipt picked or captured on this screen, copied to the expense folder on save */
	File pendingReceipt;

	@Override
	protected void initLayout() {
		setTitle(R.string.expense);
		setContentView(R.layout.expense_edit);

		dateInput = (EditText) findViewById(R.id.payment_date);
		priceInput = (EditText) findViewById(R.id.price);
		taxRateInput = (EditText) findViewById(R.id.tax_rate);
		memoInput = (EditText) findViewById(R.id.memo);
		supplierInput = (AutoCompleteTextView) findViewById(R.id.supplier);
		categorySpinner = (Spinner) findViewById(R.id.category_spinner);
		receiptImage = (ImageView) findViewById(R.id.receipt_image);
		DatePickerUtil.setDatePicker(dateInput);

		// suppliers entered before, once each
		List<String> suppliers = new ArrayList<String>();
		// Blank names are skipped and only the first copy of a name is kept, in list order. For
		// example "A", "", "A", "B" gives "A", "B".
		for (String s : ExpenseMgr.listSuppliers()) {
			if (!FormatUtil.isEmpty(s) && !suppliers.contains(s)) {
				suppliers.add(s);
			}
		}
		supplierInput.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, suppliers));
		// Filled first with nothing selected, so a new expense starts on the adapter's first
		// category. Edit mode fills it again with the stored category.
		setupCategorySpinner(null);

		Intent intent = getIntent();
		expense = (Expense) intent.getSerializableExtra("expense");
		if (expense != null) {
			dateInput.setText(FormatUtil.formatDate(expense.getPaymentDate()));
			// plainNumber drops trailing zeros, so a stored 12.50 shows as 12.5.
			priceInput.setText(plainNumber(expense.getPrice()));
			taxRateInput.setText(plainNumber(expense.getTaxRate()));
			supplierInput.setText(expense.getSupplier());
			memoInput.setText(expense.getMemo());
			setupCategorySpinner(expense.getCategoryId());
			if (!FormatUtil.isEmpty(expense.getReceiptFile())) {
				showReceipt(new File(AppConfig.expenseDir, expense.getReceiptFile()));
			}
		} else {
			dateInput.setText(FormatUtil.formatDate(new Date()));
			// With no goods default rate the field is left empty, and save then stores 0.
			taxRateInput.setText(plainNumber(defaultTaxRate()));
			// A new expense has no row yet, so the delete button is hidden.
			findViewById(R.id.button_delete).setVisibility(View.GONE);
			// When both flags are set, only the goods prefill is used.
			if (intent.getBooleanExtra("fromGoods", false)) {
				memoInput.setText(intent.getStringExtra("goodsInfo"));
			} else if (intent.getBooleanExtra("fromCommission", false)) {
				CharSequence total = intent.getCharSequenceExtra("commissionVal");
				if (total != null) {
					try {
						// The total arrives as formatted text and is parsed with the device's
						// number format. For example "1,234.5" in an English locale gives 1234.5
						// and shows as "1234.5". When it can't be read the price stays empty and
						// save asks for it.
						priceInput.setText(plainNumber(NumberFormat.getNumberInstance().parse(total.toString()).doubleValue()));
					} catch (ParseException e) {
						AppLog.logDebug(logTag, "commission total not a number : " + total);
					}
				}
				memoInput.setText(intent.getStringExtra("commissionExp"));
			}
		}

		findViewById(R.id.button_category).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent categoryIntent = new Intent(ExpenseEditActivity.this, ItemCategoryActivity.class);
				categoryIntent.putExtra("itemCategoryMode", 2); // expense categories
				startActivityForResult(categoryIntent, REQUEST_CATEGORY);
			}
		});
		findViewById(R.id.button_camera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The photo is only taken after ExpensePermissions has dealt with the camera
				// permission. Its answer comes back through onRequestPermissionsResult.
				ExpensePermissions.requestCameraPermission(ExpenseEditActivity.this);
			}
		});
		findViewById(R.id.button_pick).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ExpensePermissions.requestStoragePermission(ExpenseEditActivity.this);
			}
		});
		findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		findViewById(R.id.button_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deletion runs only after the user confirms the dialog.
				showSimpleDialog(getString(R.string.delete), getString(R.string.msg_confirm_delete), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						delete();
					}
				});
			}
		});
	}

	/**
	 * Fills the spinner with the active expense categories and selects the given one.
	 */
	private void setupCategorySpinner(Integer selectedId) {
		// Mode 2 is the same category mode that the category button opens. The loop doesn't stop
		// at the first match, so if an id appears twice the last match is selected. A null id
		// matches nothing and leaves the adapter's default.
		List<GoodsCategory> categories = ItemCategoryMgr.listActive(2);
		categorySpinner.setAdapter(new ArrayAdapter<GoodsCategory>(this, android.R.layout.simple_spinner_dropdown_item, categories));
		for (int i = 0; i < categories.size(); i++) {
			if (categories.get(i).getId().equals(selectedId)) {
				categorySpinner.setSelection(i);
			}
		}
	}

	/** the rate of the goods default tax, or null when none is set */
	private Double defaultTaxRate() {
		// The first rate marked as goods default, in the order findAll returns, is used.
		for (TaxRate rate : TaxRateMgr.findAll(true)) {
			if (rate.isGoodsDefault()) {
				return rate.getRate();
			}
		}
		return null;
	}

	/** 12.50 shows as 12.5 and 100.0 as 100; null shows as empty */
	private static String plainNumber(Double value) {
		// BigDecimal.valueOf goes through the double's shortest text, so 0.1 stays 0.1.
		// toPlainString keeps 100.0 as "100" rather than "1E+2".
		return value == null ? "" : BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
	}

	private void showReceipt(File file) {
		// A receipt named on the expense but missing on disk leaves the image empty.
		if (!file.exists()) {
			return;
		}
		// The image is decoded scaled to the receipt dimension rather than at full size.
		int size = getResources().getDimensionPixelSize(R.dimen.expense_receipt_size);
		receiptImage.setImageBitmap(ImageUtil.decodeScaledBitmap(file.getPath(), size, size));
		receiptImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageUtil.showZoomDialog(ExpenseEditActivity.this, file).show();
			}
		});
	}

	void save() {
		// Checks run in this order: category, date, price, tax rate. The first failure shows its
		// message and returns before the expense is touched.
		GoodsCategory category = (GoodsCategory) categorySpinner.getSelectedItem();
		if (category == null) {
			showError(getString(R.string.msg_mandate_common, getString(R.string.category)));
			return;
		}
		Date date = FormatUtil.parseLocalDate(dateInput.getText().toString());
		if (date == null) {
			showError(getString(R.string.msg_mandate_common, getString(R.string.date)));
			return;
		}
		Double price;
		Double taxRate;
		try {
			// An empty price throws NumberFormatException and gets the mandatory message.
			price = Double.valueOf(priceInput.getText().toString());
		} catch (NumberFormatException e) {
			showError(getString(R.string.msg_mandate_common, getString(R.string.price)));
			return;
		}
		try {
			taxRate = FormatUtil.isEmpty(taxRateInput) ? 0d : Double.valueOf(taxRateInput.getText().toString());
		} catch (NumberFormatException e) {
			showError(getString(R.string.msg_not_valid_common, getString(R.string.tax_rate)));
			return;
		}

		// Taken before the field is assigned, because the field is then never null.
		boolean isNew = expense == null;
		if (isNew) {
			expense = new Expense();
		}
		expense.setCategoryId(category.getId());
		expense.setCategoryName(category.getCategoryName());
		expense.setPaymentDate(date);
		expense.setPrice(price);
		expense.setTaxRate(taxRate);
		expense.setSupplier(supplierInput.getText().toString());
		expense.setMemo(memoInput.getText().toString());

		// A new receipt replaces the old file.
		if (pendingReceipt != null) {
			// Each save gets a fresh file name, so the old receipt can be removed without a clash.
			File file = new File(AppConfig.expenseDir, ImageUtil.newFileName(ImageUtil.ImageFormat.JPG));
			try {
				// The copy comes first. If it fails, the old receipt file and its name on the
				// expense are kept.
				copy(new FileInputStream(pendingReceipt), file);
				deleteReceipt();
				expense.setReceiptFile(file.getName());
				// Uploaded only after the copy succeeds and the name is set.
				ImageSyncUtil.uploadImageFile(file, ImageSyncUtil.SyncTarget.SYNC_TARGET_EXPENSE);
			} catch (IOException e) {
				AppLog.logDebugFormatted(logTag, "receipt save failed : %s", e.getMessage());
				// Removes a partly written copy.
				file.delete();
				if (isNew) {
					expense = null;
				}
				showError(String.valueOf(e.getMessage()));
				return;
			}
		}

		if (isNew) {
			ExpenseMgr.insert(expense);
		} else {
			ExpenseMgr.update(expense);
		}
		Toast.makeText(this, R.string.msg_saved, Toast.LENGTH_SHORT).show();
		setResult(Activity.RESULT_OK);
		finish();
	}

	void delete() {
		// The receipt file goes first, while expense still holds its name.
		deleteReceipt();
		ExpenseMgr.deleteById(expense.getId());
		Toast.makeText(this, R.string.msg_deleted, Toast.LENGTH_SHORT).show();
		setResult(Activity.RESULT_OK);
		finish();
	}

	private void deleteReceipt() {
		if (expense != null && !FormatUtil.isEmpty(expense.getReceiptFile())) {
			new File(AppConfig.expenseDir, expense.getReceiptFile()).delete();
		}
	}

	private void copy(InputStream in, File to) throws IOException {
		// Both streams are closed in the finally block, whether or not the copy fails.
		OutputStream out = new FileOutputStream(to);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	/** camera permission held: take the receipt photo */
	void captureImage() {
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// onActivityResult then reads capture.jpg from the cache directory for REQUEST_CAMERA.
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, WidgetUtil.getCaptureUri());
		startActivityForResult(cameraIntent, REQUEST_CAMERA);
	}

	/** storage permission held: pick the receipt image */
	void onPickImageClicked() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(intent, REQUEST_PICK);
	}

	void onStoragePermissionDenied() {
		Toast.makeText(this, R.string.msg_need_permission_to_operate, Toast.LENGTH_SHORT).show();
	}

	void onCameraPermissionDenied() {
		Toast.makeText(this, R.string.msg_need_permission_to_operate, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwarded so that ExpensePermissions can act on the grant results.
		ExpensePermissions.onPermissionResult(this, requestCode, grantResults);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CATEGORY) {
			// categories may have been added or renamed
			GoodsCategory selected = (GoodsCategory) categorySpinner.getSelectedItem();
			setupCategorySpinner(selected == null ? null : selected.getId());
			return;
		}
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		// Both sources are copied to the same cache file, so a later photo or pick replaces an
		// earlier one until save.
		File receipt = new File(getCacheDir(), "receipt.jpg");
		try {
			if (requestCode == REQUEST_CAMERA) {
				copy(new FileInputStream(new File(getCacheDir(), "capture.jpg")), receipt);
			} else if (requestCode == REQUEST_PICK && data != null && data.getData() != null) {
				copy(getContentResolver().openInputStream(data.getData()), receipt);
			} else {
				return;
			}
		} catch (IOException e) {
			AppLog.logDebugFormatted(logTag, "receipt read failed : %s", e.getMessage());
			return;
		}
		// Set only after a successful copy. The receipt is shown at once but stored only by save.
		pendingReceipt = receipt;
		showReceipt(receipt);
	}
}
