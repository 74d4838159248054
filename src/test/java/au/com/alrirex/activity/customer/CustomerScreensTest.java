/*
 * Drives the customer screens of the app under Robolectric on phone and tablet layouts, and checks
 * both what the screens show and what ends up in the DAO layer. Each test seeds the demo data,
 * then reaches a screen either from the main menu through `Screens` or by starting the activity
 * with the intent extras it reads, most often a `Customer` under "customerEntity". Lists and
 * filtering are loaded off the main thread, so the tests poll with `waitUntil`, which idles the
 * main looper between checks. The static helpers `waitUntil`, `clickDialogButton`, `writePng` and
 * `findText` have package access and are not private.
 */
package au.com.alrirex.activity.customer;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import au.com.alrirex.Screens;
import au.com.alrirex.activity.service.ServiceRecordActivity;
import au.com.alrirex.dao.BookingDao;
import au.com.alrirex.dao.CustomerDao;
import au.com.alrirex.dao.GoodsMasterMgr;
import au.com.alrirex.dao.LoyaltyRedeemMgr;
import au.com.alrirex.dao.PetMgr;
import au.com.alrirex.dao.PetVaccinationMgr;
import au.com.alrirex.model.Booking;
import au.com.alrirex.model.Customer;
import au.com.alrirex.dao.GiftVoucherMasterMgr;
import au.com.alrirex.dao.PaymentMgr;
import au.com.alrirex.model.GiftVoucher;
import au.com.alrirex.model.GiftVoucherMaster;
import au.com.alrirex.model.Goods;
import au.com.alrirex.model.Invoice;
import au.com.alrirex.model.SaleItem2;
import au.com.alrirex.model.LoyaltyReward;
import au.com.alrirex.model.Pet;
import au.com.alrirex.model.Vaccination;
import au.com.alrirex.util.AppConfig;
import au.com.alrirex.util.Preferences;

import net.tapgroom.R;

import au.com.alrirex.data.DemoDataSeeder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The customer screens (jobs U1-U6), reached from the main menu as a user does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = CustomerScreensTest.PHONE)
public class CustomerScreensTest {
    static final String PHONE = "w411dp-h891dp-port-xxhdpi";
    static final String TABLET = "w1280dp-h800dp-land-mdpi";

    /** The demo data the app seeds on its first start. */
    @Before
    public void seedDemoData() {
        DemoDataSeeder seeder = new DemoDataSeeder();
        // The seed is applied only when the seeder reports it is needed, so seeding does not run
        // twice over data already present.
        if (seeder.seedIsNeeded()) seeder.seed(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper until the app's worker threads (list load, filtering) have posted back. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // The loop polls at most 150 times with a 20 ms sleep each time, about 3 seconds in all,
        // and stops early once `done` holds; idling the main looper runs whatever the workers have
        // posted back.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is checked once more after the loop, so a timeout fails the test here
        // instead of in a later assertion on a half-loaded list.
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Clicks a button of the most recently shown dialog; `which` is one of the
     * `DialogInterface.BUTTON_*` constants, and the cast fails if that dialog is not an androidx
     * `AlertDialog`.
     */
    static void clickDialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(which).performClick();
        // Settling afterwards lets the button's handler and any follow-up UI work finish before
        // the caller asserts.
        Screens.settle();
    }

    private static CustomerSearchActivity openCustomerList() throws Exception {
        // Goes through the main menu, as a user would, instead of starting the list activity
        // directly.
        Activity menu = Screens.launch();
        CustomerSearchActivity list = (CustomerSearchActivity) Screens.tap(menu, "menu_customer");
        // The adapter fills asynchronously, so the list is returned only once it holds at least
        // one row.
        waitUntil(() -> list.adapter.getCount() > 0);
        return list;
    }

    /** Names of the customer rows the list shows, section headers left out. */
    private static List<String> shownNames(CustomerSearchActivity list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.adapter.getCount(); i++) {
            // Adapter positions mix section headers and customers, and only the customer positions
            // contribute names.
            if (!list.adapter.isHeader(i)) names.add(list.adapter.getItem(i).getName());
        }
        return names;
    }

    /**
     * Looks up a seeded customer by exact name straight from the DAO, not from the screen, and
     * throws an `AssertionError` carrying the name if none matches.
     */
    private static Customer demoCustomer(String name) {
        Customer all = new Customer();
        all.setDeleteTstamp(new java.util.Date()); // deactivated ones too
        // The `0` argument is passed through unchanged to the DAO's sorted search.
        for (Customer c : CustomerDao.searchCustomersSorted(all, 0)) {
            if (c.getName().equals(name)) return c;
        }
        throw new AssertionError(name);
    }

    private static CustomerInfoActivity openCustomer(Customer customer) {
        // "customerEntity" is the same extra key that the picker and the save flow use to return a
        // customer in their result intents.
        return (CustomerInfoActivity) Screens.start(CustomerInfoActivity.class, new Intent().putExtra("customerEntity", customer));
    }

    /**
     * Moves the info screen's outer pager to `position` and returns the root view of the fragment
     * that belongs on that page, so callers must pass the fragment that matches the position.
     */
    private static View page(CustomerInfoActivity info, int position, Fragment fragment) {
        ((ViewPager) info.findViewById(R.id.view_pager_main)).setCurrentItem(position);
        // Settling first gives the pager time to create the page, so `getView()` returns the
        // inflated page.
        Screens.settle();
        return fragment.getView();
    }

    /**
     * The basic info page is nested as a child fragment of `basicInfoFragment`, so it is looked up
     * in that fragment's child manager.
     */
    private static CustomerBasicInfoFragment basicInfo(CustomerInfoActivity info) {
        for (Fragment f : info.basicInfoFragment.getChildFragmentManager().getFragments()) {
            if (f instanceof CustomerBasicInfoFragment) return (CustomerBasicInfoFragment) f;
        }
        throw new AssertionError("no basic info page");
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * Compares the adapter's rows with the rendered text, which also holds a pet name next to its
     * owner in a list row.
     */
    @Test
    public void customerListOpensFromMenuOnPhone() throws Exception {
        CustomerSearchActivity list = openCustomerList();
        assertEquals(List.of("James Smith", "Lucy Wilson", "Sarah Brown"), shownNames(list));
        String screen = Screens.visibleTexts(list);
        assertTrue(screen, screen.contains("Lucy Wilson") && screen.contains("Luna"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void customerListOpensFromMenuOnTablet() throws Exception {
        CustomerSearchActivity list = openCustomerList();
        assertEquals(List.of("James Smith", "Lucy Wilson", "Sarah Brown"), shownNames(list));
        assertTrue(Screens.visibleTexts(list).contains("Sarah Brown"));
    }

    /** U1: typing filters the list, the clear button brings all back, a header tap reverses the order. */
    @Test
    public void searchClearAndSortTheList() throws Exception {
        CustomerSearchActivity list = openCustomerList();
        ((EditText) list.findViewById(R.id.search_text)).setText("lu");
        // "lu" leaves a single customer; waiting on the row count instead of a fixed delay copes
        // with filtering on a worker thread.
        waitUntil(() -> shownNames(list).size() == 1);
        assertEquals(List.of("Lucy Wilson"), shownNames(list));

        // The clear button empties the filter, so all three seeded customers come back.
        list.findViewById(R.id.button_clear).performClick();
        waitUntil(() -> shownNames(list).size() == 3);

        // A tap on the name header reverses the default ascending name order.
        list.findViewById(R.id.header_name).performClick();
        waitUntil(() -> shownNames(list).get(0).equals("Sarah Brown"));
        assertEquals(List.of("Sarah Brown", "Lucy Wilson", "James Smith"), shownNames(list));
    }

    /** U1 picker mode: a booking asks for a customer and gets the tapped one back. */
    @Test
    public void pickerModeReturnsTheTappedCustomer() throws Exception {
        // `fromBookingFlg` switches the list into picker mode, where creating a customer is hidden
        // and a cancel button is shown.
        CustomerSearchActivity picker = (CustomerSearchActivity) Screens.start(CustomerSearchActivity.class,
                new Intent().putExtra("fromBookingFlg", true));
        waitUntil(() -> picker.adapter.getCount() > 0);
        assertEquals(View.GONE, picker.findViewById(R.id.button_new_customer).getVisibility());
        assertEquals(View.VISIBLE, picker.findViewById(R.id.cancel_button).getVisibility());

        ListView rows = picker.findViewById(R.id.customer_search_list);
        // `performItemClick` takes an adapter position that counts headers, so the index comes
        // from the list with headers, not from `shownNames`.
        int lucy = shownNamesWithHeaders(picker).indexOf("Lucy Wilson");
        rows.performItemClick(null, lucy, rows.getAdapter().getItemId(lucy));

        // In picker mode the tapped row finishes the activity and puts the customer into the
        // result intent.
        assertTrue(picker.isFinishing());
        Customer chosen = (Customer) shadowOf(picker).getResultIntent().getSerializableExtra("customerEntity");
        assertEquals("Lucy Wilson", chosen.getName());
    }

    /**
     * Unlike `shownNames`, this keeps one entry for each adapter position, headers included, so an
     * index into it is a valid `ListView` position.
     */
    private static List<String> shownNamesWithHeaders(CustomerSearchActivity list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.adapter.getCount(); i++) names.add(list.adapter.getItem(i).getName());
        return names;
    }

    /** The search rules: digits only for phones (either number), deactivated rows hidden unless asked, id and birthday. */
    @Test
    public void searchRules() throws Exception {
        CustomerSearchActivity list = openCustomerList();
        // Writes a second phone number for one customer and deactivates another, and only then
        // clears the search so the list reloads from the database.
        Customer lucy = demoCustomer("Lucy Wilson");
        lucy.setPhoneNumber2("(02) 9876-5432");
        CustomerDao.updateCustomer(lucy);
        Customer sarah = demoCustomer("Sarah Brown");
        sarah.setDeleteTstamp(new java.util.Date());
        CustomerDao.updateCustomer(sarah);
        list.findViewById(R.id.button_clear).performClick();
        // Three seeded customers minus the one just deactivated gives 2 rows while deactivated
        // customers stay hidden.
        waitUntil(() -> shownNames(list).size() == 2);
        assertFalse(shownNames(list).contains("Sarah Brown"));

        CustomerListAdapter adapter = list.adapter;
        // Phone search compares digits only: "(02) 9876-5432" reduces to 0298765432 and "029876
        // 54" to 02987654, which it contains, so the second number is also searched.
        adapter.search(CustomerSearchActivity.SearchTarget.phone, "029876 54");
        waitUntil(() -> shownNames(list).size() == 1);
        assertEquals(List.of("Lucy Wilson"), shownNames(list));

        // The id search hits the deactivated customer, yet the list stays empty until the
        // show-deactivated box is ticked.
        adapter.search(CustomerSearchActivity.SearchTarget.id, sarah.getId().toString());
        waitUntil(() -> shownNames(list).isEmpty());
        ((android.widget.CompoundButton) list.findViewById(R.id.checkbox_show_deactivated)).setChecked(true);
        waitUntil(() -> shownNames(list).size() == 1);
        assertEquals(List.of("Sarah Brown"), shownNames(list));

        // Birthday search takes the same text that `FormatUtil.formatBirthday` produces.
        adapter.search(CustomerSearchActivity.SearchTarget.birthday, au.com.alrirex.util.FormatUtil.formatBirthday(lucy.getBirthday()));
        waitUntil(() -> shownNames(list).size() == 1 && shownNames(list).get(0).equals("Lucy Wilson"));
    }

    /** U2: a new customer is checked, saved and handed back; then edited and deleted. */
    @Test
    public void createEditAndDeleteCustomer() throws Exception {
        CustomerSearchActivity list = openCustomerList();
        CustomerInfoActivity info = (CustomerInfoActivity) Screens.tap(list, "button_new_customer");
        // The form belongs to the nested basic info fragment that `basicInfo` finds.
        View form = basicInfo(info).getView();
        type(form, R.id.name, "Olivia Green");
        type(form, R.id.email, "not an email");
        form.findViewById(R.id.button_save).performClick();
        // A malformed email blocks saving, so the count stays at the three seeded customers.
        assertEquals(3, CustomerDao.countCustomers());

        type(form, R.id.email, "olivia@mail.example");
        type(form, R.id.phone, "0400 111 222");
        form.findViewById(R.id.button_save).performClick();
        // With a valid email and a phone the save goes through and the count reaches 4.
        assertEquals(4, CustomerDao.countCustomers());
        // The saved customer is also placed in the activity's result intent, and its id is used to
        // read the stored row back.
        Customer saved = (Customer) shadowOf(info).getResultIntent().getSerializableExtra("customerEntity");
        assertEquals("olivia@mail.example", CustomerDao.findCustomerById(saved.getId()).getEmail());

        type(form, R.id.memo, "Likes tea");
        // Saving again on the same screen updates the existing row: the memo changes and the count
        // stays at 4.
        form.findViewById(R.id.button_save).performClick();
        assertEquals("Likes tea", CustomerDao.findCustomerById(saved.getId()).getMemo());
        assertEquals(4, CustomerDao.countCustomers());

        form.findViewById(R.id.button_delete).performClick();
        // Deleting asks for confirmation; the positive button removes the row, sets
        // `deleteResultCode` and finishes the screen.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertNull(CustomerDao.findCustomerById(saved.getId()));
        assertEquals(CustomerBasicInfoFragment.deleteResultCode, shadowOf(info).getResultCode());
        assertTrue(info.isFinishing());
    }

    /** U2: unticking the stored gender on the edit screen and saving clears it. */
    @Test
    public void uncheckingTheGenderClearsItOnSave() throws Exception {
        Customer lucy = demoCustomer("Lucy Wilson");
        // The code is stored through the DAO before the screen opens, so the form loads with that
        // gender already selected.
        lucy.setGenderCode("11");
        CustomerDao.updateCustomer(lucy);
        // The customer is looked up again so the intent carries the updated gender code.
        CustomerInfoActivity info = openCustomer(demoCustomer("Lucy Wilson"));
        View form = basicInfo(info).getView();
        // Clicking the radio that is already checked unticks it, and saving then writes a null
        // gender code.
        form.findViewById(R.id.radio_button_female).performClick();
        form.findViewById(R.id.button_save).performClick();
        assertNull(CustomerDao.findCustomerById(lucy.getId()).getGenderCode());
    }

    /** U1/U2: an id search with letters finds nobody, and Select all then selects nobody. */
    @Test
    public void idSearchWithLettersFindsNobodyAndSelectAllStillWorks() throws Exception {
        CustomerSearchActivity list = openCustomerList();
        android.widget.Spinner target = list.findViewById(R.id.search_target);
        // The spinner is set by finding the position of the "id" label in `searchTargets`.
        target.setSelection(CustomerSearchActivity.searchTargets.indexOf(list.getString(R.string.id)));
        Screens.settle();
        ((EditText) list.findViewById(R.id.search_text)).setText("abc");
        // An id search for "abc" matches no row, so the adapter count drops to 0.
        waitUntil(() -> list.adapter.getCount() == 0);
        list.findViewById(R.id.bulk_delete).performClick();
        // Select all with an empty list has to leave the checked set empty instead of failing.
        list.findViewById(R.id.select_unselect).performClick();
        assertTrue(list.adapter.getCheckedCustomers().isEmpty());
    }

    /** U2 bulk: select all, deactivate (rows stay, hidden), then delete them for good. */
    @Test
    public void bulkDeactivateThenDelete() throws Exception {
        CustomerSearchActivity list = openCustomerList();
        Integer jamesId = demoCustomer("James Smith").getId();
        // Bulk mode shows its action bar; select all followed by inactivate deactivates every
        // shown customer after confirmation.
        list.findViewById(R.id.bulk_delete).performClick();
        assertEquals(View.VISIBLE, list.findViewById(R.id.bulk_delete_layout).getVisibility());
        list.findViewById(R.id.select_unselect).performClick();
        list.findViewById(R.id.inactivate).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> shownNames(list).isEmpty());
        // Deactivating keeps the rows: the count stays at 3 and the customer now has a delete
        // timestamp, so the rows are only hidden from the list.
        assertEquals(3, CustomerDao.countCustomers());
        assertNotNull(demoCustomer("James Smith").getDeleteTstamp());

        ((android.widget.CompoundButton) list.findViewById(R.id.checkbox_show_deactivated)).setChecked(true);
        // With deactivated rows shown again, all three return and one of them can be picked for a
        // permanent delete.
        waitUntil(() -> shownNames(list).size() == 3);
        list.findViewById(R.id.bulk_delete).performClick();
        Screens.settle();
        ListView rows = list.findViewById(R.id.customer_search_list);
        int james = shownNamesWithHeaders(list).indexOf("James Smith");
        ((android.widget.CompoundButton) rows.getChildAt(james - rows.getFirstVisiblePosition()).findViewById(R.id.cb_delete)).setChecked(true);
        list.findViewById(R.id.delete).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> shownNames(list).size() == 2);
        // Permanent deletion removes the customer, and the pet and booking lookups for that id
        // come back empty too.
        assertEquals(2, CustomerDao.countCustomers());
        assertNull(CustomerDao.findCustomerById(jamesId));
        assertTrue(PetMgr.listByCustomer(jamesId).isEmpty());
        assertTrue(BookingDao.getBookingsForCustomer(jamesId, false).isEmpty());
    }

    /** U3: the detail screen sums a past paid visit with goods, shows its photo, goods, voucher and history, and opens the record. */
    @Test
    public void detailShowsSummaryPhotosGoodsVouchersAndHistory() throws Exception {
        Customer lucy = demoCustomer("Lucy Wilson");
        // The customer's first booking is changed into a finished, paid visit a month ago that
        // lasts one hour.
        Booking visit = BookingDao.getBookingsForCustomer(lucy.getId(), false).get(0);
        Calendar lastMonth = new GregorianCalendar();
        lastMonth.add(Calendar.MONTH, -1);
        visit.setStartDateTime(lastMonth.getTime());
        lastMonth.add(Calendar.HOUR_OF_DAY, 1);
        visit.setEndDateTime(lastMonth.getTime());
        visit.setServiceCompleteFlg(true);
        visit.setFee(80.0);
        visit.setTip(5.0);
        visit.setPhoto1("lucy1.jpg");
        // The photo file must exist in the customer directory for the gallery to list it.
        new java.io.File(AppConfig.customerDir).mkdirs();
        writePng(new java.io.File(AppConfig.customerDir, "lucy1.jpg"));
        Goods shampoo = GoodsMasterMgr.listAll().get(0);
        SaleItem2 sale = new SaleItem2();
        sale.setGoodsId(shampoo.getId());
        sale.setQuantity(1);
        sale.setAmount(20.0);
        GiftVoucherMaster master = new GiftVoucherMaster();
        master.setName("Spa voucher");
        master.setPrice(50.0);
        master.setValue(50.0);
        master.setValidDays(90);
        GiftVoucherMasterMgr.insert(master);
        GiftVoucher voucher = new GiftVoucher();
        // The voucher's master is read back from the stored list, not taken from the local
        // `master` object.
        voucher.setGiftVoucherMaster(GiftVoucherMasterMgr.listVouchers(true).get(0));
        voucher.setSales(50.0);
        Invoice payment = new Invoice();
        payment.setCustomerId(lucy.getId());
        payment.setPaymentDateTime(visit.getEndDateTime());
        payment.setPaymentTypeCode("10");
        payment.setServiceSaleList(List.of(visit));
        payment.setGoodsSaleList(List.of(sale));
        payment.setVoucherSaleList(List.of(voucher));
        // One payment carries the visit, one goods sale of 20 and one voucher sale of 50, dated at
        // the visit's end.
        PaymentMgr.insert(payment);
        // Reading the paid booking back and clearing its id makes `insertBooking` add a second
        // row; the copy is moved to next week, left incomplete and given a fee of 40.
        Booking upcoming = BookingDao.getBookingById(visit.getId()); // paid ahead for next week
        Calendar nextWeek = new GregorianCalendar();
        nextWeek.add(Calendar.DATE, 7);
        upcoming.setId(null);
        upcoming.setStartDateTime(nextWeek.getTime());
        upcoming.setEndDateTime(nextWeek.getTime());
        upcoming.setServiceCompleteFlg(false);
        upcoming.setFee(40.0);
        BookingDao.insertBooking(upcoming);

        CustomerInfoActivity info = openCustomer(lucy);
        // The first outer page holds an inner pager; its second page shows the totals and the
        // photo gallery.
        View data = page(info, 0, info.basicInfoFragment);
        ((ViewPager) data.findViewById(R.id.view_pager_main2)).setCurrentItem(1);
        Screens.settle();
        String screen = Screens.visibleTexts(info);
        assertTrue(screen, screen.contains("$150.00")); // fee 80 + tip 5 + goods 20, and fee 40 + tip 5 paid ahead
        assertEquals("$105.00", ((android.widget.TextView) data.findViewById(R.id.average_sales)).getText().toString()); // a single visit
        android.widget.Gallery gallery = data.findViewById(R.id.gallery_customer_photo);
        // The gallery adapter holds `File` objects, and the first one is the photo written above.
        assertEquals(new java.io.File(AppConfig.customerDir, "lucy1.jpg"), gallery.getAdapter().getItem(0));

        // Pages 4 and 5 list purchased goods and gift vouchers; the voucher's formatted id has to
        // be followed by a line break in the visible text.
        page(info, 4, info.purchasedGoodsFragment);
        assertTrue(Screens.visibleTexts(info).contains(shampoo.getName()));
        page(info, 5, info.giftVoucherFragment);
        screen = Screens.visibleTexts(info);
        assertTrue(screen, screen.contains(voucher.getFormattedId() + "\n"));

        View history = page(info, 2, info.serviceHistoryFragment);
        android.widget.ExpandableListView bookings = history.findViewById(R.id.booking_list);
        // The history list groups bookings; the second group holds exactly one booking, the past
        // visit.
        assertEquals(1, bookings.getExpandableListAdapter().getChildrenCount(1));
        // An expandable list counts group rows in its positions, so the child position is packed
        // and then turned into a flat position before the click.
        int row = bookings.getFlatListPosition(android.widget.ExpandableListView.getPackedPositionForChild(1, 0));
        bookings.performItemClick(bookings.getChildAt(row), row, 0);
        Intent next = shadowOf(info).getNextStartedActivity();
        assertEquals(ServiceRecordActivity.class.getName(), next.getComponent().getClassName());
        // Opening a history row starts the service record screen with the booking ids in
        // "treatmentRecordList", the first being the visit.
        assertEquals(visit.getId().intValue(), next.getIntArrayExtra("treatmentRecordList")[0]);
    }

    static void writePng(java.io.File file) throws Exception {
        // Writes a small solid 30 by 40 pixel bitmap as PNG at the given path, so the gallery has
        // an image that decodes.
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(30, 40, android.graphics.Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF336699);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** U4: a pet is registered on the pet page, then a vaccination is added to its history. */
    @Test
    public void registerPetAndItsVaccination() throws Exception {
        Customer lucy = demoCustomer("Lucy Wilson");
        CustomerInfoActivity info = openCustomer(lucy);
        // Page 1 of the info screen is the pet page; register opens an empty form on that same
        // view.
        View pets = page(info, 1, info.petFragment);
        pets.findViewById(R.id.button_register).performClick();
        type(pets, R.id.name, "Rocky");
        type(pets, R.id.breed, "Beagle");
        pets.findViewById(R.id.button_save).performClick();
        List<Pet> saved = PetMgr.listByCustomer(lucy.getId());
        // The seeded customer already has one pet, so the new one brings the total to 2 and is the
        // second in the list.
        assertEquals(2, saved.size());
        Pet rocky = saved.get(1);
        assertEquals("Beagle", rocky.getBreed());

        pets.findViewById(R.id.vaccination_history).performClick();
        // The vaccination history screen receives the pet under the "pet" extra, and the same
        // intent is used to start it.
        Intent open = shadowOf(info).getNextStartedActivity();
        assertEquals("Rocky", ((Pet) open.getSerializableExtra("pet")).getName());
        PetVaccinationActivity history = (PetVaccinationActivity) Screens.start(PetVaccinationActivity.class, open);
        ((EditText) history.findViewById(R.id.vaccination)).setText("Rabies");
        history.findViewById(R.id.button_add).performClick();
        Screens.settle();
        List<Vaccination> shots = PetVaccinationMgr.listByPet(rocky.getId());
        assertEquals(1, shots.size());
        assertEquals("Rabies", shots.get(0).getVaccination());
        // The added entry is given an apply date even though the test typed only the vaccination
        // name.
        assertNotNull(shots.get(0).getApplyDate());
    }

    /** U5: points added on the loyalty page earn a reward, which is marked redeemed and can be messaged. */
    @Test
    public void addPointsRedeemRewardAndOpenMessage() throws Exception {
        // Loyalty settings: discount rewards at every 10 points, with the discount amount set to
        // 5.
        Preferences.setUseLoyaltyProgram(true);
        Preferences.setLoyaltyRewardType(AppConfig.REWARD_TYPE_DISCOUNT);
        Preferences.setLoyaltyDiscountReqPoint(10);
        Preferences.setLoyaltyDiscountAmount(5f);
        Customer lucy = demoCustomer("Lucy Wilson");
        CustomerInfoActivity info = openCustomer(lucy);
        View loyalty = page(info, 3, info.loyaltyProgramFragment);

        loyalty.findViewById(R.id.adjust_point).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.point)).setText("23");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Adding 23 points to a customer with no balance crosses 10 twice, which creates two
        // rewards and leaves 3; the lifetime total keeps all 23.
        assertEquals("3", ((android.widget.TextView) loyalty.findViewById(R.id.current_point)).getText().toString());
        assertEquals(23, CustomerDao.findCustomerById(lucy.getId()).getLifetimePoint());
        assertEquals(2, LoyaltyRedeemMgr.listByCustomer(lucy.getId()).size());

        ListView rewards = loyalty.findViewById(R.id.reward_history);
        // The first reward row's redeem action opens a dialog whose negative button leads to
        // sending a message instead.
        rewards.getChildAt(0).findViewById(R.id.mark_as_redeemed).performClick();
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE); // send a message instead
        // The message chooser is a `DialogFragment` looked up by its tag, and its SMS button
        // starts an `smsto:` intent with a body.
        Dialog message = ((androidx.fragment.app.DialogFragment) info.getSupportFragmentManager().findFragmentByTag("rewardMessageSendFragment")).getDialog();
        message.findViewById(R.id.smsSend).performClick();
        Intent sms = shadowOf(info).getNextStartedActivity();
        assertEquals("smsto:0123456789", sms.getDataString());
        assertNotNull(sms.getStringExtra("sms_body"));
        message.dismiss();

        // Once the message dialog is closed, the same action with the positive button marks the
        // reward redeemed and sets its redeem date.
        rewards.getChildAt(0).findViewById(R.id.mark_as_redeemed).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(LoyaltyRedeemMgr.listByCustomer(lucy.getId()).get(0).getRedeemDate());
    }

    /** The point maths: goods rewards over several cycles, discount remainders, removal floored at 0. */
    @Test
    public void loyaltyPointMaths() {
        // In manual redeem mode the goods' own loyalty points, 5 and 15, are the thresholds for
        // each reward cycle.
        Goods[] goods = GoodsMasterMgr.listAll().toArray(new Goods[0]);
        goods[0].setLoyaltyPoint(5);
        goods[1].setLoyaltyPoint(15);
        GoodsMasterMgr.update(goods[0]);
        GoodsMasterMgr.update(goods[1]);
        Preferences.setLoyaltyRewardType(AppConfig.REWARD_TYPE_MANUAL_REDEEM);
        Customer c = demoCustomer("James Smith");
        c.setCurrentPoint(4);

        // 4 + 20 = 24: crosses 5 and 15 in the first cycle, then 5 again in the next one
        List<LoyaltyReward> earned = CustomerLoyaltyPointFragment.adjustPoints(c, 20);
        // Starting from 4 and adding 20 gives 24, and 24 minus the 15-point cycle leaves 9 as the
        // current balance.
        assertEquals(3, earned.size());
        assertEquals(9, c.getCurrentPoint());
        assertEquals(List.of(5, 15, 5), List.of(earned.get(0).getPoint(), earned.get(1).getPoint(), earned.get(2).getPoint()));

        Preferences.setLoyaltyRewardType(AppConfig.REWARD_TYPE_DISCOUNT);
        Preferences.setLoyaltyDiscountReqPoint(10);
        assertEquals(1, CustomerLoyaltyPointFragment.adjustPoints(c, 3).size()); // 12 -> one reward, 2 left
        assertEquals(2, c.getCurrentPoint());

        // Removing 7 from 2 would go negative, so the balance stops at 0 and no reward is created;
        // the lifetime total is 20 + 3 - 7 = 16, so it takes the whole removal.
        assertTrue(CustomerLoyaltyPointFragment.adjustPoints(c, -7).isEmpty());
        assertEquals(0, c.getCurrentPoint());
        assertEquals(16, c.getLifetimePoint());
        // The three rewards of the first step plus one from the discount step make 4 stored
        // rewards.
        assertEquals(4, LoyaltyRedeemMgr.listByCustomer(c.getId()).size());
    }

    /** U6: the referral map starts at the referrer, shows who she brought, and opens a customer on tap. */
    @Test
    public void referralMapShowsTreeAndOpensCustomer() throws Exception {
        Customer sarah = demoCustomer("Sarah Brown");
        CustomerInfoActivity info = openCustomer(sarah);
        // The referral map button starts `ReferralMapActivity`, and the test starts it with that
        // exact intent.
        basicInfo(info).getView().findViewById(R.id.referral_map).performClick();
        Activity map = Screens.start(ReferralMapActivity.class, shadowOf(info).getNextStartedActivity());
        // The map fills its tree asynchronously; it starts at the opened customer's referrer and
        // shows the customers that referrer brought.
        waitUntil(() -> Screens.visibleTexts(map).contains("Lucy Wilson"));
        String screen = Screens.visibleTexts(map);
        assertTrue(screen, screen.contains("Sarah Brown") && screen.contains("James Smith"));

        // The touch goes to the text view's parent, the cell, which handles taps.
        View lucyCell = (View) findText(map.getWindow().getDecorView(), "Lucy Wilson").getParent();
        long now = android.os.SystemClock.uptimeMillis();
        // A down and an up event at the same point 50 ms apart form a tap on the cell; the up
        // event opens that customer's info screen.
        lucyCell.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        lucyCell.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        Screens.settle();
        Intent next = shadowOf(map).getNextStartedActivity();
        assertEquals(CustomerInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Lucy Wilson", ((Customer) next.getSerializableExtra("customerEntity")).getName());
    }

    /**
     * Searches the view tree depth first and returns the first `TextView` whose whole text equals
     * `text`, or null if there is none.
     */
    static View findText(View view, String text) {
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
