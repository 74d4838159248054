/*
 * Drives the service record screen through Robolectric on a phone configuration, against demo data
 * seeded into the app's database. Setup marks one demo booking completed. Each test opens the
 * screen on that booking, clicks through edit mode, and checks both the views and what BookingDao
 * reads back. Started activities are captured through the activity shadow, and their results are
 * fed back with receiveResult, so the picker, cropper, camera and painter round trips run without
 * other apps. Screens.settle flushes work that a click queues.
 */
package au.com.alrirex.activity.service;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.Screens;
import au.com.alrirex.activity.checkout.CheckOutActivity;
import au.com.alrirex.activity.service.drawing.PainterActivity;
import au.com.alrirex.dao.BookingDao;
import au.com.alrirex.dao.CustomerDao;
import au.com.alrirex.data.DemoDataSeeder;
import au.com.alrirex.model.Booking;
import au.com.alrirex.model.Customer;
import au.com.alrirex.util.AppConfig;

import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import net.tapgroom.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The service record jobs (V1-V3): view and edit a record, its photos and its drawing memo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class ServiceRecordTest {

    /**
     * The booking every test opens. A test that changes it must call BookingDao.updateBooking
     * before opening the screen, so the screen reads the new state.
     */
    private Booking record;

    /** A completed visit of the first demo customer. */
    @Before
    public void completedVisit() {
        DemoDataSeeder seeder = new DemoDataSeeder();
        // Seeding runs only when seedIsNeeded says so, so data already in the database is not
        // seeded a second time.
        if (seeder.seedIsNeeded()) seeder.seed(RuntimeEnvironment.getApplication());
        // Searches with an empty Customer as criteria and takes the first sorted result, so at
        // least one seeded customer must exist; an empty list throws here.
        Customer customer = CustomerDao.searchCustomersSorted(new Customer(), 0).get(0);
        // Takes that customer's first booking, which likewise throws if the customer has none.
        record = BookingDao.getBookingsForCustomer(customer.getId(), false).get(0);
        record.setServiceCompleteFlg(true);
        // The flag is written back so the screen reads a completed visit, not just this in-memory
        // copy.
        BookingDao.updateBooking(record);
    }

    private ServiceRecordActivity openRecord() {
        // The screen takes an array of booking ids and a position into it; a one-element array at
        // position 0 shows just this record.
        Intent intent = new Intent().putExtra("treatmentRecordList", new int[] {record.getId()}).putExtra("position", 0);
        return (ServiceRecordActivity) Screens.start(ServiceRecordActivity.class, intent);
    }

    private static void clickDialogButton(int which) {
        // Takes the most recently shown dialog, so call this right after the action that opened
        // it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(which).performClick();
        // Lets the work queued by the click run before the caller asserts on it.
        Screens.settle();
    }

    /** V1: edit the memo and save; then, still editing, check out and say yes to saving first. */
    @Test
    public void editSaveAndCheckOut() {
        ServiceRecordActivity screen = openRecord();
        // In view mode the edit button is shown, and clicking it switches the screen to editing.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.button_edit).getVisibility());
        screen.findViewById(R.id.button_edit).performClick();
        ((EditText) screen.findViewById(R.id.memo)).setText("Nails trimmed");
        // The memo is checked by reading the booking back from the DAO, not from the screen.
        screen.findViewById(R.id.button_save).performClick();
        assertEquals("Nails trimmed", BookingDao.getBookingById(record.getId()).getMemo());
        // After a save the screen is back in view mode, with the edit button shown again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.button_edit).getVisibility());

        screen.findViewById(R.id.button_edit).performClick();
        ((EditText) screen.findViewById(R.id.memo)).setText("Nails trimmed, ears cleaned");
        // Checking out with an unsaved edit raises a confirmation. The positive button saves the
        // memo first and then starts check-out.
        screen.findViewById(R.id.button_check_out).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Nails trimmed, ears cleaned", BookingDao.getBookingById(record.getId()).getMemo());
        Intent checkout = shadowOf(screen).getNextStartedActivity();
        assertEquals(CheckOutActivity.class.getName(), checkout.getComponent().getClassName());
        // The check-out screen gets the booking as a serializable extra under "booking", matched
        // here by id.
        assertEquals(record.getId(), ((Booking) checkout.getSerializableExtra("booking")).getId());
    }

    /** A record that has a payment can not be deleted; one without can. */
    @Test
    public void deleteIsRefusedOncePaid() {
        // Any payment id marks the record as paid; the value itself is not checked.
        record.setPaymentId(7);
        BookingDao.updateBooking(record);
        ServiceRecordActivity screen = openRecord();
        screen.findViewById(R.id.button_edit).performClick();
        screen.findViewById(R.id.button_delete).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE); // the error's OK
        // Acknowledging the refusal leaves the booking in place.
        assertNotNull(BookingDao.getBookingById(record.getId()));

        // The payment id is cleared and saved, and the screen reopened, so it reads the unpaid
        // state.
        record.setPaymentId(null);
        BookingDao.updateBooking(record);
        screen = openRecord();
        screen.findViewById(R.id.button_edit).performClick();
        screen.findViewById(R.id.button_delete).performClick();
        // This time the positive button confirms the delete, which removes the booking and closes
        // the screen.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertNull(BookingDao.getBookingById(record.getId()));
        assertTrue(screen.isFinishing());
    }

    /** V2: a photo picked from the gallery is cropped 3:4 and saved with the record. */
    @Test
    public void galleryPhotoIsCroppedAndSaved() throws Exception {
        // Read access is granted before the screen opens, so the gallery path runs with the
        // permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        // The source is square, 400 by 400, so a 3:4 result can only come from the crop.
        Bitmap source = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        ServiceRecordActivity screen = openRecord();
        screen.findViewById(R.id.button_edit).performClick();
        screen.findViewById(R.id.mode_gallery).performClick();
        screen.findViewById(R.id.photo1).performClick();
        // Gallery mode was chosen first, so the photo slot asks for content rather than a capture.
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Returns a file Uri as a gallery app would; settling lets the screen react and start the
        // cropper.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Screens.settle();

        Intent cropRequest = shadowOf(screen).getNextStartedActivity();
        assertEquals(UCropActivity.class.getName(), cropRequest.getComponent().getClassName());
        // Setting up the cropper runs it with the request's options. Its RESULT_OK, checked next,
        // shows it finished with no user input.
        Activity crop = Robolectric.buildActivity(UCropActivity.class, cropRequest).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // Its result intent goes back to the record screen as the crop result. The photo slot then
        // shows its trash icon.
        shadowOf(screen).receiveResult(cropRequest, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        Screens.settle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.trash_photo1).getVisibility());

        // Saving the record stores a file name on the booking, resolved against
        // AppConfig.customerDir.
        screen.findViewById(R.id.button_save).performClick();
        String photo = BookingDao.getBookingById(record.getId()).getPhoto1();
        assertNotNull(photo);
        Bitmap saved = android.graphics.BitmapFactory.decodeFile(new File(AppConfig.customerDir, photo).getPath());
        // Width over height must be 0.75 within 0.02. For example, 300 by 400 gives exactly 0.75,
        // and 300 by 392 (about 0.765) still passes.
        assertEquals(3f / 4f, (float) saved.getWidth() / saved.getHeight(), 0.02f);
    }

    /** V2 camera: a photo taken goes from the capture file to the cropper. */
    @Test
    public void cameraPhotoGoesToTheCropper() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Both the permission and the camera feature are set before the photo slot is tapped.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ServiceRecordActivity screen = openRecord();
        screen.findViewById(R.id.button_edit).performClick();
        screen.findViewById(R.id.photo2).performClick();
        Intent capture = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The capture is told to write to this Uri through EXTRA_OUTPUT.
        Uri target = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(target);

        // The result has no data intent, as with a camera that writes to EXTRA_OUTPUT. The crop
        // request must still use the Uri the screen chose.
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
        Intent cropRequest = shadowOf(screen).getNextStartedActivity();
        assertEquals(UCropActivity.class.getName(), cropRequest.getComponent().getClassName());
        assertEquals(target, cropRequest.getParcelableExtra("com.yalantis.ucrop.InputUri"));
    }

    /**
     * Counts non-white pixels on a grid of every second column and row, so a 400 by 400 bitmap is
     * sampled at 200 by 200 = 40000 points. An untouched canvas gives 0 only on a pure white
     * background.
     */
    private static int inkedPixels(Bitmap bitmap) {
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x += 2) {
            for (int y = 0; y < bitmap.getHeight(); y += 2) {
                if (bitmap.getPixel(x, y) != Color.WHITE) count++;
            }
        }
        return count;
    }

    private static void stroke(View canvas, float x1, float y1, float x2, float y2) {
        // One time serves as the down time of all three events, with event times 0, 10 and 20 ms
        // later, so they form a single gesture.
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        // The one move event goes to the midpoint; from (40,40) to (300,300) that is (170,170).
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    /** V3: draw, undo and redo on the drawing memo, then save it into the record. */
    @Test
    public void drawUndoRedoAndSaveIntoRecord() {
        ServiceRecordActivity screen = openRecord();
        screen.findViewById(R.id.button_edit).performClick();
        // In edit mode the first drawing slot requests the painter. The intent is checked, then
        // the painter is started from it directly.
        screen.findViewById(R.id.drawing1).performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(PainterActivity.class.getName(), open.getComponent().getClassName());

        PainterActivity painter = (PainterActivity) Screens.start(PainterActivity.class, open);
        View canvas = painter.findViewById(R.id.canvas);
        View undo = painter.findViewById(R.id.button_undo);
        View redo = painter.findViewById(R.id.button_redo);
        // A fresh canvas has nothing to undo or redo.
        assertTrue(!undo.isEnabled() && !redo.isEnabled());

        stroke(canvas, 40, 40, 300, 300);
        // The canvas draws into a bitmap held by its thread, so the pixels are read from there.
        Bitmap drawn = ((au.com.alrirex.activity.service.drawing.PainterCanvas) canvas).getThread().getBitmap();
        // The sampled count of the single stroke, used below to check that redo restores exactly
        // the same pixels.
        int ink = inkedPixels(drawn);
        assertTrue(ink > 0);
        assertTrue(undo.isEnabled());

        // Undo removes the only stroke, so the count drops to 0 and only redo stays enabled.
        undo.performClick();
        assertEquals(0, inkedPixels(((au.com.alrirex.activity.service.drawing.PainterCanvas) canvas).getThread().getBitmap()));
        assertTrue(redo.isEnabled() && !undo.isEnabled());
        redo.performClick();
        assertEquals(ink, inkedPixels(((au.com.alrirex.activity.service.drawing.PainterCanvas) canvas).getThread().getBitmap()));

        // Saving ends the painter with RESULT_OK and leaves the drawing, with the same count, in
        // the static BaseApplication.logoBitmap.
        painter.findViewById(R.id.button_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(painter).getResultCode());
        assertEquals(ink, inkedPixels(BaseApplication.logoBitmap));

        // The result goes back with no data, and the record screen then shows the drawing slot's
        // trash icon.
        shadowOf(screen).receiveResult(open, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.trash_drawing1).getVisibility());
        // Saving the record stores a file name on the booking that names a file under
        // AppConfig.drawingDir.
        screen.findViewById(R.id.button_save).performClick();
        String drawing = BookingDao.getBookingById(record.getId()).getDrawing1();
        assertNotNull(drawing);
        assertTrue(new File(AppConfig.drawingDir, drawing).isFile());
    }
}
