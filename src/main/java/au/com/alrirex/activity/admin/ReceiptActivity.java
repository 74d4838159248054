/*
 * Shows the receipt and invoice admin screen as two fragments, a template page and a printer page.
 * initLayout creates both once. On tablets it places them into two layout containers in one
 * transaction; on phones the inner adapter serves them as the two tabs of a ViewPager, with page
 * order matching the tab titles.
 */
package au.com.alrirex.activity.admin;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.activity.BaseActivity;

import net.tapgroom.R;

/**
 * This is the default activity layout for receipt tab
 */
public class ReceiptActivity extends BaseActivity {

    @Override
    protected void preCreateSetup() {
    }

    @Override
    protected void initLayout() {
        // The title is set here, not in preCreateSetup, which is left empty.
        setTitle(R.string.receipt_invoice);
        setContentView(R.layout.receipt_main);
        templateFragment = new ReceiptTemplateFragment();
        printerFragment = new ReceiptPrinterFragment();

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // The tablet layout shows both fragments at once: the template goes into receipt_template
        // and the printer page into receipt_setting.
        if(BaseApplication.isTablet) {
            ft.replace(R.id.receipt_template, templateFragment);
            ft.replace(R.id.receipt_setting, printerFragment);
            ft.commit();
        } else {
            ReceiptPagerAdapter adapter = new ReceiptPagerAdapter(fm);
            ViewPager pager = (ViewPager) findViewById(R.id.view_pager_main);
            PagerTabStrip tab = (PagerTabStrip) findViewById(R.id.pager_tab_strip);
            tab.setTabIndicatorColor(getResources().getColor(R.color.orange_a400));
            tab.setDrawFullUnderline(true);
            pager.setAdapter(adapter);
        }
    }

    /**
     * Created in initLayout and returned by the pager adapter, so the adapter only works once
     * initLayout has run.
     */
    ReceiptTemplateFragment templateFragment;
    ReceiptPrinterFragment printerFragment;

    class ReceiptPagerAdapter extends FragmentPagerAdapter {
        public ReceiptPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Page 0 is the template and page 1 the printer; getCount keeps positions to these
            // two, and getPageTitle follows the same order so each tab title matches its page.
            if (position == 0) {
                return templateFragment;
            } else {
                return printerFragment;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return getString(R.string.template);
            } else {
                return getString(R.string.printer);
            }
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
