/*
 * Shows sales, expenses and profit for the date range held in two read-only date fields. Picking a
 * date or a preset term calls loadProfit, which starts a new ProfitReviewTask each time. The task
 * reads the dates on the UI thread, runs the DAO queries in the background, then computes the sums
 * and writes them into the views. The position of the chosen preset is stored under presetKey, and
 * onCreateView restores it. The view fields must be bound in onCreateView before any task
 * finishes, and onResume starts a fresh load on every resume.
 */
package au.com.alrirex.activity.account;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.activity.BaseFragment;
import au.com.alrirex.dao.BookingDao;
import au.com.alrirex.dao.ExpenseMgr;
import au.com.alrirex.dao.GiftVoucherDao;
import au.com.alrirex.dao.GiftVoucherRedeemDao;
import au.com.alrirex.dao.GoodsSaleMgr;
import au.com.alrirex.model.GiftVoucher;
import au.com.alrirex.util.AppFlavor;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.widget.DatePickerUtil;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import net.tapgroom.R;

public class ProfitReviewFragment extends BaseFragment implements DatePickerUtil.DateSetCallback, DatePickerUtil.DateRangeListener {

    private EditText startDateInput;
    private EditText endDateInput;
    private Spinner termSpinner;
    private TextView netServiceSales;
    private TextView gstServiceSales;
    private TextView totalServiceSales;
    private TextView tipServiceSales;
    private TextView netGoodsSales;
    private TextView gstGoodsSales;
    private TextView totalGoodsSales;
    private TextView netVoucherSales;
    private TextView gstVoucherSales;
    private TextView totalVoucherSales;
    private TextView netSalesSum;
    private TextView gstSalesSum;
    private TextView totalSalesSum;
    private TextView tipSalesSum;

    private TextView netExpense;
    private TextView gstExpense;
    private TextView totalExpense;

    private TextView netProfit;
    private TextView gstProfit;
    private TextView totalProfit;
    private TextView totalTip;
    private TextView realProfit;
    private TextView redeemAdjust;
    /**
     * Preference key that keeps the last preset index, or -1 once a date was picked by hand. In
     * compare mode onCreateView appends "2", so the two modes remember separate selections.
     */
    private String presetKey = "term.select.ProfitReview";

    /**
     * A new instance is made for every load, so the accumulated fields such as voucherSales start
     * from zero each time.
     */
    private static class ProfitReviewTask extends AsyncTask<Void, Void, Void> {
        /**
         * Weak, so a running query does not keep a closed fragment in memory; every callback
         * checks it for null.
         */
        private WeakReference<ProfitReviewFragment> fragmentRef;
        Date startDate;
        Date endDate;
        Double totalService;
        Double gstService;
        Double netService;
        Double tipService;

        Double totalGoods;
        Double gstGoods;
        Double netGoods;

        double voucherSales;
        double redeemTotal;

        Double netExpenseTotal;
        Double gstExpenseTotal;

        Double totalExpenseSum;

        /**
         * Set in onPreExecute so onPostExecute can still dismiss the progress indicator after the
         * fragment is gone.
         */
        private WeakReference<BaseActivity> activityRef;

        ProfitReviewTask(ProfitReviewFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dates are read here because views may only be touched on the UI thread, not in
            // doInBackground. If the fragment or its activity is unavailable, both dates and
            // activityRef stay null.
            ProfitReviewFragment fragment = fragmentRef.get();
            if ((fragment != null) && (fragment.getActivity() != null) && !fragment.getActivity().isFinishing()) {
                ((BaseActivity) fragment.getActivity()).showProgress();
                activityRef = new WeakReference<>((BaseActivity) fragment.getActivity());

                startDate = FormatUtil.parseLocalDate(fragment.startDateInput.getText().toString());
                endDate = FormatUtil.parseLocalDate(fragment.endDateInput.getText().toString());
            }

        }

        @Override
        protected Void doInBackground(Void... voids) {
            // keys: 0 net, 1 gst, 2 total, 3 tip
            Map<Integer, Double> service = BookingDao.getPaymentSummary(startDate, endDate);
            totalService = service.get(2);
            gstService = service.get(1);
            netService = service.get(0);
            tipService = service.get(3);
            // The goods map uses the same keys as the service map: 0 net, 1 gst, 2 total.
            Map<Integer, Double> goods = GoodsSaleMgr.totalsBetween(startDate, endDate);
            totalGoods = goods.get(2);
            gstGoods = goods.get(1);
            netGoods = goods.get(0);

            // voucher sales
            List<GiftVoucher> vouchers = GiftVoucherDao.findByPeriod(startDate, endDate, false);
            // Sums the sales of every voucher the DAO returns for the period. The false argument
            // is passed through unchanged.
            for (GiftVoucher voucher : vouchers) {
                voucherSales += voucher.getSales();
            }

            // voucher redeem
            redeemTotal = GiftVoucherRedeemDao.sumRedeemValue(startDate, endDate);

            netExpenseTotal = ExpenseMgr.sumNet(startDate, endDate);
            gstExpenseTotal = ExpenseMgr.sumTax(startDate, endDate);
            // Expense total is net plus tax, for example 60 + 6 = 66.
            totalExpenseSum = netExpenseTotal + gstExpenseTotal;

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            ProfitReviewFragment fragment = fragmentRef.get();
            // Results are applied only while the fragment is attached and not being removed.
            // Otherwise only the progress shown in onPreExecute is dismissed.
            if ((fragment != null) && !fragment.isRemoving() && (fragment.getActivity() != null)) {
                super.onPostExecute(aVoid);

                fragment.netServiceSales.setText(FormatUtil.formatNumber(netService));
                fragment.gstServiceSales.setText(FormatUtil.formatNumber(gstService));
                fragment.totalServiceSales.setText(FormatUtil.formatNumber(totalService));
                fragment.tipServiceSales.setText(FormatUtil.formatNumber(tipService));
                fragment.netGoodsSales.setText(FormatUtil.formatNumber(netGoods));
                fragment.gstGoodsSales.setText(FormatUtil.formatNumber(gstGoods));
                fragment.totalGoodsSales.setText(FormatUtil.formatNumber(totalGoods));
                // Voucher sales count fully as both net and total, and their GST cell always shows
                // 0.
                fragment.netVoucherSales.setText(FormatUtil.formatNumber(voucherSales));
                fragment.gstVoucherSales.setText(FormatUtil.formatNumber(0.0));
                fragment.totalVoucherSales.setText(FormatUtil.formatNumber(voucherSales));

                // Net sum adds the three sales kinds and GST sums only service and goods. Tips go
                // only into the total. Example: net 100 + 50 + 20 = 170, GST 10 + 5 = 15, tip 8,
                // so the total is 170 + 15 + 8 = 193.
                Double netSum = netService + netGoods + voucherSales;
                Double gstSum = gstService + gstGoods;
                Double totalSum = netSum + gstSum + tipService;
                fragment.netSalesSum.setText(FormatUtil.formatNumber(netSum));
                fragment.gstSalesSum.setText(FormatUtil.formatNumber(gstSum));
                fragment.tipSalesSum.setText(FormatUtil.formatNumber(tipService));
                fragment.totalSalesSum.setText(FormatUtil.formatNumber(totalSum));

                fragment.netExpense.setText(FormatUtil.formatNumber(netExpenseTotal));
                fragment.gstExpense.setText(FormatUtil.formatNumber(gstExpenseTotal));
                fragment.totalExpense.setText(FormatUtil.formatNumber(totalExpenseSum));

                // Continuing the example with expenses of net 60 and GST 6: net profit is 170 - 60
                // = 110, GST profit is 15 - 6 = 9, and total profit is 110 + 9 + 8 = 127.
                Double netProfitValue = netSum - netExpenseTotal;
                Double gstProfitValue = gstSum - gstExpenseTotal;
                Double totalProfitValue = netProfitValue + gstProfitValue + tipService;
                fragment.netProfit.setText(FormatUtil.formatNumber(netProfitValue));
                fragment.gstProfit.setText(FormatUtil.formatNumber(gstProfitValue));
                fragment.totalProfit.setText(FormatUtil.formatNumber(totalProfitValue));
                fragment.totalTip.setText(FormatUtil.formatNumber(tipService));

                // real profit
                Double realProfitValue = totalProfitValue - redeemTotal;
                fragment.realProfit.setText(FormatUtil.formatNumber(realProfitValue));
                fragment.redeemAdjust.setText(fragment.getString(R.string.redeem_adjust, FormatUtil.formatNumber(redeemTotal)));
                // Width weight of the redeem note in its table row. It depends on whether the tip
                // column is shown.
                float weight = Preferences.isTipEnabledFlg() ? 0.63f : 0.42f;
                fragment.redeemAdjust.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight));

                // hide tip
                if (!Preferences.isTipEnabledFlg()) {
                    // Searches each direct row of the sales, expense and profit tables, and its
                    // descendants, for views tagged "tip" and hides them. Nothing in this class
                    // shows them again while the view lives.
                    TableLayout[] tables = new TableLayout[]{
                            (TableLayout) fragment.rootView.findViewById(R.id.table_sales),
                            (TableLayout) fragment.rootView.findViewById(R.id.table_expense),
                            (TableLayout) fragment.rootView.findViewById(R.id.table_profit)};
                    for (TableLayout table : tables) {
                        for (int i = 0; i < table.getChildCount(); i++) {
                            View v = table.getChildAt(i).findViewWithTag("tip");
                            if (v != null) v.setVisibility(View.GONE);
                        }
                    }
                }

                if ((fragment.getActivity() != null) && !fragment.getActivity().isFinishing()) {
                    ((BaseActivity) fragment.getActivity()).dismissProgress();
                }
            } else {
                // Fragment gone or being removed: no views are written, and only the progress
                // indicator shown in onPreExecute is closed, if that activity is still alive.
                BaseActivity activity = (activityRef != null) ? activityRef.get() : null;
                if ((activity != null) && !activity.isFinishing()) {
                    activity.dismissProgress();
                }
            }
        }
    }

    private void loadProfit() {
        // Each call starts a separate task. Overlapping calls each write their own results when
        // they finish.
        new ProfitReviewTask(this).execute();
    }

    /* callback from date picker; resets the preset term */
    @Override
    public void onDateSelected() {
        loadProfit();
        // Moves the spinner back to its first item. The stored preset is cleared to -1, so the
        // next onCreateView keeps the default selection.
        termSpinner.setSelection(0, true);
        AppLog.logDebug("ProfitReviewFragment", "resetting preset");
        Preferences.putIntPreference(presetKey, -1);
    }

    @Override
    public void onRangeSelected(Date startDate, Date endDate) {
        // The picker's range is written into the fields before loading, because the task reads its
        // dates from these fields.
        startDateInput.setText(FormatUtil.formatDate(startDate));
        endDateInput.setText(FormatUtil.formatDate(endDate));
        loadProfit();
        // Remembers the chosen preset so onCreateView can select it again next time.
        Preferences.putIntPreference(presetKey, termSpinner.getSelectedItemPosition());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.profit_review, container, false);

        // hide service table in tap pos
        if (AppFlavor.isTapPos()) {
            rootView.findViewById(R.id.table_row_service).setVisibility(View.GONE);
        }

        // for date range picker
        startDateInput = (EditText) rootView.findViewById(R.id.start);
        endDateInput = (EditText) rootView.findViewById(R.id.end);
        // TYPE_NULL stops keyboard text entry, so the dates change only through the pickers
        // attached further down.
        endDateInput.setInputType(InputType.TYPE_NULL);
        startDateInput.setInputType(InputType.TYPE_NULL);

        // preset period
        termSpinner = (Spinner) rootView.findViewById(R.id.term);
        DatePickerUtil.setPresetTerm(termSpinner, getActivity(), this);
        String[] items = getResources().getStringArray(R.array.preset_terms);
        termSpinner.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, items));
        // Starts on the "this month" item. The compare branch and the stored preset below can
        // override it.
        termSpinner.setSelection(Arrays.asList(items).indexOf(getString(R.string.this_month)));

        // set date
        Calendar calendar = new GregorianCalendar();
        // Compare mode steps back one month and selects "last month". The calendar clamps the day,
        // so 31 March becomes 28 or 29 February before the range is set.
        if ((getArguments() != null) && getArguments().getBoolean("key.compare.flg", false)) {
            calendar.add(Calendar.MONTH, -1);
            termSpinner.setSelection(Arrays.asList(items).indexOf(getString(R.string.last_month)));
            if (!presetKey.endsWith("2")) {
                presetKey = presetKey + "2";
            }
        }

        // The end date is set first, to the last day of the month, and then the start to the 1st.
        // Today 15 March gives the range 1 March to 31 March.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        endDateInput.setText(FormatUtil.formatDate(calendar.getTime()));
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        startDateInput.setText(FormatUtil.formatDate(calendar.getTime()));

        // apply previous selection of term
        int lastPreset = Preferences.getIntPreference(presetKey);
        AppLog.logDebugFormatted("ProfitReviewFragment", "lastPreset : %d adapterCount : %d", lastPreset, (termSpinner.getAdapter().getCount()));
        // A stored index is applied only if it is not -1 and still falls inside the adapter, so a
        // shorter term list cannot select past its end.
        if ((lastPreset != -1) && (termSpinner.getAdapter().getCount() > lastPreset)) {
            termSpinner.setSelection(lastPreset);
        }

        DatePickerUtil.setDatePicker(startDateInput, this);
        DatePickerUtil.setDatePicker(endDateInput, this);

        // sales detail
        rootView.findViewById(R.id.button_sales_detail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), PaymentReviewActivity.class);
                // The dates are parsed from the fields as they are now and passed as Date extras,
                // so the detail screen opens on the same range.
                intent.putExtra("start", FormatUtil.parseLocalDate(startDateInput.getText().toString()));
                intent.putExtra("end", FormatUtil.parseLocalDate(endDateInput.getText().toString()));
                startActivity(intent);
            }
        });

        // expense detail
        rootView.findViewById(R.id.button_expense_detail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ExpenseManagementActivity.class);
                intent.putExtra("start", FormatUtil.parseLocalDate(startDateInput.getText().toString()));
                intent.putExtra("end", FormatUtil.parseLocalDate(endDateInput.getText().toString()));
                startActivity(intent);
            }
        });

        // data view
        netServiceSales = (TextView) rootView.findViewById(R.id.net_sales_service);
        gstServiceSales = (TextView) rootView.findViewById(R.id.gst_sales_service);
        totalServiceSales = (TextView) rootView.findViewById(R.id.total_sales_service);
        tipServiceSales = (TextView) rootView.findViewById(R.id.tip_sales_service);
        netGoodsSales = (TextView) rootView.findViewById(R.id.net_sales_goods);
        gstGoodsSales = (TextView) rootView.findViewById(R.id.gst_sales_goods);
        totalGoodsSales = (TextView) rootView.findViewById(R.id.total_sales_goods);
        netVoucherSales = (TextView) rootView.findViewById(R.id.net_sales_voucher);
        gstVoucherSales = (TextView) rootView.findViewById(R.id.gst_sales_voucher);
        totalVoucherSales = (TextView) rootView.findViewById(R.id.total_sales_voucher);

        netSalesSum = (TextView) rootView.findViewById(R.id.net_sales_sum);
        gstSalesSum = (TextView) rootView.findViewById(R.id.gst_sales_sum);
        totalSalesSum = (TextView) rootView.findViewById(R.id.total_sales_sum);
        tipSalesSum = (TextView) rootView.findViewById(R.id.tip_sales_sum);

        netExpense = (TextView) rootView.findViewById(R.id.net_expense);
        gstExpense = (TextView) rootView.findViewById(R.id.gst_expense);
        totalExpense = (TextView) rootView.findViewById(R.id.total_expense);

        netProfit = (TextView) rootView.findViewById(R.id.net_profit);
        gstProfit = (TextView) rootView.findViewById(R.id.gst_profit);
        totalProfit = (TextView) rootView.findViewById(R.id.total_profit);
        totalTip = (TextView) rootView.findViewById(R.id.total_tip);
        realProfit = (TextView) rootView.findViewById(R.id.real_profit);
        redeemAdjust = (TextView) rootView.findViewById(R.id.redeem_adjust);

        // font
        ((TextView) rootView.findViewById(R.id.header_sales_tip)).setTypeface(BaseApplication.courierFont);
        ((TextView) rootView.findViewById(R.id.header_profit_tip)).setTypeface(BaseApplication.courierFont);

        return rootView;
    }

    @Override
    public void onResume() {
        // Reloads on every resume, so figures are refreshed after returning from the detail
        // screens.
        loadProfit();
        super.onResume();
    }
}
