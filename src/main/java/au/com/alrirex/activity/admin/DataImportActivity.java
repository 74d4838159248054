/*
 * Admin screen that moves customer and goods data between the app's database and CSV files or the
 * device contacts. A Dropbox import lists the root folder, lets the user pick a CSV, downloads and
 * parses it in FileLoadTask, asks the user to confirm the count, then saves each row in
 * RegisterTask. The mode constant chosen at the click travels through both tasks. A contact import
 * reads the contacts provider in ContactsLoadTask, lets the user tick entries, and saves the picks
 * in CustomerRegisterTask. Exports write a dated CSV to the secondary directory; the goods file is
 * shared and the customer file is reported in a message.
 */
package au.com.alrirex.activity.admin;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.dao.CustomerDao;
import au.com.alrirex.dao.GoodsMasterMgr;
import au.com.alrirex.dao.ItemCategoryMgr;
import au.com.alrirex.dao.TaxRateMgr;
import au.com.alrirex.model.BaseEntity;
import au.com.alrirex.model.Customer;
import au.com.alrirex.model.Goods;
import au.com.alrirex.model.GoodsCategory;
import au.com.alrirex.model.TaxRate;
import au.com.alrirex.util.AppFlavor;
import au.com.alrirex.util.DateFormatter;
import au.com.alrirex.util.FileUtil;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.csv.CsvReader;
import au.com.alrirex.util.csv.CsvWriter;
import au.com.alrirex.util.dropbox.DropboxClientFactory;
import au.com.alrirex.util.dropbox.DropboxV2Util;
import au.com.alrirex.util.dropbox.ListFolderTask;
import au.com.alrirex.util.widget.HeaderAlertDialogBuilder;
import au.com.alrirex.util.widget.MultiItemSelectDialog;
import au.com.alrirex.util.widget.WidgetUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.tapgroom.R;

/**
 * Each task shows a progress indicator in onPreExecute and dismisses it in onPostExecute. The
 * Dropbox import buttons are enabled or disabled by updateImportButtons from the stored token
 * state.
 */
public class DataImportActivity extends BaseActivity {

    /**
     * Wired in initLayout in every build, unlike the customer export below.
     */
    View.OnClickListener goodsExportListener = new View.OnClickListener() {
        public void onClick(View v) {
            exportGoods();
        }
    };

    /**
     * Wired only in debuggable builds. Writes one nine-column row per customer, with no header, in
     * the same column order that parseCustomerCsv reads.
     */
    View.OnClickListener customerExportListener = new View.OnClickListener() {
        public void onClick(View v) {
            // A null or empty result shows the no-data error and writes no file.
            List<Customer> data = CustomerDao.searchCustomers(null);
            if (data == null || data.size() == 0) {
                showErrorRes(R.string.msg_no_data_to_export);
                return;
            }

            // Writes four-digit-year dates such as 15/02/1990, the layout of the dd/MM/yyyy
            // pattern in parseCustomerCsv.
            DateFormatter df = new DateFormatter("dd/MM/yyyy", Locale.US);
            List<String[]> csvData = new ArrayList();
            for (Customer customer : data) {
                String[] line = new String[9];
                line[0] = customer.getName();
                line[1] = customer.getAliasName();
                String code = customer.getGenderCode();
                // Gender codes map back to the letters the importer reads: "11" becomes F, "12"
                // becomes M, and anything else, null included, becomes an empty cell.
                if ("11".equals(code)) line[2] = "F";
                else if ("12".equals(code)) line[2] = "M";
                else line[2] = "";
                line[3] = customer.getEmail();
                line[4] = customer.getPhoneNumber();
                // A formatting failure leaves column 5 null instead of aborting the whole export.
                try {
                    if (customer.getBirthday() != null)
                        line[5] = df.format(customer.getBirthday());
                } catch (Exception e) {
                    // ignore
                }
                line[6] = customer.getZipCode();
                line[7] = customer.getAddress();
                line[8] = customer.getMemo();
                csvData.add(line);
            }

            // export
            String fileName = FormatUtil.toFileName("cust_data_exp_" + (new DateFormatter("yyyyMMdd", Locale.US)).format(new Date()) + ".csv");
            // The name carries only a yyyyMMdd date, so a second export on the same day resolves
            // to the same file.
            File file = new File(FileUtil.getSecondaryDir(), fileName);

            // Deleting first lets createNewFile return true below; an existing file would make it
            // return false, and then no rows would be written.
            if (file.exists()) {
                file.delete();
            }


            try {
                // Data is written only when the file was newly created. An IOException shows its
                // message and returns.
                boolean created = file.createNewFile();
                if (created) {
                    CsvWriter csv = new CsvWriter(new OutputStreamWriter(new FileOutputStream(file)));
                    csv.writeAll(csvData);
                    csv.close();
                }
            } catch (IOException ignored) {
                // The exception text goes to a long toast, and the success message is skipped.
                ignored.printStackTrace();
                Toast.makeText(DataImportActivity.this, ignored.toString(), Toast.LENGTH_LONG).show();
                return;
            }
            // Also reached when createNewFile returned false, in which case no rows were written.
            String message = getString(R.string.msg_data_exported, fileName, FileUtil.getSecondaryDir());
            showInfo(message);

        }
    };

    /**
     * Contact import only asks for permission here; onRequestPermissionsResult hands the outcome
     * to the same helper.
     */
    private final View.OnClickListener contactImportListener = new View.OnClickListener() {
        public void onClick(View v) {
            ContactsPermissionHelper.requestPermission(DataImportActivity.this);
        }
    };

    /**
     * Shared by both Dropbox import buttons. The clicked view is passed on so that
     * CsvImportConfirmListener can tell customer from goods by its id.
     */
    private final View.OnClickListener importListener = new View.OnClickListener() {
        public void onClick(View v) {
            importFromDropbox(v);
        }
    };

    /**
     * Reads a customer CSV into unsaved Customer objects, one per non-blank row, in file order. A
     * row shorter than nine columns still yields a customer holding the fields read before the
     * missing column. An IOException ends parsing but returns the rows already collected, and a
     * file that cannot be opened gives an empty list.
     */
    private List<BaseEntity> parseCustomerCsv(File file) {

        List<BaseEntity> data = new ArrayList();

        try {
            // Four birthday patterns; dd-MM and dd/MM carry no year.
            DateFormatter dmDash = new DateFormatter("dd-MM", Locale.US);
            DateFormatter dm = new DateFormatter("dd/MM", Locale.US);
            DateFormatter dMy = new DateFormatter("dd/MM/yyyy", Locale.US);
            DateFormatter yMd = new DateFormatter("yyyy/MM/dd", Locale.US);
            // line format: Name,Alias,F/M,Email,Tel,DD-mm,zipcode,address,memo
            CsvReader csv = new CsvReader(new FileReader(file));
            // Each readAll() result is treated as one row's fields, and null marks the end of
            // input.
            String[] str = null;
            while ((str = csv.readAll()) != null) {
                // Rows whose first column is missing, null or blank are skipped, so trailing blank
                // lines add nothing.
                if (str.length == 0 || str[0] == null || str[0].trim().length() == 0)
                    continue;
                Customer customer = new Customer();
                try {
                    customer.setName(str[0].trim());
                    customer.setAliasName(str[1].trim());
                    // The gender letter is case-insensitive: f becomes "11" and m becomes "12";
                    // any other value leaves the gender unset.
                    if (str[2].trim().equalsIgnoreCase("f"))
                        customer.setGenderCode("11");
                    else if (str[2].trim().equalsIgnoreCase("m"))
                        customer.setGenderCode("12");
                    customer.setEmail(str[3].trim());
                    customer.setPhoneNumber(str[4].trim());

                    // Birthday parse - try various formats
                    boolean yearFirst = str[5].trim().indexOf('/') == 4;
                    try {
                        // Full dates are tried before the short day/month form, year first when
                        // the value starts with a four-digit year, and the first one that parses
                        // wins. A value none of them accept leaves the birthday unset.
                        customer.setBirthday(dmDash.parse(str[5].trim()));
                    } catch (ParseException e1) {
                        try {
                            // After the dd-MM attempt, the full pattern that fits yearFirst is
                            // tried, then the other full pattern, and dd/MM last.
                            customer.setBirthday((yearFirst ? yMd : dMy).parse(str[5].trim()));
                        } catch (ParseException e2) {
                            try {
                                customer.setBirthday((yearFirst ? dMy : yMd).parse(str[5].trim()));
                            } catch (ParseException e3) {
                                try {
                                    customer.setBirthday(dm.parse(str[5].trim()));
                                } catch (ParseException e4) {
                                    // no known date format
                                }
                            }
                        }
                    }
                    customer.setZipCode(str[6].trim());
                    customer.setAddress(str[7].trim());
                    customer.setMemo(str[8].trim());
                } catch (ArrayIndexOutOfBoundsException aioobe) {
                    // ignore
                }
                // Added even after a short row cut the assignments off. For example, a row holding
                // only a name and an alias becomes a customer with just those two fields set.
                data.add(customer);
            }
            csv.close();
        } catch (IOException e) {
            // ignored
        }
        return data;
    }

    /**
     * Goods counterpart of parseCustomerCsv. Each non-blank row becomes an unsaved Goods with a
     * fresh GoodsCategory holding only a name and a TaxRate holding only a rate; RegisterTask
     * later resolves both to stored ids. If the file cannot be opened, the list comes back empty.
     */
    private List<BaseEntity> parseGoodsCsv(File file) {
        List<BaseEntity> data = new ArrayList();
        CsvReader csv;
        try {
            csv = new CsvReader(new FileReader(file));
        } catch (IOException ignored) {
            return data;
        }
        String[] str = null;
        // line format: Name, barcode, Price, stock, refill point, tax, commission, memo, category
        while (true) {
            try {
                // End of input closes the reader and returns the collected rows; this is the
                // loop's normal exit.
                if ((str = csv.readAll()) == null) {
                    csv.close();
                    return data;
                }
                // continue stays inside the while(true) and moves on to the next row.
                if (str.length == 0 || str[0] == null || str[0].trim().length() == 0)
                    continue;
                Goods goods = new Goods();
                GoodsCategory category = new GoodsCategory();
                // The category is attached before any column is read, so even a one-column row
                // gives RegisterTask a non-null category.
                goods.setCategory(category);
                try {
                    goods.setName(str[0].trim());
                    goods.setBarcode(str[1].trim());
                    // Numeric cells fall back to 0 when the parser returns null or throws. These
                    // inner catches also absorb a missing column. For example, the four-column
                    // sample row (name, empty barcode, price, 150) gets stock 150, refill point 0,
                    // tax rate 0.0 and no commission, then stops at the memo column.
                    try {
                        Double price = FormatUtil.parseDouble(str[2].trim());
                        goods.setPrice(price == null ? 0.0 : price);
                    } catch (Exception e) {
                        goods.setPrice(0.0);
                    }
                    try {
                        Integer stock = FormatUtil.parseInteger(str[3].trim());
                        goods.setStock(stock == null ? 0 : stock);
                    } catch (Exception e) {
                        goods.setStock(0);
                    }
                    try {
                        Integer replenishPoint = FormatUtil.parseInteger(str[4].trim());
                        goods.setReplenishPoint(replenishPoint == null ? 0 : replenishPoint);
                    } catch (Exception e) {
                        goods.setReplenishPoint(0);
                    }
                    // Any row that reaches this step gets a TaxRate object, with rate 0.0 when the
                    // cell is absent or unparsable.
                    try {
                        Double tax = FormatUtil.parseDouble(str[5].trim());
                        TaxRate taxRate = new TaxRate();
                        taxRate.setRate(tax == null ? 0.0 : tax);
                        goods.setTaxRate(taxRate);
                    } catch (Exception e) {
                        TaxRate taxRate = new TaxRate();
                        taxRate.setRate(0.0);
                        goods.setTaxRate(taxRate);
                    }
                    try {
                        // Commission is the one numeric field left null, not 0, when the cell is
                        // missing or fails to parse; a null parse result is stored as is.
                        goods.setCommissionRate(FormatUtil.parseDouble(str[6].trim()));
                    } catch (Exception e) {
                        goods.setCommissionRate(null);
                    }
                    // Memo and category have no inner catch, so a missing column here ends the
                    // row's assignments through the outer catch.
                    goods.setMemo(str[7].trim());
                    category.setCategoryName(str[8].trim());
                } catch (ArrayIndexOutOfBoundsException aioobe) {
                }
                data.add(goods);
            } catch (IOException ignored) {
                // A read error ends the loop and returns what was parsed so far.
                break;
            }
        }
        return data;
    }

    /**
     * Saves parsed entities on a background thread and reports a count. mode holds one of
     * FileLoadTask's constants and decides whether each entity is cast to Customer or to Goods.
     */
    private class RegisterTask extends AsyncTask<List<BaseEntity>, Void, Integer> {
        Context context;
        int mode;

        public RegisterTask(Context context, int mode) {
            this.context = context;
            this.mode = mode;
        }

        @Override
        protected Integer doInBackground(List<BaseEntity>... params) {
            // Only params[0] is used; the confirm dialog passes the whole parsed list as that one
            // argument. counter grows for every entity, including ones whose save threw, so the
            // number shown counts entities processed, not only the ones stored.
            int counter = 0;
            for (BaseEntity data : params[0]) {
                try {
                    if (mode == FileLoadTask.MODE_CUSTOMER) {
                        CustomerDao.registerCustomer((Customer) data);
                    } else if (mode == FileLoadTask.MODE_GOODS) {
                        Goods goods = (Goods) data;
                        GoodsCategory category = goods.getCategory();
                        // Categories are matched by name through findByName(..., 1). An unknown
                        // name is inserted, and the id is then read from the same category object.
                        // An empty name leaves the goods with no category id.
                        if (!FormatUtil.isEmpty(category.getCategoryName())) {
                            BaseEntity cate = ItemCategoryMgr.findByName(category.getCategoryName(), 1);
                            if (cate == null) {
                                ItemCategoryMgr.insertCategory(category, 1);
                                goods.setCategoryId(category.getId());
                            } else {
                                goods.setCategoryId(cate.getId());
                            }
                        }
                        // Tax rates are fetched again for each goods item. Matching uses exact
                        // double equality, and when several stored rates match, the last one in
                        // the list wins.
                        List<TaxRate> rates = TaxRateMgr.findAll(false);
                        Double rate = goods.getTaxRate().getRate();
                        for (TaxRate taxRate : rates) {
                            if (rate != null && rate.doubleValue() == taxRate.getRate()) {
                                goods.setTaxRateId(taxRate.getId());
                            }
                        }
                        // With no exact match, a new rate is registered, named from the tax_rate
                        // label plus the formatPercent text of the CSV value, and its id is
                        // assigned to the goods.
                        if (goods.getTaxRateId() == null) {
                            // rate not found - insert new one
                            TaxRate taxRate = new TaxRate();
                            taxRate.setName(context.getString(R.string.tax_rate) + ":" + FormatUtil.formatPercent(rate));
                            taxRate.setRate(rate);
                            TaxRateMgr.register(taxRate);
                            goods.setTaxRateId(taxRate.getId());
                        }
                        GoodsMasterMgr.insert(goods);
                    }
                } catch (Exception e) {
                    // ignore
                }
                counter++;
            }
            return counter;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the UI thread after the loop, dismissing the progress shown in onPreExecute
            // before the count message appears.
            dismissProgress();
            String message = getString(R.string.msg_x_data_registered, result);
            showInfo(message);
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }
    }

    /**
     * Downloads the chosen CSV from the Dropbox root into the secondary directory, parses it
     * according to mode, and deletes the local copy. Then, on the UI thread, it asks the user to
     * confirm before RegisterTask saves anything.
     */
    class FileLoadTask extends AsyncTask<String, Void, List<BaseEntity>> {

        /**
         * Compile-time constants, so they may be static inside this inner class;
         * CsvImportConfirmListener picks one and RegisterTask checks it.
         */
        static final int MODE_CUSTOMER = 1;
        static final int MODE_GOODS = 2;

        Context context;
        int mode;

        public FileLoadTask(Context context, int mode) {
            this.context = context;
            this.mode = mode;
        }

        @Override
        protected List<BaseEntity> doInBackground(String... params) {
            List<BaseEntity> data = null;
            File file = null;
            try {
                // params[0] is a bare file name from the root listing, so the parser reads that
                // name inside the same directory the download targets.
                file = new File(FileUtil.getSecondaryDir(), params[0]);

                DropboxV2Util.downloadFile("/" + params[0],FileUtil.getSecondaryDir(), DropboxClientFactory.getClient());

                if (mode == MODE_CUSTOMER) {
                    data = parseCustomerCsv(file);
                } else if (mode == MODE_GOODS) {
                    data = parseGoodsCsv(file);
                }

                // delete file
                file.delete();
            } catch (Exception e) {
                // Any failure, including one in the download, ends here with data still null,
                // which onPostExecute reports as no data.
                e.printStackTrace();
            }
            return data;
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected void onPostExecute(List<BaseEntity> data) {
            dismissProgress();
            // A null result from a failed load and an empty parse both end here with the same
            // message.
            if (data == null || data.size() == 0) {
                showErrorRes(R.string.msg_no_data_to_import_found);
                return;
            }
            HeaderAlertDialogBuilder dialog = new HeaderAlertDialogBuilder(DataImportActivity.this);
            dialog.setTitle(R.string.data_import);
            String message = getString(R.string.msg_x_data_loaded, data.size());
            dialog.setMessage(message);
            // OK hands this task's mode and the parsed list to RegisterTask; Cancel drops the
            // parsed data without saving.
            dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    (new RegisterTask(DataImportActivity.this, mode)).execute(data);
                }
            });
            dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialog.setCancelable(true);
            dialog.create().show();
        }
    }

    /**
     * Builds the screen: the Dropbox link switch, button wiring that varies by flavor and build
     * type, and format and sample text for both CSV layouts.
     */
    @Override
    protected void initLayout() {
        setTitle(R.string.data_import);
        setContentView(R.layout.data_import);
        
    	final CompoundButton btnDropBoxLink = (CompoundButton)findViewById(R.id.switch_dropbox_link);
    	// The switch shows whether any Dropbox token is stored; its unlink callback runs
    	// updateImportButtons so both import buttons follow the new state.
    	btnDropBoxLink.setChecked(DropboxV2Util.hasAnyToken());
    	btnDropBoxLink.setOnCheckedChangeListener(DropboxV2Util.createDbLinkListener(this, new DropboxV2Util.UnlinkCallback() {
            @Override
            public void onUnlinked() {
                updateImportButtons();
            }
        }));

        // in tap pos -> hide import
        if (AppFlavor.isTapPos()) {
            findViewById(R.id.customerDataImportLayout).setVisibility(View.GONE);
            findViewById(R.id.googleContactImportLayout).setVisibility(View.GONE);
        }

        findViewById(R.id.button_customer_data_import).setOnClickListener(importListener);
        findViewById(R.id.button_import_from_contact_list).setOnClickListener(contactImportListener);
        findViewById(R.id.button_goods_data_import).setOnClickListener(importListener);

        // exportボタンはDebugモードのみ
        if (BaseApplication.debuggable) {
            findViewById(R.id.cust_data_export).setVisibility(View.VISIBLE);
            findViewById(R.id.cust_data_export).setOnClickListener(customerExportListener);
        }
        // Goods export is wired in every build; the customer export above is wired only when
        // debuggable.
        findViewById(R.id.goods_data_export).setOnClickListener(goodsExportListener);

        // customer format
        String[] col = {getString(R.string.name), getString(R.string.alias_name), "F/M (" + getString(R.string.gender) + ")",
                getString(R.string.email), getString(R.string.tel_no), "DD-MM (" + getString(R.string.birthday) + ")",
                getString(R.string.zip_code), getString(R.string.address), getString(R.string.memo)};
        // The displayed column order matches the indices parseCustomerCsv reads, 0 through 8.
        String custFormat = FormatUtil.joinArray(col, ", ");
        ((TextView) findViewById(R.id.cust_csv_format)).setText(custFormat);

        // customer sample
        String line1 = FormatUtil.joinArray(new String[]{getString(R.string.demo_user_1), "", "M", "user1@sample.example",
                "0123-456-789", "15-02", "2044", "\"" + getString(R.string.demo_user_address_1) + "\"",
                getString(R.string.memo) + "1"}, ", ");
        // Addresses are wrapped in double quotes, the usual CSV way to allow commas inside a
        // field; line3 leaves the birthday empty.
        String line2 = FormatUtil.joinArray(new String[]{getString(R.string.demo_user_2), "", "F", "", "0123-111-222", "20-04", "",
                "\"" + getString(R.string.demo_user_address_2) + "\"", getString(R.string.memo) + "2"}, ", ");
        String line3 = FormatUtil.joinArray(new String[]{getString(R.string.demo_user_3), "", "F", "user3@sample.example", "", "", "4054", "",
                ""}, ", ");
        String custSample = FormatUtil.joinArray(new String[]{line1, line2, line3}, "\n");
        ((TextView) findViewById(R.id.cust_csv_sample)).setText(custSample);

        // goods format
        String[] col2 = {getString(R.string.goods_name), getString(R.string.barcode), getString(R.string.price),
                getString(R.string.stock), getString(R.string.refill_point),
                getString(R.string.tax_rate), getString(R.string.commission_rate), getString(R.string.memo), getString(R.string.goods_category)};
        // The goods column order, with category last at index 8, matches parseGoodsCsv.
        String goodsFormat = FormatUtil.joinArray(col2, ", ");
        ((TextView) findViewById(R.id.goods_csv_format)).setText(goodsFormat);

        // goods sample
        String line4 = FormatUtil.joinArray(new String[]{getString(R.string.demo_goods_name_1), "1234567890",
                getString(R.string.demo_goods_fee_1), "20", "15", "10.0", "25.0", getString(R.string.memo) + "1",
                getString(R.string.goods_category) + "1"}, ", ");
        String line5 = FormatUtil.joinArray(new String[]{getString(R.string.demo_goods_name_2), "1111111111",
                getString(R.string.demo_goods_fee_2), "40", "20", "8.0", "20.0", getString(R.string.memo) + "2",
                getString(R.string.goods_category) + "1"}, ", ");
        // This sample has only four columns; parseGoodsCsv gives the rest defaults or leaves them
        // unset.
        String line6 = FormatUtil.joinArray(new String[]{getString(R.string.demo_goods_name_3), "", getString(R.string.demo_goods_fee_3),
                "150"}, ", ");
        String goodsSample = FormatUtil.joinArray(new String[]{line4, line5, line6}, "\n");
        ((TextView) findViewById(R.id.goods_csv_sample)).setText(goodsSample);


    }

    /**
     * Restores the Dropbox client, then brings both import buttons in line with the current token
     * state.
     */
    @Override
	protected void refresh() {
		super.refresh();
		AppLog.logDebug(logTag, "onResume");
        DropboxClientFactory.restoreClient();
        updateImportButtons();
	}

    /**
     * Both import buttons follow hasAnyToken(): enabled when linked, disabled otherwise. The
     * contact import button is left untouched.
     */
    private void updateImportButtons() {
        boolean linked = DropboxV2Util.hasAnyToken();
        findViewById(R.id.button_customer_data_import).setEnabled(linked);
        findViewById(R.id.button_goods_data_import).setEnabled(linked);
    }

    /**
     * Shows a progress dialog that DropboxFileListCallback dismisses in both onResult and onError,
     * then lists the Dropbox root (empty path). The pressed button is handed to the callback for
     * the later mode choice.
     */
    void importFromDropbox(View v) {
        showProgressWithMessage(null);
        new ListFolderTask(DropboxClientFactory.getClient(), new DropboxFileListCallback(this, v)).execute("");
    }
	
	/**
	 * Passes the request code and grant results unchanged to ContactsPermissionHelper.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ContactsPermissionHelper.handleResult(this, requestCode, grantResults);
	}

    /**
     * Package-private, so other classes in this package can start the contact scan.
     */
    void importFromContacts() {
        new ContactsLoadTask(this).execute();
    }

    /**
     * Off the UI thread, reads every contact that has a phone number into an unsaved Customer. It
     * then shows them in a multi-select dialog and, as that dialog's listener, turns the ticked
     * rows into a confirm-then-save step. The contacts list is shared by all three stages, and its
     * indices are the dialog's row positions.
     */
    private class ContactsLoadTask extends AsyncTask<Void, Void, Void> implements MultiItemSelectDialog.SelectionListener {
        Context context;
        List<Customer> contacts;

        public ContactsLoadTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Customer contact;
            ContentResolver cr = getContentResolver();
            // Only contacts with at least one phone number are read. Each of them costs four more
            // provider queries: phone, email, birthday and postal address.
            Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI,
                    null, ContactsContract.Contacts.HAS_PHONE_NUMBER + " > 0 ", null, null);
            contacts = new ArrayList<Customer>();

            while ((cursor.moveToNext())) {
                contact = new Customer();
                String id = cursor.getString(cursor.getColumnIndex(BaseColumns._ID));
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                contact.setName(name);

                // phone
                Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                // Only the first phone row and the first email row are used; a contact with
                // several keeps whichever the provider returns first.
                if (pCur.moveToFirst()) {
                    String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    contact.setPhoneNumber(phoneNo);
                }
                pCur.close();

                // email
                Cursor eCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null);
                if (eCur.moveToFirst()) {
                    String email = eCur.getString(eCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
                    contact.setEmail(email);
                }
                eCur.close();

                // birthday
                DateFormatter df = new DateFormatter("yyyy-MM-dd");
                // A start date that the yyyy-MM-dd pattern rejects leaves the birthday unset.
                eCur = cr.query(ContactsContract.Data.CONTENT_URI, new String[] {ContactsContract.CommonDataKinds.Event.START_DATE},
                        ContactsContract.CommonDataKinds.Event.CONTACT_ID + " = ? AND " + ContactsContract.CommonDataKinds.Event.MIMETYPE + " = ? AND "+ ContactsContract.CommonDataKinds.Event.TYPE + " = ?",
                        new String[] {id, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, String.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)}, null);
                if (eCur.moveToFirst()) {
                    try {
                        Date date = df.parse(eCur.getString(0));
                        contact.setBirthday(date);
                    } catch (Exception e) {
                        // ignore
                    }
                }
                eCur.close();

                // postal address
                String where = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
                String[] whereParameters = new String[]{id, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE};
                eCur = cr.query(ContactsContract.Data.CONTENT_URI,
                        null,
                        where,
                        whereParameters,
                        null);

                // Empty parts are dropped. For Japanese, Chinese and Korean locales the rest are
                // reversed and joined with spaces, so street "1 Main St", city "Town" and region
                // "State" give "State Town 1 Main St". Other locales give "1 Main St, Town,
                // State".
                String lang = Locale.getDefault().getLanguage();
                if (eCur.moveToFirst()) {
                    String street = eCur.getString(eCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
                    String city = eCur.getString(eCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
                    String region = eCur.getString(eCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
                    List<String> fields = new ArrayList<String>();
                    if (!FormatUtil.isEmpty(street)) fields.add(street);
                    if (!FormatUtil.isEmpty(city)) fields.add(city);
                    if (!FormatUtil.isEmpty(region)) fields.add(region);
                    if (lang.equals("ja") || lang.equals("zh") || lang.equals("ko")) {
                        // 日本語, 中国語, 韓国語
                        Collections.reverse(fields);
                        contact.setAddress(FormatUtil.joinList(fields, " "));
                    } else {
                        // other language
                        contact.setAddress(FormatUtil.joinList(fields, ", "));
                    }
                    // zip
                    String zip = eCur.getString(eCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
                    // The postcode is read only when a postal row exists; otherwise the zip stays
                    // unset.
                    contact.setZipCode(zip);
                }
                eCur.close();

                // Every contact from the outer cursor is added, whatever the secondary queries
                // found.
                contacts.add(contact);
            }
            cursor.close();
            return null;
        }

        @Override
        protected void onPreExecute() {
            showProgressWithMessage(getString(R.string.msg_executing));
        }

        @Override
        protected void onPostExecute(Void v) {
            dismissProgress();
            if (contacts.size() == 0) {
                showErrorRes(R.string.msg_no_data_to_import_found);
                return;
            }
            // Each dialog row holds name, email and phone, in the order of the column titles
            // passed with it, and row i is contacts.get(i).
            List<List<String>> data = new ArrayList<List<String>>();
            for ( Customer c : contacts) {
                List<String> sub = new ArrayList<String>();
                sub.add(c.getName());
                sub.add(c.getEmail());
                sub.add(c.getPhoneNumber());
                data.add(sub);
            }
            // This task is passed as the SelectionListener, so onConfirm and onCancel below
            // receive the dialog's outcome.
            MultiItemSelectDialog.newInstance(data, new String[] {getString(R.string.name), getString(R.string.email), getString(R.string.phone)}, R.string.customer, true, this).show(getSupportFragmentManager(), "test");
        }

        /**
         * Keys of selected are row positions and values say whether a row is ticked. For example,
         * {0: true, 2: false, 5: true} imports contacts 0 and 5.
         */
        @Override
        public void onConfirm(SparseBooleanArray selected) {
            final List<Customer> selectedCustomers = new ArrayList<Customer>();
            for (int i = 0; i < selected.size(); i++) {
                if (selected.valueAt(i)) {
                    int pos = selected.keyAt(i);
                    AppLog.logDebugFormatted(logTag, "selected pos : %d", pos);
                    selectedCustomers.add(contacts.get(pos));
                }
            }
            // check number of selection
            if ( selectedCustomers.size() == 0) {
                showErrorRes(R.string.msg_no_data_to_import_found);
                return;
            }
            HeaderAlertDialogBuilder dialog = new HeaderAlertDialogBuilder(DataImportActivity.this);
            dialog.setTitle(R.string.data_import);
            String message = getString(R.string.msg_x_data_loaded, selectedCustomers.size());
            dialog.setMessage(message);
            // Confirming saves only the ticked customers; Cancel or Back dismisses the dialog
            // without saving.
            dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    (new CustomerRegisterTask(DataImportActivity.this)).execute(selectedCustomers);
                }
            });
            dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialog.setCancelable(true);
            dialog.create().show();
        }

        @Override
        public void onCancel() {
        }
    }

    /**
     * Saves the picked contacts one by one and counts every attempt, failed ones included, for the
     * final message.
     */
    private class CustomerRegisterTask extends AsyncTask<List<Customer>, Void, Integer> {
        Context context;

        public CustomerRegisterTask(Context context) {
            this.context = context;
        }

        @Override
        protected Integer doInBackground(List<Customer>... params) {
            int counter = 0;
            for (Customer data : params[0]) {
                try {
                    CustomerDao.registerCustomer(data);
                } catch (Exception e) {
                    // ignore
                }
                counter++;
            }
            return counter;
        }

        @Override
        protected void onPreExecute() {
            showProgressWithMessage(getString(R.string.msg_executing));
        }

        @Override
        protected void onPostExecute(Integer result) {
            dismissProgress();
            String message = getString(R.string.msg_x_data_registered, result);
            showInfo(message);
        }
    }
    
    /**
     * Shows the need-permission message as a short toast.
     */
    void showPermissionDenied() {
        android.widget.Toast.makeText(this, getString(R.string.msg_need_permission_to_operate), Toast.LENGTH_SHORT).show();
    }

    /**
     * Writes all goods, with a header row first, to a dated CSV in the secondary directory and
     * hands the file to WidgetUtil.shareFile. The columns follow the import order, with numbers
     * turned into text by FormatUtil.
     */
    void exportGoods() {
        List<Goods> data = GoodsMasterMgr.listAll();
        if (data == null || data.size() == 0) {
            showErrorRes(R.string.msg_no_data_to_export);
            return;
        }

        List<String[]> csvData = new ArrayList();
        // header
        String[] header = {getString(R.string.name), getString(R.string.barcode), getString(R.string.price),
                getString(R.string.stock), getString(R.string.refill_point),
                getString(R.string.tax_rate), getString(R.string.commission_rate), getString(R.string.memo), getString(R.string.category)};
        csvData.add(header);

        for (Goods g : data) {
            List<String> line = new ArrayList<String>();
            line.add(g.getName());
            line.add(g.getBarcode());
            line.add(FormatUtil.doubleToString(g.getPrice()));
            line.add(FormatUtil.integerToString(g.getStock()));
            line.add(FormatUtil.integerToString(g.getReplenishPoint()));
            // The tax rate and category objects are dereferenced directly, so each listed goods
            // item needs both to be present.
            line.add(FormatUtil.doubleToString(g.getTaxRate().getRate()));
            line.add(FormatUtil.doubleToString(g.getCommissionRate()));
            line.add(g.getMemo());
            line.add(g.getCategory().getName());

            csvData.add(line.toArray(new String[line.size()]));
        }

        // export
        String fileName = FormatUtil.toFileName("goods_data_exp_" + (new DateFormatter("yyyyMMdd", Locale.US)).format(new Date()) + ".csv");
        File file = new File(FileUtil.getSecondaryDir(), fileName);

        // Same delete-then-create sequence as the customer export: a same-day file is replaced,
        // and createNewFile returning false skips writing.
        if (file.exists()) {
            file.delete();
        }

        try {
            boolean created = file.createNewFile();
            if (created) {
                CsvWriter csv = new CsvWriter(new OutputStreamWriter(new FileOutputStream(file)));
                csv.writeAll(csvData);
                csv.close();
            }
        } catch (IOException ignored) {
            ignored.printStackTrace();
            Toast.makeText(this, ignored.toString(), Toast.LENGTH_LONG).show();
            return;
        }
        // Reached only when no IOException occurred.
        WidgetUtil.shareFile(this, file);
    }
}
