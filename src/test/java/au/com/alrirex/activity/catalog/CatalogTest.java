/*
 * Drives the catalog screens of the running app through Robolectric, reaching them from the main
 * menu as a user would. The helpers build state first: register stores photo rows backed by real
 * JPEG files, and touch and drag feed synthetic input to views. gridMemos then reads the grid
 * adapter back as a list of memos so order and filtering can be asserted. Each test checks both
 * what the screen shows and what CatalogPhotoMgr, Preferences or the file system hold afterwards.
 */
package au.com.alrirex.activity.catalog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import au.com.alrirex.Screens;
import au.com.alrirex.dao.BookingDao;
import au.com.alrirex.dao.CatalogPhotoMgr;
import au.com.alrirex.model.Booking;
import au.com.alrirex.model.StyleOption;
import au.com.alrirex.util.AppConfig;
import au.com.alrirex.util.Preferences;

import net.tapgroom.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The catalog: grid with filter, tags, reorder and zoom (G1); photo create, edit, delete (G2). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = CatalogTest.PHONE)
public class CatalogTest {
    static final String PHONE = "w411dp-h891dp-port-xxhdpi";
    static final String TABLET = "w1280dp-h800dp-land-mdpi";

    /**
     * Every test enters the catalog through the menu, so the screen is built with the same intent
     * a real tap produces.
     */
    private static Activity openCatalog() throws Exception {
        Activity menu = Screens.launch();
        return Screens.tap(menu, "menu_catalog");
    }

    /**
     * Writes a solid 30x40 JPEG into dir, creating dir first, and returns only the file name,
     * because stored photos hold names relative to their folder (see the File(catalogDir,
     * getPhoto1()) check below).
     */
    private static String jpeg(String dir, String name) throws Exception {
        new File(dir).mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return name;
    }

    /**
     * Stores one catalog photo whose memo is also its file name stem; the mens and ladies flags
     * are always opposite, so filtering on one flag splits the set.
     */
    private static StyleOption register(String memo, boolean mens) throws Exception {
        StyleOption photo = new StyleOption();
        photo.setPhoto1(jpeg(AppConfig.catalogDir, memo + ".jpg"));
        photo.setMemo(memo);
        photo.setMensFlg(mens);
        photo.setLadiesFlg(!mens);
        // The id returned by the manager is copied back so the object matches the stored row.
        photo.setId(CatalogPhotoMgr.register(photo));
        return photo;
    }

    /**
     * Returns the memo of each adapter item in adapter order, which is the order the grid
     * displays.
     */
    private static List<String> gridMemos(Activity catalog) {
        GridView grid = ((CatalogPhotoListActivity) catalog).photoGrid;
        List<String> memos = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            memos.add(((StyleOption) grid.getAdapter().getItem(i)).getMemo());
        }
        return memos;
    }

    /**
     * Each tap is a DOWN then UP at (1,1) 10 ms apart, and taps start 50 ms apart, so two taps
     * fall close enough together to count as a double tap (used to open a photo's detail).
     */
    private static void touch(View view, int taps) {
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < taps; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 1, 1, 0));
            now += 50;
        }
        // Settling after the taps lets posted click and gesture handlers run before the caller
        // asserts.
        Screens.settle();
    }

    /**
     * DragEvent has no public constructor, so one is taken from its hidden static obtain() and the
     * private action, position and clip data fields are set by reflection.
     */
    private static DragEvent drag(int action, float x, float y, ClipData data) {
        DragEvent event = ReflectionHelpers.callStaticMethod(DragEvent.class, "obtain");
        ReflectionHelpers.setField(event, "mAction", action);
        ReflectionHelpers.setField(event, "mX", x);
        ReflectionHelpers.setField(event, "mY", y);
        ReflectionHelpers.setField(event, "mClipData", data);
        return event;
    }

    @Test
    public void phoneGridFiltersByFlagAndReordersByDrag() throws Exception {
        register("A", true);
        register("B", false);
        register("C", true);
        Activity catalog = openCatalog();
        // Three photos registered A, B, C are listed newest first.
        assertEquals(List.of("C", "B", "A"), gridMemos(catalog));

        catalog.findViewById(R.id.flg_mens).performClick();
        // Ticking the mens box keeps C and A, the two registered with mens = true.
        assertEquals(List.of("C", "A"), gridMemos(catalog));
        catalog.findViewById(R.id.button_clear).performClick();
        assertFalse(((CheckBox) catalog.findViewById(R.id.flg_mens)).isChecked());
        assertEquals(List.of("C", "B", "A"), gridMemos(catalog));

        // drop the first photo on the third one: it takes that place, the others move up
        GridView grid = ((CatalogPhotoListActivity) catalog).photoGrid;
        View third = grid.getChildAt(2);
        // The clip text "0" names the dragged item's position; the drop point lies 5 px inside the
        // third cell, so position 0 moves to position 2.
        grid.onDragEvent(drag(DragEvent.ACTION_DROP, third.getLeft() + 5, third.getTop() + 5, ClipData.newPlainText("", "0")));
        assertEquals(List.of("B", "A", "C"), gridMemos(catalog));
        // Opening a new catalog shows the same order, so the drop is stored, not only applied to
        // the adapter.
        assertEquals(List.of("B", "A", "C"), gridMemos(openCatalog()));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletGridZoomsOnTapAndPinch() throws Exception {
        register("A", true);
        Activity catalog = openCatalog();
        assertEquals(List.of("A"), gridMemos(catalog));
        // On the tablet layout the stored tag labels are shown with the grid.
        assertTrue(Screens.visibleTexts(catalog).contains(Preferences.getCatalogTag11()));

        GridView grid = ((CatalogPhotoListActivity) catalog).photoGrid;
        // A single tap on the tablet opens a preview dialog instead of the detail screen.
        touch(grid.getChildAt(0), 1);
        Dialog preview = ShadowDialog.getLatestDialog();
        assertNotNull(preview);
        assertTrue(preview.isShowing());
        preview.dismiss();

        int columns = grid.getNumColumns();
        ((CatalogPhotoListActivity) catalog).onScaleEnded(0.5f);
        Screens.settle();
        assertEquals(columns + 1, grid.getNumColumns());
        ((CatalogPhotoListActivity) catalog).onScaleEnded(2f);
        Screens.settle();
        assertEquals(columns, grid.getNumColumns());
    }

    @Test
    public void tagsAreStoredOnlyWhenEveryFieldIsFilled() throws Exception {
        Activity catalog = openCatalog();
        // The stored tag is read first so the refused save can be checked to leave it untouched.
        String before = Preferences.getCatalogTag1();
        catalog.findViewById(R.id.tag_edit).performClick();
        ((EditText) catalog.findViewById(R.id.tag_1_edit)).setText("Gender");
        ((EditText) catalog.findViewById(R.id.tag_3_5_edit)).setText("");
        catalog.findViewById(R.id.tag_save).performClick();
        // With one field empty the save is refused and the first tag keeps its old value.
        assertEquals(before, Preferences.getCatalogTag1());

        ((EditText) catalog.findViewById(R.id.tag_3_5_edit)).setText("Wedding");
        catalog.findViewById(R.id.tag_save).performClick();
        assertEquals("Gender", Preferences.getCatalogTag1());
        assertEquals("Gender", ((TextView) catalog.findViewById(R.id.tag_1)).getText().toString());
        // After a good save the label shows the new text and the edit field is hidden again.
        assertEquals(View.GONE, catalog.findViewById(R.id.tag_1_edit).getVisibility());
    }

    @Test
    public void newPhotoFromACustomerPhotoShowsInTheGrid() throws Exception {
        Activity catalog = openCatalog();
        // Takes the first booking of today and gives it a customer photo file, so the photo picker
        // has one photo to offer.
        Booking booking = BookingDao.getBookingsBetween(new Date(), new Date()).get(0);
        booking.setPhoto1(jpeg(AppConfig.customerDir, "customer1.jpg"));
        booking.setServiceMenuList(null);
        BookingDao.updateBooking(booking);
        Activity detail = Screens.tap(catalog, "button_regist_new");
        assertTrue(detail instanceof CatalogPhotoDetailActivity);
        detail.findViewById(R.id.toggle_customer_photo).performClick();
        // With the customer-photo toggle on, tapping the photo1 slot opens the picker instead of
        // another source.
        Activity select = Screens.tap(detail, "photo1");
        assertTrue(select instanceof PhotoSelectActivity);
        touch(((PhotoSelectActivity) select).photoGrid.getChildAt(0), 1);
        assertTrue(select.isFinishing());
        // Robolectric does not hand a finished screen's result back to its caller, so the picker's
        // result is delivered to the detail screen by hand.
        shadowOf(detail).receiveResult(select.getIntent(),
                shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        ((CheckBox) detail.findViewById(R.id.flg_wedding)).setChecked(true);
        detail.findViewById(R.id.button_save).performClick();

        assertTrue(detail.isFinishing());
        assertEquals(1, CatalogPhotoMgr.count());
        StyleOption saved = CatalogPhotoMgr.search(null).get(0);
        assertTrue(saved.isWeddingFlg());
        // The saved photo's file must exist in the catalog folder, even though the one chosen was
        // written to the customer folder.
        assertTrue(new File(AppConfig.catalogDir, saved.getPhoto1()).exists());
        shadowOf(catalog).receiveResult(new Intent(catalog, CatalogPhotoDetailActivity.class),
                shadowOf(detail).getResultCode(), null);
        // Delivering the detail's result to the catalog makes the grid reload and show the new
        // photo.
        assertEquals(1, ((CatalogPhotoListActivity) catalog).photoGrid.getAdapter().getCount());
    }

    @Test
    public void photoIsEditedThenDeletedFromItsDetail() throws Exception {
        register("A", true);
        Activity catalog = openCatalog();
        GridView grid = ((CatalogPhotoListActivity) catalog).photoGrid;
        // A double tap on a cell opens the photo's detail; the started intent is captured and
        // reused below to open it twice.
        touch(grid.getChildAt(0), 2);
        Intent open = shadowOf(catalog).getNextStartedActivity();
        Activity detail = Screens.start(CatalogPhotoDetailActivity.class, open);

        detail.findViewById(R.id.button_edit).performClick();
        ((CheckBox) detail.findViewById(R.id.flg_short)).setChecked(true);
        detail.findViewById(R.id.button_save).performClick();
        // A save in edit mode reports RESULT_UPDATED and writes the short flag to the stored row.
        assertEquals(CatalogPhotoDetailActivity.RESULT_UPDATED, shadowOf(detail).getResultCode());
        assertTrue(CatalogPhotoMgr.search(null).get(0).isShortFlg());

        detail = Screens.start(CatalogPhotoDetailActivity.class, open);
        detail.findViewById(R.id.button_edit).performClick();
        detail.findViewById(R.id.button_delete).performClick();
        assertEquals(CatalogPhotoDetailActivity.RESULT_DELETED, shadowOf(detail).getResultCode());
        assertEquals(0, CatalogPhotoMgr.count());
        // Deleting removes the row and the JPEG that register wrote under the memo name.
        assertFalse(new File(AppConfig.catalogDir, "A.jpg").exists());
    }

    @Test
    public void savingWithoutTheMainPhotoIsRefused() throws Exception {
        Activity detail = Screens.tap(openCatalog(), "button_regist_new");
        detail.findViewById(R.id.button_save).performClick();
        assertFalse(detail.isFinishing());
        // Without photo1 the save keeps the detail screen open and stores nothing.
        assertEquals(0, CatalogPhotoMgr.count());
    }

    @Test
    public void trialLimitStopsNewPhotosWithoutASubscription() throws Exception {
        // Fills the catalog to AppConfig.maxRows rows; these rows need no image files, since only
        // their count matters.
        for (int i = 0; i < AppConfig.maxRows; i++) {
            StyleOption photo = new StyleOption();
            photo.setPhoto1("p" + i + ".jpg");
            CatalogPhotoMgr.register(photo);
        }
        Activity catalog = openCatalog();
        // At the limit the register-new tap opens nothing, so the tap helper hands back the
        // catalog itself.
        assertEquals(catalog, Screens.tap(catalog, "button_regist_new"));
        assertNull(shadowOf(catalog).getNextStartedActivity());
    }
}
