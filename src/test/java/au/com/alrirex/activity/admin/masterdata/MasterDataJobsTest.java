/*
 * Robolectric tests that work each master-data screen the way a user would: stylists, service
 * menu, goods, item categories, payment methods, gift vouchers, tax rates and commission plans.
 * Each test fills the screen's edit fragment, clicks its buttons, picks rows in its list fragment,
 * and then checks the stored records through the Mgr and DAO classes. Every test starts with open,
 * which launches the app from the demo data, so the asserted counts depend on that data. Each
 * helper step idles the main looper after acting, so dialogs and posted UI work are finished
 * before the next check. Dialogs are read and closed through ShadowDialog.getLatestDialog, so each
 * dialog step must come right after the click that opened it. The tablet qualifiers give a layout
 * where click finds both the list and the form shown.
 */
package au.com.alrirex.activity.admin.masterdata;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import au.com.alrirex.Screens;
import au.com.alrirex.activity.admin.ServiceMenuIconSelectActivity;
import au.com.alrirex.dao.ClosedDateDao;
import au.com.alrirex.dao.GiftVoucherMasterMgr;
import au.com.alrirex.dao.GoodsMasterMgr;
import au.com.alrirex.dao.ItemCategoryMgr;
import au.com.alrirex.dao.PaymentMethodMgr;
import au.com.alrirex.dao.ServiceMenuMasterMgr;
import au.com.alrirex.dao.StylistCommissionMgr;
import au.com.alrirex.dao.StylistMgr;
import au.com.alrirex.dao.TaxRateMgr;
import au.com.alrirex.model.BaseEntity;
import au.com.alrirex.model.CommissionPlan;
import au.com.alrirex.model.GiftVoucherMaster;
import au.com.alrirex.model.Goods;
import au.com.alrirex.model.GoodsCategory;
import au.com.alrirex.model.KennelSchedule;
import au.com.alrirex.model.NamedItem;
import au.com.alrirex.model.PaymentMethod;
import au.com.alrirex.model.ServiceMenu;
import au.com.alrirex.model.TaxRate;
import au.com.alrirex.util.AppConfig;
import au.com.alrirex.util.widget.MinuteIntervalTimePickerDialog;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;

import net.tapgroom.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs M1-M8: each master-data screen, reached from Setting, adds, edits, reorders and removes its items. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class MasterDataJobsTest {

    @Test
    public void m1StylistWithHoursAndDaysOff() throws Exception {
        // open returns the screen cast to the type of the variable it is assigned to.
        StylistActivity screen = open(R.string.stylists);
        StylistEditFragment edit = (StylistEditFragment) screen.editFragment;
        edit.name.setText("Zoe");
        click(edit.monCheckBox); // Monday off
        click(edit.tueStart);
        pickTime(11, 0);
        click(edit.wedEnd);
        pickTime(23, 0); // after the salon closes: refused, the time stays
        // The refusal only has to contain the close-time message, so other wording in the dialog
        // may change.
        assertTrue(latestDialogText().contains(screen.getString(R.string.msg_end_must_before_close)));
        // The day off is today, marked in the calendar through CalendarDay.from.
        Date dayOff = new Date();
        edit.calendar.setDateSelected(CalendarDay.from(dayOff), true);
        click(edit.addButton);

        KennelSchedule zoe = byName(StylistMgr.findAll(), "Zoe");
        // The Monday box was ticked, so monFlg is true; Tuesday was left unticked, so its flag
        // stays false and only its start time changed.
        assertTrue(zoe.isMonFlg());
        assertFalse(zoe.isTueFlg());
        assertEquals("11:00", hhmm(zoe.getTueStart()));
        assertNull(zoe.getWedEnd()); // salon hours are kept as no override
        // The date selected in the calendar is saved as one day-off row for the new stylist.
        assertEquals(1, ClosedDateDao.listDayOffs(zoe.getId(), false).size());
        // Four rows: the three demo stylists and Zoe.
        assertEquals(4, screen.listFragment.adapter.getCount());

        // Selecting Zoe loads her into the same edit fragment, including the day off marked in the
        // calendar.
        select(screen, zoe);
        assertEquals("Zoe", edit.name.getText().toString());
        assertTrue(edit.calendar.getSelectedDates().contains(CalendarDay.from(dayOff)));
        edit.name.setText("Zoe Smith");
        click(edit.saveButton);
        assertEquals("Zoe Smith", StylistMgr.findById(zoe.getId()).getName());

        // Zoe's row is the last one; after the move, findAllActive is expected to list her first.
        reorderLastToFirst(screen);
        assertEquals(zoe.getId(), StylistMgr.findAllActive().get(0).getId());

        // a stylist with bookings can only be deactivated
        KennelSchedule booked = StylistMgr.findAllActive().get(1);
        // Deleting a stylist who has bookings leaves the record in place and shows a dialog, which
        // is dismissed before the stylist is deactivated.
        select(screen, booked);
        click(edit.deleteButton);
        assertNotNull(StylistMgr.findById(booked.getId()));
        dismissDialog();
        // For an active stylist this button deactivates: it sets deleteTstamp and leaves 3 of the
        // 4 stylists active.
        click(edit.activateButton);
        assertNotNull(StylistMgr.findById(booked.getId()).getDeleteTstamp());
        assertEquals(3, StylistMgr.findAllActive().size());

        // Zoe is fetched again so the row is found by id with current data; she has no bookings,
        // so delete asks for confirmation and also removes her day off.
        select(screen, StylistMgr.findById(zoe.getId()));
        click(edit.deleteButton);
        confirm();
        assertNull(StylistMgr.findById(zoe.getId()));
        assertTrue(ClosedDateDao.listDayOffs(zoe.getId(), false).isEmpty());
    }

    @Test
    public void m2ServiceMenu() throws Exception {
        ServiceMenuMasterActivity screen = open(R.string.service_menu);
        ServiceMenuMasterEditFragment edit = (ServiceMenuMasterEditFragment) screen.editFragment;
        edit.menuInput.setText("Puppy bath");
        edit.priceInput.setText("25");
        click(edit.addButton); // no icon yet
        // The missing-icon refusal is recognised by the icon label in the dialog message.
        assertTrue(latestDialogText().contains(screen.getString(R.string.icon)));
        dismissDialog();
        click(edit.iconSelectButton);
        // The icon picker is started for a result; the test answers it as that screen would, with
        // an icon name extra and a colour extra.
        Intent iconRequest = shadowOf(screen).getNextStartedActivity();
        assertEquals(ServiceMenuIconSelectActivity.class.getName(), iconRequest.getComponent().getClassName());
        shadowOf(screen).receiveResult(iconRequest, Activity.RESULT_OK, new Intent()
                .putExtra(ServiceMenuIconSelectActivity.iconNameExtra, "sm_misc_gift")
                .putExtra(ServiceMenuIconSelectActivity.iconColorExtra, 0xFF3366CC));
        click(edit.lengthInput);
        // The length field opens a dialog that holds a NumberPicker, and find walks that dialog's
        // view tree to reach it.
        NumberPicker picker = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), NumberPicker.class);
        picker.setValue(6); // 1h30
        confirm();
        click(edit.addButton);

        ServiceMenu bath = byName(ServiceMenuMasterMgr.listAll(), "Puppy bath");
        assertEquals(25.0, bath.getPrice(), 0.001);
        // The picker value set above is stored as a default length of 1.5 hours.
        assertEquals(1.5, bath.getDefaultLength(), 0.001);
        assertEquals("sm_misc_gift", bath.getIcon());

        select(screen, bath);
        edit.priceInput.setText("28");
        click(edit.saveButton);
        assertEquals(28.0, ServiceMenuMasterMgr.findById(bath.getId()).getPrice(), 0.001);

        reorderLastToFirst(screen); // row 0 is the category header
        // After the move, listAll returns the new menu first.
        assertEquals(bath.getId(), ServiceMenuMasterMgr.listAll().get(0).getId());

        select(screen, ServiceMenuMasterMgr.findById(bath.getId()));
        click(edit.deleteButton);
        confirm();
        assertNull(ServiceMenuMasterMgr.findById(bath.getId()));
        // Four menus remain, the same number the demo data starts with.
        assertEquals(4, ServiceMenuMasterMgr.listAll().size());
    }

    @Test
    public void m3GoodsWithPhotoAndBarcode() throws Exception {
        GoodsMasterActivity screen = open(R.string.goods_management);
        GoodsMasterEditFragment edit = (GoodsMasterEditFragment) screen.editFragment;
        // The scan button starts a scanner activity; scanned answers it with the barcode in the
        // SCAN_RESULT extra.
        click(screen.findViewById(R.id.button_scan));
        scanned(screen, "4006381333931");
        edit.goodsNameEdit.setText("Paw balm");
        edit.priceEdit.setText("12.5");
        edit.stockEdit.setText("8");

        // The camera permission is granted before the click, so the next activity the screen
        // starts is the camera request read below.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(screen.findViewById(R.id.camera));
        Intent camera = shadowOf(screen).getNextStartedActivity();
        // A 40x30 bitmap is written as capture.jpg in the cache directory before the camera result
        // comes back.
        Bitmap shot = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(screen.getCacheDir(), "capture.jpg"))) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The camera result carries no data intent, only RESULT_OK.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(screen).getNextStartedActivity();
        // The crop request is run through a UCropActivity built by Robolectric, and that
        // activity's result code and intent are handed back as the crop result.
        Activity cropper = Robolectric.buildActivity(UCropActivity.class, crop).setup().get();
        shadowOf(screen).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        click(edit.addButton);

        Goods balm = GoodsMasterMgr.findByBarcode("4006381333931");
        assertEquals("Paw balm", balm.getName());
        assertEquals(12.5, balm.getPrice(), 0.001);
        assertEquals(Integer.valueOf(8), balm.getStock());
        // The photo file name is stored on the goods and resolved under AppConfig.goodsDir.
        File photo = new File(AppConfig.goodsDir, balm.getPhotoFile());
        assertTrue(photo.exists());

        // scanning a known barcode opens that goods for editing
        click(screen.findViewById(R.id.button_scan));
        // The same barcode now loads the stored goods into the form instead of starting a new
        // entry.
        scanned(screen, "4006381333931");
        assertEquals("Paw balm", edit.goodsNameEdit.getText().toString());
        edit.stockEdit.setText("6");
        click(edit.saveButton);
        assertEquals(Integer.valueOf(6), GoodsMasterMgr.findById(balm.getId()).getStock());

        // same name as another goods: refused
        select(screen, GoodsMasterMgr.findById(balm.getId()));
        // Takes the name of the goods listed first; balm has not been moved yet, so this is
        // another goods' name.
        edit.goodsNameEdit.setText(GoodsMasterMgr.list().get(0).getName());
        click(edit.saveButton);
        assertTrue(latestDialogText().contains(screen.getString(R.string.goods_name)));
        dismissDialog();
        // The refused save left the stored name as it was.
        assertEquals("Paw balm", GoodsMasterMgr.findById(balm.getId()).getName());

        reorderLastToFirst(screen);
        assertEquals(balm.getId(), GoodsMasterMgr.list().get(0).getId());

        // Balm is still loaded in the form after the reorder, so delete acts on it without a new
        // select.
        click(edit.deleteButton);
        confirm();
        assertNull(GoodsMasterMgr.findById(balm.getId()));
        // Deleting the goods also removes its photo file.
        assertFalse(photo.exists());
    }

    @Test
    public void m4ItemCategoriesFromTheGoodsForm() throws Exception {
        GoodsMasterActivity goodsScreen = open(R.string.goods_management);
        click(goodsScreen.findViewById(R.id.button_category));
        // The category button starts ItemCategoryActivity for a result, and the test starts that
        // screen from the same request.
        Intent request = shadowOf(goodsScreen).getNextStartedActivity();
        ItemCategoryActivity screen = (ItemCategoryActivity) Screens.start(ItemCategoryActivity.class, request);
        // Category type 1 is carried by that request, and the same 1 is passed to every
        // ItemCategoryMgr query below.
        assertEquals(1, screen.categoryType);
        ItemCategoryEditFragment edit = (ItemCategoryEditFragment) screen.editFragment;
        edit.nameEdit.setText("Care");
        click(edit.addButton);
        edit.nameEdit.setText("Tools");
        click(edit.addButton);
        GoodsCategory care = byName(ItemCategoryMgr.listActive(1), "Care");
        // Two active after two adds, so the demo data has no active categories of this type.
        assertEquals(2, ItemCategoryMgr.listActive(1).size());

        reorderLastToFirst(screen);
        // Tools was added last, so the move puts it first.
        assertEquals("Tools", ItemCategoryMgr.listActive(1).get(0).getCategoryName());

        select(screen, care);
        edit.nameEdit.setText("Coat care");
        click(edit.saveButton);
        assertEquals("Coat care", ItemCategoryMgr.findById(care.getId(), 1).getCategoryName());

        // back on the goods form the new categories can be chosen
        screen.finish();
        // Returning RESULT_CANCELED from the category screen is still followed by the goods form
        // offering the new categories.
        shadowOf(goodsScreen).receiveResult(request, Activity.RESULT_CANCELED, null);
        GoodsMasterEditFragment goodsEdit = (GoodsMasterEditFragment) goodsScreen.editFragment;
        // Three entries in the spinner for the two categories.
        assertEquals(3, goodsEdit.categorySpinner.getCount());
        goodsEdit.categorySpinner.setSelection(2);
        Goods shampoo = GoodsMasterMgr.list().get(0);
        select(goodsScreen, shampoo);
        goodsEdit.categorySpinner.setSelection(2);
        click(goodsEdit.saveButton);
        // Which category sits at position 2 depends on the spinner order, so the test reads the
        // stored id instead of assuming Care or Tools.
        Integer usedId = GoodsMasterMgr.findById(shampoo.getId()).getCategoryId();
        assertNotNull(usedId);

        // a category that goods use is kept; an unused one goes
        screen = (ItemCategoryActivity) Screens.start(ItemCategoryActivity.class, request);
        edit = (ItemCategoryEditFragment) screen.editFragment;
        // Deleting a category in use leaves it in place and shows a dialog, which is dismissed.
        select(screen, ItemCategoryMgr.findById(usedId, 1));
        click(edit.deleteButton);
        dismissDialog();
        assertNotNull(ItemCategoryMgr.findById(usedId, 1));
        // After the reorder, Tools is at 0 and Care at 1; if Care is the used one, the unused
        // Tools is at index 0, otherwise Care at index 1 is the unused one.
        GoodsCategory unused = ItemCategoryMgr.listActive(1).get(usedId.equals(care.getId()) ? 0 : 1);
        select(screen, unused);
        click(edit.deleteButton);
        confirm();
        // Only the used category remains, even counting inactive ones.
        assertEquals(1, ItemCategoryMgr.listAll(1).size());
    }

    @Test
    public void m5PaymentMethods() throws Exception {
        PaymentMethodActivity screen = open(R.string.payment_method);
        PaymentMethodEditFragment edit = (PaymentMethodEditFragment) screen.editFragment;
        // The demo methods counted before the add; the later checks compare against this number.
        int before = PaymentMethodMgr.listAll().size();
        edit.nameEdit.setText("Tap to pay");
        click(edit.cardReaderCheckBox);
        click(edit.addButton);
        PaymentMethod tap = byName(PaymentMethodMgr.listAll(), "Tap to pay");
        // Ticking the card-reader box stores CARD_READER as the process type code.
        assertEquals(PaymentMethodEditFragment.CARD_READER, tap.getProcessTypeCode());

        select(screen, tap);
        edit.nameEdit.setText("Phone pay");
        // A second click unticks the box, so saving clears the code to null.
        click(edit.cardReaderCheckBox);
        click(edit.saveButton);
        assertEquals("Phone pay", PaymentMethodMgr.findById(tap.getId()).getName());
        assertNull(PaymentMethodMgr.findById(tap.getId()).getProcessTypeCode());

        reorderLastToFirst(screen);
        assertEquals(tap.getId(), PaymentMethodMgr.listActive().get(0).getId());

        select(screen, PaymentMethodMgr.findById(tap.getId()));
        // For an active method this deactivates it; with all demo methods active, the active count
        // goes from before + 1 back to before.
        click(edit.activateButton);
        assertEquals(before, PaymentMethodMgr.listActive().size()); // the demo methods are all active
        // The deactivated method is only in the list once deactivated rows are shown, and select
        // needs the row to be there.
        click(screen.listFragment.showDeactivatedCheckBox);
        select(screen, PaymentMethodMgr.findById(tap.getId()));
        click(edit.deleteButton);
        confirm();
        // The delete removed the record completely, so listAll is back to its first size.
        assertEquals(before, PaymentMethodMgr.listAll().size());
    }

    @Test
    public void m6GiftVoucherTypes() throws Exception {
        GiftVoucherMasterActivity screen = open(R.string.gift_voucher);
        GiftVoucherMasterEditFragment edit = (GiftVoucherMasterEditFragment) screen.editFragment;
        edit.nameEdit.setText("Spa day");
        edit.priceEdit.setText("90");
        edit.valueEdit.setText("100");
        edit.validDaysEdit.setText("365");
        click(edit.addButton);
        edit.nameEdit.setText("Nail day");
        edit.priceEdit.setText("40");
        edit.valueEdit.setText("45");
        click(edit.addButton); // valid days missing
        // The refusal is recognised by the valid-days label; Nail day is not stored until valid
        // days is given.
        assertTrue(latestDialogText().contains(screen.getString(R.string.valid_days)));
        dismissDialog();
        edit.validDaysEdit.setText("90");
        click(edit.addButton);
        // Finds Spa day among the vouchers listed by listVouchers(true).
        GiftVoucherMaster spa = byName(GiftVoucherMasterMgr.listVouchers(true), "Spa day");
        assertEquals(100.0, spa.getValue(), 0.001);
        assertEquals(365, spa.getValidDays());

        select(screen, spa);
        edit.valueEdit.setText("110");
        click(edit.saveButton);
        assertEquals(110.0, byName(GiftVoucherMasterMgr.listVouchers(true), "Spa day").getValue(), 0.001);

        reorderLastToFirst(screen);
        // Nail day was added last, so the move puts it first.
        assertEquals("Nail day", GiftVoucherMasterMgr.listVouchers(true).get(0).getName());

        select(screen, spa);
        click(edit.activateButton);
        // After deactivating Spa day, listVouchers(true) holds only Nail day, while
        // listVouchers(false) still counts both.
        assertEquals(1, GiftVoucherMasterMgr.listVouchers(true).size());
        assertEquals(2, GiftVoucherMasterMgr.listVouchers(false).size());
        // The only voucher still listed by listVouchers(true) is Nail day; deleting it leaves only
        // the deactivated Spa day.
        select(screen, GiftVoucherMasterMgr.listVouchers(true).get(0));
        click(edit.deleteButton);
        confirm();
        assertEquals(1, GiftVoucherMasterMgr.listVouchers(false).size());
    }

    @Test
    public void m7TaxRates() throws Exception {
        TaxRateActivity screen = open(R.string.tax_rate);
        TaxRateEditFragment edit = (TaxRateEditFragment) screen.editFragment;
        edit.nameEdit.setText("Reduced");
        edit.rateEdit.setText("5");
        click(edit.goodsDefaultCheckBox);
        click(edit.addButton);
        TaxRate reduced = byName(TaxRateMgr.findAll(true), "Reduced");
        assertEquals(5.0, reduced.getRate(), 0.001);
        // Counts goods defaults over every rate; finding exactly one means ticking the box on
        // Reduced took the flag over instead of adding a second default.
        int goodsDefaults = 0;
        for (TaxRate rate : TaxRateMgr.findAll(false)) {
            goodsDefaults += rate.isGoodsDefault() ? 1 : 0;
        }
        assertEquals(1, goodsDefaults);

        select(screen, reduced);
        edit.rateEdit.setText("7.5");
        click(edit.saveButton);
        assertEquals(7.5, byName(TaxRateMgr.findAll(true), "Reduced").getRate(), 0.001);

        reorderLastToFirst(screen);
        assertEquals("Reduced", TaxRateMgr.findAll(true).get(0).getName());

        // the rate the demo goods use stays
        TaxRate used = TaxRateMgr.findAll(true).get(1);
        assertFalse(GoodsMasterMgr.listByTaxRate(used.getId()).isEmpty());
        select(screen, used);
        click(edit.deleteButton);
        dismissDialog();
        // Three active rates remain: Reduced and the two demo rates.
        assertEquals(3, TaxRateMgr.findAll(true).size());

        select(screen, byName(TaxRateMgr.findAll(true), "Reduced"));
        click(edit.deleteButton);
        confirm();
        // With Reduced deleted, two rates remain in total.
        assertEquals(2, TaxRateMgr.findAll(false).size());
    }

    @Test
    public void m7bDeactivatingTheDefaultTaxRate() throws Exception {
        TaxRateActivity screen = open(R.string.tax_rate);
        TaxRateEditFragment edit = (TaxRateEditFragment) screen.editFragment;
        // The first demo rate holds both the goods and service defaults.
        TaxRate standard = TaxRateMgr.findAll(true).get(0);
        assertTrue(standard.isGoodsDefault() && standard.isServiceDefault());
        select(screen, standard);
        // Deactivating that rate leaves only one rate active.
        click(edit.activateButton);

        // the defaults go to the rate that is still active
        List<TaxRate> active = TaxRateMgr.findAll(true);
        assertEquals(1, active.size());
        assertTrue("goods default", active.get(0).isGoodsDefault());
        assertTrue("service default", active.get(0).isServiceDefault());
    }

    @Test
    public void m8CommissionPlans() throws Exception {
        StylistCommissionActivity screen = open(R.string.commission_rate);
        StylistCommissionEditFragment edit = (StylistCommissionEditFragment) screen.editFragment;
        KennelSchedule stylist = StylistMgr.findAllActive().get(0);
        // selectStylistById picks the stylist in the spinner by id, not by position.
        edit.stylistSpinner.selectStylistById(stylist.getId());
        edit.rate1Edit.setText("10");
        edit.rate2Edit.setText("15");
        edit.threshold1Edit.setText("1000");
        // Rate 3 and threshold 2 are left blank, so the plan has only two rates and one threshold.
        edit.rate3Edit.setText("");
        edit.threshold2Edit.setText("");
        click(edit.addButton);
        List<CommissionPlan> plans = StylistCommissionMgr.queryCommissions(stylist.getId(), false);
        assertEquals(1, plans.size());
        CommissionPlan plan = plans.get(0);
        assertEquals(15.0, plan.getPrimaryRate2(), 0.001);
        assertEquals(1000.0, plan.getRateChangeThreshold1(), 0.001);
        // No end date was entered, so the plan is open-ended.
        assertNull(plan.getEndDate());

        // a second open-ended plan for the same stylist is refused
        edit.stylistSpinner.selectStylistById(stylist.getId());
        edit.rate1Edit.setText("12");
        // The other fields are blanked so only rate 1 is set, and the end date is left empty as
        // well.
        edit.rate2Edit.setText("");
        edit.threshold1Edit.setText("");
        edit.rate3Edit.setText("");
        edit.threshold2Edit.setText("");
        click(edit.addButton);
        // The refusal is recognised by the end-date label.
        assertTrue(latestDialogText().contains(screen.getString(R.string.end_date)));
        dismissDialog();
        assertEquals(1, StylistCommissionMgr.queryCommissions(stylist.getId(), false).size());

        // plan was read before the edit; select matches rows by id, so the copy it holds still
        // finds the row.
        select(screen, plan);
        edit.rate1Edit.setText("11");
        click(edit.saveButton);
        assertEquals(11.0, StylistCommissionMgr.queryCommissions(stylist.getId(), false).get(0).getPrimaryRate1(), 0.001);

        select(screen, plan);
        click(edit.deleteButton);
        confirm();
        assertTrue(StylistCommissionMgr.queryCommissions(stylist.getId(), false).isEmpty());
    }

    @Test
    public void m8bPlanWithOnlyTheFirstRateAfterTheFormIsCleared() throws Exception {
        StylistCommissionActivity screen = open(R.string.commission_rate);
        StylistCommissionEditFragment edit = (StylistCommissionEditFragment) screen.editFragment;
        KennelSchedule first = StylistMgr.findAllActive().get(0);
        KennelSchedule second = StylistMgr.findAllActive().get(1);
        edit.stylistSpinner.selectStylistById(first.getId());
        edit.rate1Edit.setText("10");
        click(edit.addButton);
        // The first plan is loaded and the form cleared before the second stylist's plan is
        // entered.
        select(screen, StylistCommissionMgr.queryCommissions(first.getId(), false).get(0));
        click(edit.clearButton);

        edit.stylistSpinner.selectStylistById(second.getId());
        edit.rate1Edit.setText("12");
        click(edit.addButton);
        List<CommissionPlan> plans = StylistCommissionMgr.queryCommissions(second.getId(), false);
        assertEquals("plans saved", 1, plans.size());
        // The second plan was entered with only rate 1, so rate 2 is expected to be stored as
        // null.
        assertNull(plans.get(0).getPrimaryRate2());
    }

    // ---- steps a user takes

    @SuppressWarnings("unchecked")
    private static <T extends MasterDataActivity> T open(int entry) throws Exception {
        Activity menu = Screens.launch();
        Activity hub = Screens.tap(menu, "menu_admin");
        // The cast is unchecked, so a wrong entry id fails with ClassCastException where the
        // caller assigns the result. Every call starts again from launch.
        return (T) Screens.tap(hub, hub.getString(entry));
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, such as posted UI work and dialog handling.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(View view) {
        // Fails on a view that is not shown instead of clicking something a user could not reach.
        assertTrue(view.isShown());
        view.performClick();
        idle();
    }

    /** Taps the list row that shows this entity. */
    private static void select(MasterDataActivity screen, BaseEntity entity) {
        // Scans the adapter for the row whose entity has the same id and clicks it by position;
        // rows that are not in the list, such as hidden deactivated ones, end in an
        // AssertionError.
        MasterDataListAdapter adapter = screen.listFragment.adapter;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (entity.getId().equals(((BaseEntity) adapter.getItem(i)).getId())) {
                shadowOf(screen.listFragment.listView).performItemClick(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row for " + entity.getId());
    }

    /** Drags the last row onto the first item row (under a section header, if any). */
    private static void reorderLastToFirst(MasterDataActivity screen) {
        MasterDataListAdapter adapter = screen.listFragment.adapter;
        // When row 0 is not enabled it is a section header, so the target is row 1; on the service
        // menu, for example, this calls drop(last, 1).
        int first = adapter.isEnabled(0) ? 0 : 1;
        // drop is called on the adapter directly with the source and target positions; no drag
        // gesture is simulated.
        adapter.drop(adapter.getCount() - 1, first);
        idle();
    }

    private static void pickTime(int hour, int minute) {
        // Assumes the latest dialog is the time picker opened by the click before.
        MinuteIntervalTimePickerDialog picker = (MinuteIntervalTimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void scanned(Activity screen, String code) {
        // Takes the activity started by the scan button and returns the code to it in the
        // SCAN_RESULT extra.
        Intent scan = shadowOf(screen).getNextStartedActivity();
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        idle();
    }

    /**
     * Clicks the positive button of the latest dialog, which must be an androidx AlertDialog.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void dismissDialog() {
        // Closes the latest dialog without pressing any of its buttons.
        ShadowDialog.getLatestDialog().dismiss();
        idle();
    }

    private static String latestDialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog must still be showing, so an older, already closed dialog is never read by
        // mistake.
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        return message.getText().toString();
    }

    /**
     * Returns the first item with exactly this name and throws an AssertionError if none has it.
     */
    private static <T extends NamedItem> T byName(List<T> items, String name) {
        for (T item : items) {
            if (name.equals(item.getName())) {
                return item;
            }
        }
        throw new AssertionError(name + " not stored");
    }

    private static String hhmm(Date time) {
        // Formats in the default time zone with Locale.US digits, so an 11:00 start reads "11:00".
        return new java.text.SimpleDateFormat("HH:mm", java.util.Locale.US).format(time);
    }

    /**
     * Depth-first search that returns the first view of the type in child order, or null when
     * there is none.
     */
    private static <V extends View> V find(View root, Class<V> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
