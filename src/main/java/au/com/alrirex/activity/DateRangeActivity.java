/*
 * Keeps a start/end date range in two text fields and a preset spinner, loads data for that range
 * off the UI thread, then sets up a summary and a detail fragment. A subclass calls
 * setCommonLayout or setLayoutForMode, then initViews (or applyDefaultTerm) and setupFragments;
 * refreshAsync returns without loading while the text fields are unset. A preset choice goes
 * through onRangeSelected and a hand-picked date through onDateSelected, and both refresh
 * everything. The last loaded range is kept in lastStartDate and lastEndDate, so a repeat request
 * for the same range skips loadData unless forced. On tablets both fragments sit side by side; on
 * phones they are two pages of a ViewPager.
 */
package au.com.alrirex.activity;

import android.os.AsyncTask;
import android.os.Parcelable;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.widget.DatePickerUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import net.tapgroom.R;

/**
 * Activity with date range picker
 */
public abstract class DateRangeActivity extends BaseActivity implements DatePickerUtil.DateRangeListener, DatePickerUtil.DateSetCallback {

    /**
     * Chooses the initial range in initViews: CURRENT_IN_MONTH runs from the first of this month
     * to today, and TODAY starts and ends on today.
     */
    public enum DefaultTerm {
        CURRENT_IN_MONTH,
        TODAY
    }

    // view
    protected EditText startText;
    protected EditText endText;
    protected Spinner presetSpinner;

    // content
    protected BaseFragment summaryFragment;
    protected BaseFragment detailFragment;
    private String summaryTitle;
    private String detailTitle;

    /**
     * Written on the background thread after loadData returns, then compared with the range read
     * from the fields to decide whether a refresh must reload.
     */
    protected Date lastStartDate = null;        // range of the last loaded data
    protected Date lastEndDate = null;

    /**
     * Built in initViews from the runtime class, so each subclass remembers its own preset; the
     * stored value -1 means no preset.
     */
    private String presetKey; // preference key with class name

    // viewpager for phone
    protected ViewPager viewPager;

    @Override
    public void onDateSelected() { // callback from date set
        // Moves the spinner back to its first entry, since a hand-picked date no longer matches
        // the chosen preset.
        presetSpinner.setSelection(0, true);
        refresh(RefreshTarget.ALL);

        AppLog.logDebug(logTag, "resetting preset");
        // set preset to none
        Preferences.putIntPreference(presetKey, -1);
    }

    // load data for the given range
    protected abstract void loadData(Date startDate, Date endDate);

    public Date getEndDate() {
        return FormatUtil.parseLocalDate(endText.getText().toString());
    }

    public Date getStartDate() {
        return FormatUtil.parseLocalDate(startText.getText().toString());
    }

    public enum RefreshTarget {
        ALL,
        SUMMARY,
        DETAIL
    }

    /**
     * Never forces a reload, so calling it again with an unchanged range only sets up the
     * fragments again.
     */
    public synchronized void refresh(RefreshTarget target) {
        refreshAsync(target, false);
    }

    @Override
    public void onRangeSelected(Date start, Date end) { // callback from term picker
        AppLog.logDebugFormatted(logTag,"presetTermSelected %s %d", this.getClass().toString(), presetSpinner.getSelectedItemPosition());

        // set start/end date to text
        startText.setText(FormatUtil.formatDate(start));
        endText.setText(FormatUtil.formatDate(end));

        // save last selection
        Preferences.putIntPreference(presetKey, presetSpinner.getSelectedItemPosition());

        // refresh all data using new range.
        refresh(RefreshTarget.ALL);
    }

    /**
     * Called by a fragment once its view exists, so that its part is loaded and set up.
     */
    public void setRefreshTarget(RefreshTarget target) {
        refresh(target);
    }

    public void setCurrentTarget(RefreshTarget target) {
        setRefreshTarget(target);
    }

    /**
     * The synchronized modifier only covers creating and starting the task. The range is read on
     * the UI thread in onPreExecute, loadData runs in doInBackground, and the fragments are set up
     * back on the UI thread in onPostExecute.
     */
    public synchronized void refreshAsync(final RefreshTarget target, final boolean force) {
        if(startText == null || endText == null) {
            AppLog.logDebug(logTag, "startText or endText null");
            return;
        }

        new AsyncTask<Void, Void, Void>() {
            Date startDate;
            Date endDate;

            @Override
            protected Void doInBackground(Void... arg) {
                // Example: if the fields are unchanged since the last load and force is false, the
                // range equals lastStartDate and lastEndDate, so loadData is skipped, but
                // onPostExecute still sets up the fragments.
                if (!force && lastStartDate != null && lastEndDate != null
                        && lastStartDate.equals(startDate)
                        && lastEndDate.equals(endDate)) {
                    AppLog.logDebug(logTag, "no need to refreshData : " + target);
                    return null;
                }
                AppLog.logDebug(logTag, "start refreshData " + target);

                // load data
                loadData(startDate, endDate);

                // assign new date to last date fields
                lastStartDate = startDate;
                lastEndDate = endDate;

                return null;
            }

            @Override
            protected void onPreExecute() {

                if(startText == null || startText.getText() == null || endText == null || endText.getText() == null) {
                    AppLog.logDebug(logTag, "start or end null : reproduced the un-reproducible error from crashlytics");
                    // set up the date fields again
                    applyDefaultTerm();

                }
                AppLog.logDebugFormatted(logTag, "startText editText null : %b", startText == null);
                startDate = FormatUtil.parseLocalDate(startText.getText().toString());
                endDate = FormatUtil.parseLocalDate(endText.getText().toString());
                showProgress();
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Void result) {
                // Only fragments already added to the activity are set up; ALL covers both, while
                // SUMMARY and DETAIL cover one each.
                if(summaryFragment.isAdded() && (target == RefreshTarget.ALL || target == RefreshTarget.SUMMARY)) {
                    summaryFragment.setupFragment();
                }
                if(detailFragment.isAdded() && (target == RefreshTarget.ALL || target == RefreshTarget.DETAIL)) {
                    detailFragment.setupFragment();
                }
                dismissProgress();
                super.onPostExecute(result);

                AppLog.logDebug(logTag,"end refreshData " + target);
            }
        }.execute();
    }

    protected void setCommonLayout(int content) {
        // Phones get the shared pager layout and tablets get the subclass's own content layout.
        setLayoutForMode(R.layout.term_data_review_common, content);
    }

    protected void setLayoutForMode(int phoneLayout, int tabletLayout) {
        setContentView(BaseApplication.isTablet ? tabletLayout : phoneLayout);
    }

    protected void setupFragments(BaseFragment summary, BaseFragment detail, int summaryPlace, int detailPlace, String summaryTitle, String detailTitle) {
        summaryFragment = summary;
        detailFragment = detail;
        this.summaryTitle = summaryTitle;
        this.detailTitle = detailTitle;

        // Tablets swap both fragments into their containers in one transaction; phones ignore
        // summaryPlace and detailPlace and show the fragments as pages instead.
        if (BaseApplication.isTablet) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(summaryPlace, summary);
            transaction.replace(detailPlace, detail);
            transaction.commit();
        } else {
            // phone : use view pager
            TermPagerAdapter adapter = new TermPagerAdapter(getSupportFragmentManager());

            // already created at layout xml
            viewPager = (ViewPager) findViewById(R.id.view_pager_main);
            PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.pager_tab_strip);
            pagerTabStrip.setTabIndicatorColor(getResources().getColor(R.color.orange_a400));
            pagerTabStrip.setDrawFullUnderline(true);

            // set adapter
            viewPager.setAdapter(adapter);
        }
    }

    /**
     * Falls back to the month-to-date range; refreshAsync also calls this when the fields are
     * missing.
     */
    protected void applyDefaultTerm() {
        initViews(DefaultTerm.CURRENT_IN_MONTH);
    }

    protected void initViews(DefaultTerm defaultTerm) {
        presetKey = "term.select." + getClass().toString();

        // date range
        startText = (EditText) findViewById(R.id.start);
        endText = (EditText) findViewById(R.id.end);
        if (defaultTerm == DefaultTerm.TODAY) {
            startText.setText(FormatUtil.formatDate(new Date()));
            endText.setText(startText.getText());
        } else {
            // Example: on the 17th of a month, end is set to today, and setting DAY_OF_MONTH to 1
            // makes start the 1st of the same month.
            Calendar cal  = new GregorianCalendar();
            endText.setText(FormatUtil.formatDate(cal.getTime()));
            cal.set(Calendar.DAY_OF_MONTH, 1);
            startText.setText(FormatUtil.formatDate(cal.getTime()));
        }

        //datePicker
        DatePickerUtil.setDatePicker(startText, this);
        DatePickerUtil.setDatePicker(endText, this);

        // preset term
        presetSpinner = (Spinner) findViewById(R.id.term);
        DatePickerUtil.setPresetTerm(presetSpinner, this, this);
        presetSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.preset_terms)));
        // The initial spinner position follows the default term: 1 for TODAY, 0 otherwise.
        presetSpinner.setSelection(defaultTerm == DefaultTerm.TODAY ? 1 : 0);

        // restore last selected preset
        int lastPreset = Preferences.getIntPreference(presetKey);
        AppLog.logDebugFormatted(logTag, "lastPreset : %d adapterCount : %d", lastPreset, presetSpinner.getAdapter().getCount());
        // A saved preset replaces the default only if it is not -1 and still fits the adapter; for
        // example, a saved 4 with only 3 entries keeps the default.
        if (lastPreset != -1 && presetSpinner.getAdapter().getCount() > lastPreset) {
            presetSpinner.setSelection(lastPreset);
        }
    }

    /**
     * Page 0 is the summary and every other position is the detail; getCount fixes the pager at
     * two pages.
     */
    class TermPagerAdapter extends FragmentStatePagerAdapter {

        public TermPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public Fragment getItem(int position) {
            if(position == 0) {
                return summaryFragment;
            } else {
                return detailFragment;
            }
        }

        @Override
        public Parcelable saveState() {
            // Returning null hands the pager no saved state to restore its pages from.
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if(position == 0) {
                return summaryTitle;
            } else {
                return detailTitle;
            }
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
