package au.com.alrirex.activity.customer;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import au.com.alrirex.Screens;
import au.com.alrirex.activity.MenuActivity;
import au.com.alrirex.activity.service.ServiceRecordActivity;
import au.com.alrirex.activity.service.drawing.PainterActivity;
import au.com.alrirex.dao.BookingDao;
import au.com.alrirex.dao.CustomerDao;
import au.com.alrirex.dao.PetMgr;
import au.com.alrirex.model.Booking;
import au.com.alrirex.model.Customer;

import net.tapgroom.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExploreScratch {
    @Test @Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
    public void phone() throws Exception { run("phone"); }
    @Test @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void tablet() throws Exception { run("tablet"); }

    interface Step { void run() throws Exception; }
    void tryStep(String name, Step s) {
        try { s.run(); } catch (Throwable t) { System.out.println("!!! " + name + " FAILED"); t.printStackTrace(System.out); }
    }
    void show(String dev, Activity a, String tag) throws Exception {
        System.out.println("=== " + dev + " " + tag + " " + a.getClass().getSimpleName());
        System.out.println(Screens.visibleTexts(a));
        Screens.screenshot(a, new File("target/screens/x-" + dev + "-" + tag + ".png"));
    }

    void run(String dev) throws Exception {
        Activity menu = Screens.start(MenuActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        final Activity search = Screens.tap(menu, "menu_customer");
        Thread.sleep(300); Screens.settle();
        show(dev, search, "search");
        final Customer c1 = CustomerDao.searchCustomersSorted(new Customer(), 0).get(0);
        // complete a booking
        List<Booking> bs = BookingDao.getBookingsForCustomer(c1.getId(), false);
        final Booking b = bs.get(0);
        b.setServiceCompleteFlg(true);
        BookingDao.updateBooking(b);
        tryStep("info", () -> {
            Activity info = Screens.start(CustomerInfoActivity.class, new Intent().putExtra("customerEntity", c1));
            show(dev, info, "info0");
            ViewPager vp = info.findViewById(R.id.view_pager_main);
            for (int i = 1; i < vp.getAdapter().getCount(); i++) {
                final int p = i;
                tryStep("page" + i, () -> { vp.setCurrentItem(p); Screens.settle(); show(dev, info, "info" + p); });
            }
            ViewPager vp2 = info.findViewById(R.id.view_pager_main2);
            tryStep("data", () -> { vp2.setCurrentItem(1); Screens.settle(); show(dev, info, "infodata"); });
        });
        tryStep("new", () -> {
            Activity info = Screens.tap(search, "button_new_customer");
            show(dev, info, "new");
        });
        tryStep("referral", () -> {
            Activity a = Screens.start(ReferralMapActivity.class, new Intent().putExtra("customerEntity", c1));
            Thread.sleep(300); Screens.settle();
            show(dev, a, "referral");
        });
        tryStep("vacc", () -> {
            Activity a = Screens.start(PetVaccinationActivity.class, new Intent().putExtra("pet", PetMgr.listByCustomer(c1.getId()).get(0)));
            show(dev, a, "vacc");
        });
        tryStep("record", () -> {
            Activity a = Screens.start(ServiceRecordActivity.class, new Intent().putExtra("treatmentRecordList", new int[]{b.getId()}).putExtra("position", 0));
            show(dev, a, "record");
            tryStep("edit", () -> { a.findViewById(R.id.button_edit).performClick(); Screens.settle(); show(dev, a, "recordedit"); });
        });
        tryStep("painter", () -> {
            Activity a = Screens.start(PainterActivity.class, new Intent().putExtra("booking", b).putExtra("drawingNo", 1));
            show(dev, a, "painter");
        });
    }
}
