/*
 * Robolectric checks that the demo data is present after launch and that each Setting entry in the
 * admin hub opens the expected screen and shows every item name. showsDemoData runs twice, once
 * with phone qualifiers and once with tablet qualifiers. lists covers the difference between them:
 * a phone screen holds a ViewPager, so lists turns to page 1 to reach the list and then checks
 * that tapping a row goes back to page 0. The gift voucher and commission entries get empty lists,
 * so for those screens only the class is checked.
 */
package au.com.alrirex.activity.admin.masterdata;

import android.app.Activity;

import androidx.viewpager.widget.ViewPager;

import au.com.alrirex.Screens;
import au.com.alrirex.dao.GoodsMasterMgr;
import au.com.alrirex.dao.PaymentMethodMgr;
import au.com.alrirex.dao.ServiceMenuMasterMgr;
import au.com.alrirex.dao.StylistMgr;
import au.com.alrirex.dao.TaxRateMgr;
import au.com.alrirex.model.NamedItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;

import net.tapgroom.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The master-data screens open from the main menu's Setting entries and list the demo data. */
@RunWith(RobolectricTestRunner.class)
public class MasterDataScreensTest {

    @Test
    @Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
    public void demoDataListedOnPhone() throws Exception {
        showsDemoData();
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void demoDataListedOnTablet() throws Exception {
        showsDemoData();
    }

    private void showsDemoData() throws Exception {
        Activity menu = Screens.launch();
        // The fixed demo counts: three active stylists, four service menus and three goods.
        assertEquals(3, StylistMgr.findAllActive().size());
        assertEquals(4, ServiceMenuMasterMgr.listAll().size());
        assertEquals(3, GoodsMasterMgr.list().size());
        assertFalse(TaxRateMgr.findAll(true).isEmpty());
        assertFalse(PaymentMethodMgr.listActive().isEmpty());

        Activity hub = Screens.tap(menu, "menu_admin");
        lists(hub, R.string.stylists, StylistActivity.class, StylistMgr.findAllActive());
        lists(hub, R.string.service_menu, ServiceMenuMasterActivity.class, ServiceMenuMasterMgr.listAll());
        lists(hub, R.string.goods_management, GoodsMasterActivity.class, GoodsMasterMgr.list());
        lists(hub, R.string.tax_rate, TaxRateActivity.class, TaxRateMgr.findAll(true));
        lists(hub, R.string.payment_method, PaymentMethodActivity.class, PaymentMethodMgr.listActive());
        lists(hub, R.string.gift_voucher, GiftVoucherMasterActivity.class, Collections.<NamedItem>emptyList());
        lists(hub, R.string.commission_rate, StylistCommissionActivity.class, Collections.<NamedItem>emptyList());
    }

    /**
     * Opens the entry, turns to the list page on phones, and finds every item's name on screen; on
     * phones a tap on a row then turns back to the edit page.
     */
    private void lists(Activity hub, int entry, Class<?> screenType, List<? extends NamedItem> items) throws Exception {
        Activity screen = Screens.tap(hub, hub.getString(entry));
        assertSame(screenType, screen.getClass());
        ViewPager pager = screen.findViewById(R.id.view_pager_main);
        // A screen without the ViewPager, such as the tablet layout, shows its list already, so
        // the paging steps are skipped.
        if (pager != null) {
            pager.setCurrentItem(1);
            Screens.settle();
        }
        String texts = Screens.visibleTexts(screen);
        for (NamedItem item : items) {
            // The failure message includes every visible text, so it shows what the screen showed
            // instead.
            assertTrue(item.getName() + " missing on " + screenType.getSimpleName() + ":\n" + texts, texts.contains(item.getName()));
        }
        if (pager != null && !items.isEmpty()) {
            MasterDataListFragment list = ((MasterDataActivity) screen).listFragment;
            // Taps row 1 when row 0 is a disabled header, otherwise row 0.
            shadowOf(list.listView).performItemClick(list.adapter.isEnabled(0) ? 0 : 1);
            Screens.settle();
            assertEquals(0, pager.getCurrentItem());
        }
        // The screen is finished before the next entry is tapped on the same hub.
        screen.finish();
    }
}
