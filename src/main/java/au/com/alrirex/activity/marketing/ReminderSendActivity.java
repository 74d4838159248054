/*
 * Hosts the send and template fragments for booking reminders. A tablet shows both side by side in
 * separate containers, while a phone pages between them with a tab strip. Both fragments are
 * created once in initLayout, and the pager adapter returns those same instances.
 */
package au.com.alrirex.activity.marketing;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.activity.MessageTemplateActivity;

import java.util.Date;

import net.tapgroom.R;

/**
 * Activity to send booking reminders and edit their templates.
 */
public class ReminderSendActivity extends MessageTemplateActivity {

	Date reminderDate;
	ReminderSendFragment sendFragment;
	MessageTemplateFragment templateFragment;

	@Override
	protected void preCreateSetup() {
        actionBarNavEnabled = true;
	}

	@Override
	protected void initLayout() {
		super.initLayout();

		setTitle(R.string.booking_reminder);
		// The reminder date comes from the launching intent's "date" extra and is null if none was
		// sent.
		reminderDate = (Date) getIntent().getSerializableExtra("date");

		setContentView(R.layout.reminder_main);
		sendFragment = new ReminderSendFragment();
		templateFragment = new MessageTemplateFragment();

		// pager for mobile and fragment for tablet
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
		// On tablets one transaction fills both containers; the phone layout uses the ViewPager
		// instead and commits no transaction.
		if (BaseApplication.isTablet) {
			ft.replace(R.id.reminder_send, sendFragment);
			ft.replace(R.id.reminder_template, templateFragment);
			ft.commit();
        } else {
			ReminderPagerAdapter mPagerAdapter = new ReminderPagerAdapter(fm);
			ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager_main);
			PagerTabStrip tabStrip = (PagerTabStrip) findViewById(R.id.pager_tab_strip);
			tabStrip.setTabIndicatorColor(getResources().getColor(R.color.orange_a400));
			tabStrip.setDrawFullUnderline(true);
			viewPager.setAdapter(mPagerAdapter);
		}
	}

    /**
     * Pager adapter for the send and template pages.
     */
    class ReminderPagerAdapter extends FragmentPagerAdapter {

        public ReminderPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * A tab to send and the other to edit templates
         * {@inheritDoc}
         */
		@Override
		public Fragment getItem(int position) {
			// Position 0 is the send page and every other position the template page. With
			// getCount at 2, positions 0 and 1 map to the two fragments, matching the titles
			// below.
			switch (position) {
			case 0:
				return sendFragment;
			default:
				return templateFragment;
			}
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
			case 1:
				return getString(R.string.template);
			default:
				return getString(R.string.send);
			}
		}

		@Override
		public int getCount() {
			return 2;
		}
	}

}
