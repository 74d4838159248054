/*
 * Shows the online-booking admin screen as two fragments, a settings page and a booking request
 * list. initLayout creates both fragments once. On tablets (BaseApplication.isTablet) it places
 * them side by side in two layout containers; on phones the inner adapter serves them as the two
 * tabs of a ViewPager. Opening the screen also resets the pending count held by
 * OnlineBookingGcmListenerService and cancels notification 888. The options menu makes the help
 * item visible and sends taps on it to openHelp.
 */
package au.com.alrirex.activity.admin;

import android.app.NotificationManager;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.util.gcm.OnlineBookingGcmListenerService;

import net.tapgroom.R;

/**
 * This is the default activity layout for online booking tab
 */
public class OnlineBookingActivity extends au.com.alrirex.activity.BaseActivity {

    @Override
    protected void preCreateSetup() {
        setTitle(R.string.online_booking);
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.online_booking_main);

        // Runs before the tablet/phone branch, so the count is reset whichever layout is used.
        OnlineBookingGcmListenerService.resetPendingCount();

        // Both fragments are created before the branch because the tablet transaction and the
        // pager adapter each hand out these same two instances.
        settingFragment = new OnlineBookingSettingFragment();
        bookingListFragment = new OnlineBookingListFragment();

        FragmentManager fm = getSupportFragmentManager();
        if (BaseApplication.isTablet) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.online_booking_setting_layout, settingFragment);
            ft.replace(R.id.online_booking_list_layout, bookingListFragment);
            ft.commit();
        } else {
            OnlineBookingPagerAdapter adapter = new OnlineBookingPagerAdapter(fm);
            ViewPager pager = (ViewPager) findViewById(R.id.view_pager_main);
            PagerTabStrip tab = (PagerTabStrip) findViewById(R.id.pager_tab_strip);
            tab.setTabIndicatorColor(getResources().getColor(R.color.orange_a400));
            tab.setDrawFullUnderline(true);
            pager.setAdapter(adapter);

            // When launched with the boolean extra fromNotification set to true, the phone layout
            // opens on page 1, the booking request list, instead of the settings page. Tablets
            // show both pages at once, so they ignore the extra.
            if (getIntent().getBooleanExtra("fromNotification", false)) {
                pager.setCurrentItem(1);
            }
        }

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(888);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Calls super first so the menu already holds the help item before it is made visible.
        boolean result = super.onCreateOptionsMenu(menu);
        menu.findItem(R.id.menu_help).setVisible(true);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_help) {
            openHelp(360000884313L);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Set in initLayout and returned by the adapter, so the adapter can only serve pages after
     * initLayout has run.
     */
    OnlineBookingSettingFragment settingFragment;
    OnlineBookingListFragment bookingListFragment;

    class OnlineBookingPagerAdapter extends FragmentPagerAdapter {

        public OnlineBookingPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is the settings page and any other position is the list; getCount limits
            // positions to 0 and 1, and getPageTitle uses the same order.
            if (position == 0) {
                return settingFragment;
            } else {
                return bookingListFragment;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return getString(R.string.setting);
            } else {
                return getString(R.string.booking_request_list);
            }
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

}
