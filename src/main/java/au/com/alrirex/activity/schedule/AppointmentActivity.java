/*
 * Hosts the appointment editor for the Booking passed in the "booking" extra. The editor shows a
 * service page, a general page, or both. initLayout picks an AppointmentKind from the booking and
 * the check-out flag. Any shows both pages with a tab strip, while Service or General shows one
 * page and hides the strip. Both fragments are created once, and the pager adapter returns those
 * same instances. On tablets the window is sized like a dialog. Calendar permissions are requested
 * when Google Calendar sync is on but not granted.
 */
package au.com.alrirex.activity.schedule;

import android.Manifest;
import android.content.res.Configuration;
import android.os.Parcelable;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.model.Booking;
import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.SystemUtil;

import net.tapgroom.R;

public class AppointmentActivity extends BaseActivity {
	// view pager
	ViewPager viewPager;
	PagerTabStrip tabStrip;
	// Fragment
	BookingFragment serviceFragment;
	GeneralAppointmentFragment generalFragment;

	// dialog width
	int dialogWidth;
	/**
	 * Read from the "fromCheckoutFlg" extra; when true it forces the Service kind.
	 */
	boolean fromCheckout; // flg from check out

	/**
	 * Any gives two pager pages; Service and General give one.
	 */
	private enum AppointmentKind {
		Any, Service, General
	}
	
	@Override
	protected void preCreateSetup() {
		// from Check out?
		fromCheckout = getIntent().getBooleanExtra("fromCheckoutFlg", false);
		// The "booking" extra must be present, since it is cast and called at once. The title
		// chosen here can be replaced in initLayout.
		int titleId = ((Booking)getIntent().getSerializableExtra("booking")).isStylistUnassigned() ? R.string.kennel_pet_hotel : R.string.booking_appointment;
		setTitle(titleId);
		if (BaseApplication.isTablet) {
			applyDialogTheme();
		}
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.appointment_tab);
		
		// dialog size
		if (BaseApplication.isTablet) {
			// Height is 95% of BaseApplication.screenHeight. Width is 65% of
			// BaseApplication.screenWidth on xlarge screens and 75% otherwise. For example, 1000
			// gives 650 or 750.
			int height = (int) (BaseApplication.screenHeight * 0.95);
			// screen size
			int mScreenSize = this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
			if (mScreenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
				dialogWidth = (int) (BaseApplication.screenWidth * 0.65);
			} else {
				// smaller tablet
				dialogWidth = (int) (BaseApplication.screenWidth * 0.75);
			}
			getWindow()
					.setLayout(dialogWidth, height);
		}

		// initialize fragment
		serviceFragment = new BookingFragment();
		generalFragment = new GeneralAppointmentFragment();
		AppointmentPagerAdapter adapter;
		AppointmentKind kind;
		
		Booking booking = (Booking)getIntent().getSerializableExtra("booking");
		
		// The null check comes first because comparing the Integer id with -11 unboxes it. That id
		// gives the Service kind and the kennel title.
		if (booking.getStylistId() != null && booking.getStylistId() == (-11)) {
			// pet hotel, only service
			setTitle(R.string.kennel_pet_hotel);
			kind = AppointmentKind.Service;
		} else if (booking.getCustomer() != null || fromCheckout || booking.isOnlineBooking()) {
			kind = AppointmentKind.Service;
		} else {
			// Without a customer, a saved booking (one with an id) opens as a general appointment;
			// an unsaved one lets the user pick either tab.
			if (booking.getId() != null) { // general appointment
				setTitle(R.string.general_appointment);
				kind = AppointmentKind.General;
			} else { // new appointment
				kind = AppointmentKind.Any;
			}
		}
		
		adapter = new AppointmentPagerAdapter(getSupportFragmentManager(), kind);
		viewPager = (ViewPager) findViewById(R.id.view_pager_main);
		tabStrip = (PagerTabStrip) findViewById(R.id.pager_tab_strip);
		tabStrip.setTabIndicatorColor(getResources().getColor(R.color.orange_a400));
		tabStrip.setDrawFullUnderline(true);
		viewPager.setAdapter(adapter);
		// The tab strip is shown only when there are two pages to switch between.
		tabStrip.setVisibility(kind == AppointmentKind.Any ? View.VISIBLE : View.GONE);
		
		// check permission for calendar sync
		if (Preferences.isSyncGoogleCalendarFlg() && !SystemUtil.hasCalendarPermission(this)) {
			// request permission
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR }, 0);
		}
	}

	class AppointmentPagerAdapter extends FragmentStatePagerAdapter {
		AppointmentKind kind;
		
		public AppointmentPagerAdapter(FragmentManager fm, AppointmentKind kind) {
			// The 1 is the androidx behaviour flag that resumes only the current fragment.
			super(fm, 1);
			this.kind = kind;
		}

		@Override
		public int getCount() {
			return kind == AppointmentKind.Any ? 2 : 1;
		}

		@Override
		public Fragment getItem(int idx) {
			if(kind == AppointmentKind.Any) {
				// The pre-built fragments are handed back on every call, not new instances.
				return idx == 0 ? serviceFragment : generalFragment;
			} else if (kind == AppointmentKind.Service) {
				return serviceFragment;
			} else {
				return generalFragment;
			}
		}

		@Override
		public Parcelable saveState() {
			// Returning null means the adapter saves no fragment state.
			return null;
		}

		@Override
		public CharSequence getPageTitle(int idx) {
			// Titles matter only in Any mode, where page 0 is the booking tab.
			return idx == 0 ? getString(R.string.booking) : getString(R.string.general);
		}
	}

}
