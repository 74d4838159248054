/*
 * Shows one customer's details as swipeable tabs, or an empty form when no customer is passed.
 * preCreateSetup runs first and reads the intent extras, reloading a stored customer by id.
 * initLayout then creates the page fragments and hands them to CustomerPagerAdapter. On tablets
 * the basic info fragment sits in its own container, so the adapter shifts every position by one
 * to skip that page. The adapter's count, pages and titles all depend on the TapGroom flavor, and
 * these three must change together.
 */
package au.com.alrirex.activity.customer;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.dao.CustomerDao;
import au.com.alrirex.model.Customer;
import au.com.alrirex.util.AppFlavor;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.MailSendTask;

import net.tapgroom.R;

public class CustomerInfoActivity extends BaseActivity implements MailSendTask.MailSendListener {
    /**
     * Stays null for a new customer. Otherwise it holds the reloaded stored record.
     */
    Customer customer;

    /**
     * Each page fragment is created once in initLayout, and the adapter hands back these same
     * objects.
     */
    CustomerInfoFragment basicInfoFragment;
    CustomerHistoryFragment serviceHistoryFragment;
    PurchasedGoodsFragment purchasedGoodsFragment;
    RedeemedGiftVoucherFragment giftVoucherFragment;
    CustomerLoyaltyPointFragment loyaltyProgramFragment;
    PetInfoFragment petFragment;

    /**
     * False unless the intent sets the extra. In this class it is only logged.
     */
    boolean fromBooking = false;

    @Override
    protected void preCreateSetup() {
        super.preCreateSetup();
        // extract parameters from intent
        Intent intent = this.getIntent();
        // A missing extra gives null, which selects the new-customer title below.
        customer = (Customer) intent.getSerializableExtra("customerEntity");
        fromBooking = intent.getBooleanExtra("fromBooking", false);
        AppLog.logDebug("CustomerInfoActivity", "fromBooking : " + fromBooking);

        if (customer == null) {
            setTitle(R.string.new_customer); // change title
        } else {
            // existing customer
            setTitle(R.string.customer_detail); // change title
            // Only a customer that has an id is swapped for a fresh lookup. A customer without an
            // id is kept as it came in the intent.
            if (customer.getId() != null)
                customer = CustomerDao.findCustomerById(customer.getId());
        }

        AppLog.logDebug("CustomerInfoActivity", "new customer register : " + (customer == null));
    }

    @Override
    protected void initLayout() {
        // The TapPos flavor returns before setContentView, so no layout is set and all fragment
        // fields stay null.
        if (AppFlavor.isTapPos())
            return;

        setContentView(R.layout.customer_info_main);

        basicInfoFragment = new CustomerInfoFragment();
        serviceHistoryFragment = new CustomerHistoryFragment();
        purchasedGoodsFragment = new PurchasedGoodsFragment();
        giftVoucherFragment = new RedeemedGiftVoucherFragment();
        loyaltyProgramFragment = new CustomerLoyaltyPointFragment();
        petFragment = new PetInfoFragment();

        FragmentManager fm = getSupportFragmentManager();

        // On a tablet the basic info fragment goes into its own container. The adapter then leaves
        // it out of the pager.
        if (BaseApplication.isTablet) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.customer_basic_info, basicInfoFragment);
            ft.commit();
        } else {
            // on phones basic info is shown as a tab instead
            findViewById(R.id.customer_register).setVisibility(View.GONE);
        }

        // setup view pager
        CustomerPagerAdapter adapter = new CustomerPagerAdapter(fm);
        // Both views come from customer_info_main, so they exist only after the setContentView
        // above.
        ViewPager pager = (ViewPager) findViewById(R.id.view_pager_main);
        PagerTabStrip tabs = (PagerTabStrip) findViewById(R.id.pager_tab_strip);
        tabs.setTabIndicatorColor(getResources().getColor(R.color.orange_a400));
        tabs.setDrawFullUnderline(true);

        // adapter
        pager.setAdapter(adapter);

        // open pet tab when requested, tap groom only
        if (AppFlavor.isTapGroom() && getIntent().getBooleanExtra("openPet", false)) {
            // pet tab index depends on whether the basic info page is included
            pager.setCurrentItem((!BaseApplication.isTablet) ? 1 : 0);
        }
    }

    @Override
    public void onActivityResult(int request, int result, Intent intent) {
        super.onActivityResult(request, result, intent);
    }

    /** A reward message mailed from the loyalty page closes its dialog. */
    @Override
    public void onMailSent() {
        Fragment dialog = getSupportFragmentManager().findFragmentByTag("rewardMessageSendFragment");
        // The instanceof check also returns false on null, so nothing happens when no dialog with
        // that tag is showing.
        if (dialog instanceof DialogFragment) {
            ((DialogFragment) dialog).dismiss();
        }
    }

    // pager adapter for the customer info pages
    class CustomerPagerAdapter extends FragmentPagerAdapter {
        CustomerPagerAdapter(FragmentManager fm) {
            // 1: resume only the current fragment
            super(fm, 1);
        }

        @Override
        public int getCount() {
            // Always overwritten below. The counts must match the number of branches in getItem.
            int baseCount = 0;

            if (AppFlavor.isTapGroom())
                baseCount = 6;
            else
                baseCount = 5;

            // if tablet not include basic info page
            return baseCount - (BaseApplication.isTablet ? 1 : 0);
        }

        @Override
        public Fragment getItem(int position) {

            // if tablet not include basic info page
            position += BaseApplication.isTablet ? 1 : 0;

            // basic info page
            if (position == 0)
                return basicInfoFragment;

            // others
            if (AppFlavor.isTapGroom()) {
                if (position == 1)
                    return petFragment;
                if (position == 2)
                    return serviceHistoryFragment;
                if (position == 3)
                    return loyaltyProgramFragment;
                if (position == 4)
                    return purchasedGoodsFragment;
            } else {
                if (position == 1)
                    return serviceHistoryFragment;
                if (position == 2)
                    return loyaltyProgramFragment;
                if (position == 3)
                    return purchasedGoodsFragment;
            }
            // Gift voucher is the last page: index 5 on TapGroom, 4 otherwise. Any index past the
            // listed ones also lands here.
            return giftVoucherFragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // if tablet not include basic info page
            position += BaseApplication.isTablet ? 1 : 0;

            // basic info page
            if (position == 0)
                return getString(R.string.customer_basic_info);

            // others
            if (AppFlavor.isTapGroom()) {
                if (position == 1)
                    return getString(R.string.pet);
                if (position == 2)
                    return getString(R.string.service_history);
                if (position == 3)
                    return getString(R.string.loyalty_program);
                if (position == 4)
                    return getString(R.string.purchased_goods);
            } else {
                if (position == 1)
                    return getString(R.string.service_history);
                if (position == 2)
                    return getString(R.string.loyalty_program);
                if (position == 3)
                    return getString(R.string.purchased_goods);
            }
            // Matches the gift voucher fallback in getItem.
            return getString(R.string.gift_voucher);
        }
    }
}
