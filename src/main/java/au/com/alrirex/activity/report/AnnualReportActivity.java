/*
 * Builds a twelve-month income and expense report ending at a month the user picks, shown both as
 * a labelled grid and as a chart in a WebView, with CSV export and printing. The user's month
 * choice, the WebView finishing its page load, or the refresh button (by reloading the page)
 * starts a YearlyReportTask. The task reads the month field on the UI thread, sums payments and
 * expenses per month in the background, then fills the grid and pushes series data into the page's
 * JavaScript, or writes a CSV and shares it. The grid's left label columns are laid out once in
 * initLayout, and the task adds every data cell later, all through addCell.
 */
package au.com.alrirex.activity.report;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;
import androidx.print.PrintHelper;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.dao.ExpenseMgr;
import au.com.alrirex.dao.PaymentMgr;
import au.com.alrirex.model.Invoice;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.DateFormatter;
import au.com.alrirex.util.FileUtil;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.ImageUtil;
import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.SystemUtil;
import au.com.alrirex.util.csv.CsvWriter;
import au.com.alrirex.util.widget.DatePickerUtil;
import au.com.alrirex.util.widget.WidgetUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.tapgroom.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for the annual report; receives month picks from the date picker through onDateSelected.
 */
public class AnnualReportActivity extends BaseActivity implements DatePickerUtil.DateSetCallback {

    /**
     * Set up in initLayout and dismissed in onDestroy if still showing; the report task uses its
     * own loadingDialog instead.
     */
    ProgressDialog progressDialog4;

    /**
     * Month field in month-year form; its text is the single input that decides which twelve
     * months the report covers.
     */
    EditText endingMonth;
    GridLayout gridLayout;
    YearlyReportTask reportTask;
    WebView graphWebView;

    /**
     * Pixel widths scaled from dp: at density 2.0, cellWidth is 200 px and labelWidth is 140 px.
     */
    int cellWidth;
    int labelWidth;

    /**
     * Becomes true after the first onPageFinished, so only the second and later page loads start a
     * report.
     */
    boolean pageLoaded = false;

    /**
     * Profit cells are bold data cells, top labels are column or section headers, and left labels
     * are row names in grid columns 0 and 1; a null type means an ordinary data cell.
     */
    enum CellType {
        CellTypeProfit,
        CellTypeTopLabel,
        CellTypeLeftLabel
    }

    /**
     * Widths are computed once here from BaseApplication.density, so that value must already hold
     * the display density when the activity is created.
     */
    public AnnualReportActivity() {
        super();
        cellWidth = (int) (100 * BaseApplication.density);
        labelWidth = (int) (70 * BaseApplication.density);
    }

    /**
     * Creates one TextView and places it in gridLayout at the given row and column, with span,
     * colours, alignment and padding chosen by type.
     */
    private void addCell(int row, int rowSpan, int col, int colSpan, String txt, CellType type) {
        TextView tv = new TextView(this);
        // Left labels use the narrower label width; every other type, null included, uses the data
        // cell width.
        int width = (type == CellType.CellTypeLeftLabel) ? labelWidth : cellWidth;
        // A 2 dp margin on each side, which is also counted in the spanned width below.
        int margin = (int) (2 * BaseApplication.density);

        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.rightMargin = margin;
        params.topMargin = margin;
        params.bottomMargin = margin;
        params.leftMargin = margin;
        // Data and profit cells (including null type) are right-aligned on the data background;
        // both label types fall to the else branch.
        if ((type != CellType.CellTypeTopLabel) &&
            (type != CellType.CellTypeLeftLabel)) {
            tv.setBackgroundColor(getResources().getColor(R.color.year_report_background));
            tv.setGravity(Gravity.RIGHT);

            if (type == CellType.CellTypeProfit) {
                tv.setTypeface(null, Typeface.BOLD);
                tv.setTextColor(getResources().getColor(R.color.year_report_bold_text));
            } else {
                tv.setTextColor(getResources().getColor(R.color.year_report_cell_text));
            }
        } else {
            tv.setBackgroundColor(getResources().getColor(R.color.year_report_title));
            tv.setTextColor(getResources().getColor(R.color.year_report_title_text));
            tv.setGravity(Gravity.CENTER);
            tv.setTypeface(null, Typeface.BOLD);
            if (type == CellType.CellTypeTopLabel) {
                tv.setTag(getString(R.string.listHeader));
            } else {
                tv.setTag(getString(R.string.fieldTitle));
            }
        }
        // A spanned cell must cover the widths of its columns plus the margins between them, so
        // its edges line up with the single cells above.
        if (colSpan > 1) {
            params.columnSpec = GridLayout.spec(col, colSpan);
            // Example at density 2.0 with colSpan 3: 200*3 + 2*4*2 = 616 px.
            int w = width * colSpan + ((colSpan - 1) * margin * 2);
            params.width = w;
            if ((type != CellType.CellTypeTopLabel) &&
                (type != CellType.CellTypeLeftLabel)) {
                // Right padding of half the extra width (208 px in the example above) pulls the
                // number toward the middle of the merged cell.
                tv.setPadding(0, 0, (w - width) / 2, 0);
            }
        } else {
            // colSpan is 1 here (or less), so the width is a single cell width.
            params.columnSpec = GridLayout.spec(col);
            params.width = colSpan * width;
            if ((type != CellType.CellTypeTopLabel) &&
                (type != CellType.CellTypeLeftLabel)) {
                // Single data cells get a right padding of a tenth of the width, 20 px at density
                // 2.0.
                tv.setPadding(0, 0, width / 10, 0);
            }
        }
        // Only the section labels in initLayout span two rows; FILL stretches them over both rows.
        if (rowSpan > 1) {
            params.rowSpec = GridLayout.spec(row, rowSpan, GridLayout.FILL);
        } else {
            params.rowSpec = GridLayout.spec(row);
        }
        tv.setLayoutParams(params);
        tv.setText(txt);
        gridLayout.addView(tv);
    }

    /**
     * Data cell with default styling, always one row high.
     */
    private void addPlainCell(int row, int col, int span, String text) {
        addCell(row, 1, col, span, text, null);
    }

    private void addTypedCell(int row, int col, int span, String text, CellType type) {
        addCell(row, 1, col, span, text, type);
    }

    private void addLabelCell(int row, int col, String text, CellType type) {
        addCell(row, 1, col, 1, text, type);
    }

    /**
     * Adds count entries starting at begin with no bounds check, so begin+count must stay within
     * the array; for example begin 3, count 3 sums months 4 to 6 (indices 3, 4, 5).
     */
    private double sumRange(double[] array, int begin, int count) {
        double sum = 0f;
        for (int i = begin; i < begin + count; i++) {
            sum += array[i];
        }
        return sum;
    }

    /**
     * Each call creates a new task; an earlier one still running is not cancelled.
     */
    private void startReportTask() {
        reportTask = new YearlyReportTask(this);
        reportTask.execute();
    }

    /**
     * Runs one report cycle: onPreExecute reads the month and shows a spinner, doInBackground
     * fills the twelve monthly arrays, and onPostExecute either draws grid and chart or exports
     * CSV.
     */
    private class YearlyReportTask extends AsyncTask<Void, Void, Void> {

        Context context;
        boolean asCsv;

        Date startDate;
        Date selectedDate;

        /**
         * Index 0 is the first month after startDate and index 11 the selected ending month; all
         * arrays share this indexing.
         */
        double[] netSales = new double[12];
        double[] grossSales = new double[12];
        double[] expenses = new double[12];
        double[] taxes = new double[12];
        double[] profits = new double[12];
        /**
         * Epoch milliseconds of each month's first day, used as the x values of the chart and the
         * FY label.
         */
        long[] monthStarts = new long[12];
        ProgressDialog loadingDialog;

        /**
         * Single-argument form is the screen display mode; the boolean form with true is used only
         * by exportReport.
         */
        YearlyReportTask(Context context) {
            this(context, false);
        }

        YearlyReportTask(Context context, boolean flag) {
            this.context = context;
            asCsv = flag;
        }

        /**
         * Returns twelve [monthStart, value] pairs where value is array1[i] + array2[i], negated
         * when inverse is true; a JSONException skips only that month's pair.
         */
        private JSONArray buildJsonData(double[] array1, double[] array2, boolean inverse) {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < 12; i++) {
                JSONArray jpair = new JSONArray();
                try {
                    jpair.put(monthStarts[i]);
                    // The inverse case makes expense values negative, so on the chart they sit
                    // below zero against the positive sales.
                    if (!inverse) {
                        jpair.put(array1[i] + array2[i]);
                    } else {
                        jpair.put(((array1[i] + array2[i]) * -1));
                    }
                    jsonArray.put(jpair);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            AppLog.logDebugFormatted("YearlyReportActivity", "built JSON : %s", jsonArray.toString());
            return jsonArray;
        }

        /**
         * Runs off the UI thread and relies on selectedDate set by onPreExecute.
         */
        @Override
        protected Void doInBackground(Void... params) {
            AppLog.logDebug("YearlyReportActivity", "report calc start");

            // Snapping to day 1 keeps month arithmetic from overflowing short months; for example
            // a 31st would roll past February.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(selectedDate);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            // save this month in preference for next default
            Preferences.setLastFinancialYearEndingMonth(calendar.getTimeInMillis());

            // Example: a selected June 2024 gives startDate June 1 2023, and the loop below then
            // covers July 2023 through June 2024.
            calendar.add(Calendar.MONTH, -12); // set to 12 months before selected
            startDate = calendar.getTime();
            AppLog.logDebugFormatted("YearlyReportActivity", "start : %s", FormatUtil.formatDate(startDate));
            calendar.setTime(startDate);

            // Each pass advances the shared calendar, so iterations must run in order.
            for (int i = 0; i < 12; i++) {
                calendar.add(Calendar.MONTH, 1); // add 1 month
                Date start = calendar.getTime();
                Calendar calendar2 = Calendar.getInstance();
                calendar2.setTime(start);
                // Moves the copy to the month's last day (July 31, February 28 or 29), so start
                // and end bracket the whole month.
                calendar2.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                Date end = calendar2.getTime();
                AppLog.logDebugFormatted("YearlyReportActivity", "details >> start : %s  end : %s",
                    FormatUtil.formatDate(start), FormatUtil.formatDate(end));

                // One query per month for payments, two for expenses, so a report makes 36 data
                // calls.
                Invoice summary = PaymentMgr.sumByDateRange(start, end);
                grossSales[i] = summary.getSumTax();
                // Voucher redemptions and the tax part are subtracted from the gross payment sum.
                netSales[i] = summary.getSumGross() - summary.getSumTax() - summary.getSumVoucherRedeem();
                taxes[i] = ExpenseMgr.sumTax(start, end);
                expenses[i] = ExpenseMgr.sumNet(start, end);
                // Profit is both income values minus both expense values; for example 1000 + 100 -
                // (400 + 40) = 660.
                profits[i] = grossSales[i] + netSales[i] - (expenses[i] + taxes[i]);

                // Stored after the loop step so it matches the month whose sums were just
                // computed.
                monthStarts[i] = start.getTime();
            }

            AppLog.logDebug("YearlyReportActivity", "report calc end");
            return null;
        }

        /**
         * Called from onPostExecute, so file writing and sharing happen on the UI thread.
         */
        void exportCsv() {
            List<String[]> records = new ArrayList<>();
            // Header row: columns in order are date, then the netSales, grossSales, expenses,
            // taxes and profits arrays.
            records.add(new String[]{
                getString(R.string.date),
                String.format("%s - %s", getString(R.string.sale), getString(R.string.net)),
                String.format("%s - %s", getString(R.string.sale), getString(R.string.tax)),
                String.format("%s - %s", getString(R.string.expense), getString(R.string.net)),
                String.format("%s - %s", getString(R.string.expense), getString(R.string.tax)),
                getString(R.string.profit)
            });

            // Month rows read yyyy-MM in US locale, for example 2024-06, independent of the device
            // language.
            DateFormatter formatter = new DateFormatter("yyyy-MM", Locale.US);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startDate);
            for (int i = 0; i < 12; i++) {
                calendar.add(Calendar.MONTH, 1); // add 1 month
                records.add(new String[]{
                        formatter.format(calendar.getTime()),
                        Double.toString(netSales[i]),
                        Double.toString(grossSales[i]),
                        Double.toString(expenses[i]),
                        Double.toString(taxes[i]),
                        Double.toString(profits[i])
                });
            }

            // Four quarter rows labelled 1Q to 4Q, each summing three consecutive months from the
            // first reported month, not calendar quarters.
            for (int quater = 0; quater < 4; quater++) {
                int start = quater * 3;
                records.add(new String[]{
                        String.format("%dQ", quater + 1),
                        Double.toString(sumRange(netSales, start, 3)),
                        Double.toString(sumRange(grossSales, start, 3)),
                        Double.toString(sumRange(expenses, start, 3)),
                        Double.toString(sumRange(taxes, start, 3)),
                        Double.toString(sumRange(profits, start, 3))
                });
            }

            // Two half-year rows, 1H and 2H, of six months each.
            for (int half = 0; half < 2; half++) {
                int start = half * 6;
                records.add(new String[]{
                        String.format("%dH", half + 1),
                        Double.toString(sumRange(netSales, start, 6)),
                        Double.toString(sumRange(grossSales, start, 6)),
                        Double.toString(sumRange(expenses, start, 6)),
                        Double.toString(sumRange(taxes, start, 6)),
                        Double.toString(sumRange(profits, start, 6))
                });
            }
            // Final total row; the file holds 20 records: header, 12 months, 4 quarters, 2 halves,
            // total.
            records.add(new String[]{
                getString(R.string.total),
                Double.toString(sumRange(netSales, 0, 12)),
                Double.toString(sumRange(grossSales, 0, 12)),
                Double.toString(sumRange(expenses, 0, 12)),
                Double.toString(sumRange(taxes, 0, 12)),
                Double.toString(sumRange(profits, 0, 12))
            });

            // After the month loop the calendar is on the ending month, so the name is like
            // annual_report_2024-06.csv.
            StringBuffer csvName = new StringBuffer("annual_report_").append(formatter.format(calendar.getTime())).append(".csv");
            File exportFile = new File(FileUtil.getSecondaryDir(), FormatUtil.toFileName(csvName.toString()));
            // An existing file of that name is removed first so createNewFile can succeed.
            if (exportFile.exists()) {
                exportFile.delete();
            }

            // If createNewFile returns false nothing is written, but the share step below still
            // runs.
            try {
                if (exportFile.createNewFile()) {
                    CsvWriter writer = new CsvWriter(new OutputStreamWriter(new FileOutputStream(exportFile)));
                    writer.writeAll(records);
                    writer.close();
                }
            } catch (IOException e) {
                // On an IOException the error is shown and the method returns before sharing.
                e.printStackTrace();
                showError(e.toString());
                return;
            }
            // Shares through the activity, not the task's context field.
            WidgetUtil.shareFile(AnnualReportActivity.this, exportFile);
        }

        /**
         * Runs on the UI thread after the sums are ready; the destroyed check prevents touching
         * views of a dead activity.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // isDestroyed exists only from API 17, so older versions skip this guard.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (AnnualReportActivity.this.isDestroyed()) {
                    AppLog.logDebug("YearlyReportActivity", "activity already destroyed");
                    return;
                }
            }
            // Display mode draws the grid and sends chart data; CSV mode only exports.
            if (!asCsv) {
                fillGridCells();
                loadChartData();
            } else {
                exportCsv();
            }
            // The spinner is dismissed only while the activity is not finishing.
            if (!AnnualReportActivity.this.isFinishing()) {
                loadingDialog.dismiss();
            }
        }

        /**
         * Data columns start at grid column 2 because columns 0 and 1 hold the left labels from
         * initLayout; rows come in blocks of six: header, two sales rows, two expense rows,
         * profit.
         */
        void fillGridCells() {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startDate);
            // Rows 0 to 5: one column per month with its month-year header.
            for (int col = 0; col < 12; col++) {
                calendar.add(Calendar.MONTH, 1);
                addLabelCell(0, col + 2, FormatUtil.formatMonthYear(calendar.getTime()), CellType.CellTypeTopLabel);
                addPlainCell(1, col + 2, 1, FormatUtil.formatNumber(netSales[col]));
                addPlainCell(2, col + 2, 1, FormatUtil.formatNumber(grossSales[col]));
                addPlainCell(3, col + 2, 1, FormatUtil.formatNumber(expenses[col]));
                addPlainCell(4, col + 2, 1, FormatUtil.formatNumber(taxes[col]));
                addTypedCell(5, col + 2, 1, FormatUtil.formatNumber(profits[col]), CellType.CellTypeProfit);
            }
            // Rows 6 to 11: each quarter spans three month columns, starting at column 2, 5, 8 and
            // 11.
            for (int quater = 0; quater < 4; quater++) {
                int pos = quater * 3;
                addTypedCell(6, pos + 2, 3, String.format("Q%d", quater + 1), CellType.CellTypeTopLabel);
                addPlainCell(7, pos + 2, 3, FormatUtil.formatNumber(sumRange(netSales, pos, 3)));
                addPlainCell(8, pos + 2, 3, FormatUtil.formatNumber(sumRange(grossSales, pos, 3)));
                addPlainCell(9, pos + 2, 3, FormatUtil.formatNumber(sumRange(expenses, pos, 3)));
                addPlainCell(10, pos + 2, 3, FormatUtil.formatNumber(sumRange(taxes, pos, 3)));
                addTypedCell(11, pos + 2, 3, FormatUtil.formatNumber(sumRange(profits, pos, 3)), CellType.CellTypeProfit);
            }
            // Rows 12 to 17: each half spans six columns, starting at column 2 and 8.
            for (int half = 0; half < 2; half++) {
                int pos = half * 6;
                addTypedCell(12, pos + 2, 6, String.format("H%d", half + 1), CellType.CellTypeTopLabel);
                addPlainCell(13, pos + 2, 6, FormatUtil.formatNumber(sumRange(netSales, pos, 6)));
                addPlainCell(14, pos + 2, 6, FormatUtil.formatNumber(sumRange(grossSales, pos, 6)));
                addPlainCell(15, pos + 2, 6, FormatUtil.formatNumber(sumRange(expenses, pos, 6)));
                addPlainCell(16, pos + 2, 6, FormatUtil.formatNumber(sumRange(taxes, pos, 6)));
                addTypedCell(17, pos + 2, 6, FormatUtil.formatNumber(sumRange(profits, pos, 6)), CellType.CellTypeProfit);
            }
            // Rows 18 to 23 hold the full-year totals across all twelve data columns.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy");
            // The FY label takes the year of the first reported month, so July 2023 to June 2024
            // shows FY2023 and January to December 2024 shows FY2024.
            addTypedCell(18, 2, 12, "FY" + formatter.format(new Date(monthStarts[0])), CellType.CellTypeTopLabel);
            addPlainCell(19, 2, 12, FormatUtil.formatNumber(sumRange(netSales, 0, 12)));
            addPlainCell(20, 2, 12, FormatUtil.formatNumber(sumRange(grossSales, 0, 12)));
            addPlainCell(21, 2, 12, FormatUtil.formatNumber(sumRange(expenses, 0, 12)));
            addPlainCell(22, 2, 12, FormatUtil.formatNumber(sumRange(taxes, 0, 12)));
            addTypedCell(23, 2, 12, FormatUtil.formatNumber(sumRange(profits, 0, 12)), CellType.CellTypeProfit);

            // Applied after the cells exist so the new TextViews are included.
            overrideFonts(gridLayout);
        }

        /**
         * Sends three series to the loaded page: sales (both income arrays added), expenses (both
         * expense arrays added and negated), and profit.
         */
        void loadChartData() {
            JSONArray netSalesData = buildJsonData(netSales, grossSales, false);
            // Negated so expenses plot below zero.
            JSONArray expenseData = buildJsonData(expenses, taxes, true);
            // Adding a zero array leaves profit values unchanged, reusing the pair builder.
            JSONArray profitData = buildJsonData(profits, new double[12], false);
            try {
                JSONArray jsonSeries = new JSONArray();
                JSONObject series;
                series = new JSONObject();
                series.put("label", getString(R.string.sale));
                series.put("data", netSalesData);
                jsonSeries.put(series);
                series = new JSONObject();
                series.put("label", getString(R.string.expense));
                series.put("data", expenseData);
                jsonSeries.put(series);
                series = new JSONObject();
                series.put("data", profitData);
                series.put("label", getString(R.string.profit));
                JSONObject jlineAttr = new JSONObject();
                jlineAttr.put("show", true);
                JSONObject jbarAttr = new JSONObject();
                jbarAttr.put("show", false);
                series.put("lines", jlineAttr);
                series.put("bars", jbarAttr);
                series.put("points", jlineAttr);
                jsonSeries.put(series);

                // One week is 604,800,000 ms; the axis is widened by two weeks on each side of the
                // first and last month so edge points are not cut off.
                long oneWeekMilliSec = 7 * 24 * 60 * 60 * 1000L;
                long start = monthStarts[0] - (2 * oneWeekMilliSec);
                long end = monthStarts[11] + (2 * oneWeekMilliSec);
                // Calls the page's showYearReport function by loading a javascript: URL, which
                // needs JavaScript enabled in initLayout and the page already loaded.
                StringBuffer sb = new StringBuffer("javascript:");
                sb.append("showYearReport(")
                        .append(jsonSeries)
                        .append(",")
                        .append(start)
                        .append(",").append(end)
                        .append(", 1)");

                AppLog.logDebug("YearlyReportActivity", sb.toString());
                graphWebView.loadUrl(sb.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        /**
         * Runs on the UI thread before doInBackground, so the month text is read here rather than
         * from the background thread.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // selectedDate must be set here because doInBackground reads it first thing.
            selectedDate = FormatUtil.parseYearMonth(endingMonth.getText().toString());

            loadingDialog = new ProgressDialog(context);
            loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            loadingDialog.setCancelable(false);
            // Showing a dialog for a finishing activity is skipped; onPostExecute applies the same
            // check before dismissing.
            if (!isFinishing()) {
                loadingDialog.show();
            }
        }
    }

    /**
     * Builds the static grid labels and sets up the chart WebView; the first report starts only
     * once the chart page has loaded.
     */
    @Override
    protected void initLayout() {
        setTitle(R.string.yearly_report);
        setContentView(R.layout.annual_report);

        progressDialog4 = new ProgressDialog(this);
        progressDialog4.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog4.setCancelable(false);

        endingMonth = (EditText) findViewById(R.id.ending_month);

        gridLayout = (GridLayout) findViewById(R.id.yearGridLayout);
        gridLayout.setBackgroundColor(getResources().getColor(R.color.year_report_border));

        // A stored value of 0 means no earlier choice, so the current month is used.
        Date lastEndingMonth = (Preferences.getLastFinancialYearEndingMonth() == 0) ? new Date() : new Date(Preferences.getLastFinancialYearEndingMonth());
        endingMonth.setText(FormatUtil.formatMonthYear(lastEndingMonth));
        DatePickerUtil.setDatePicker(endingMonth, this, false, true);

        // Four blocks of left labels, one per data block, starting at rows 1, 7, 13 and 19.
        for (int i = 0; i < 4; i++) {
            int rowNo = i * 6 + 1; // 0th row is label row

            // Sale and Expense names sit in column 0 spanning two rows, with Net and Tax beside
            // them in column 1.
            addCell(rowNo, 2, 0, 1, getString(R.string.sale), CellType.CellTypeLeftLabel);
            addTypedCell(rowNo, 1, 1, getString(R.string.net), CellType.CellTypeLeftLabel);
            addTypedCell(rowNo + 1, 1, 1, getString(R.string.tax), CellType.CellTypeLeftLabel);
            addCell(rowNo + 2, 2, 0, 1, getString(R.string.expense), CellType.CellTypeLeftLabel);
            addTypedCell(rowNo + 2, 1, 1, getString(R.string.net), CellType.CellTypeLeftLabel);
            addTypedCell(rowNo + 3, 1, 1, getString(R.string.tax), CellType.CellTypeLeftLabel);
            // Profit spans both label columns on the block's last row.
            addTypedCell(rowNo + 4, 0, 2, getString(R.string.profit), CellType.CellTypeLeftLabel);
        }

        // The chart is shifted right by the width of the two label columns so it sits beside the
        // data area.
        graphWebView = (WebView) findViewById(R.id.GraphWebView);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) graphWebView.getLayoutParams();
        if (params != null) {
            // At density 2.0: 140*2 - 80 = 200 px left margin.
            params.leftMargin = (int) (labelWidth * 2 - 40 * BaseApplication.density);
        }
        // Padding of two label widths, 280 px at density 2.0, in addition to the margin.
        graphWebView.setPadding(labelWidth * 2, 0, 0, 0);
        graphWebView.setBackgroundColor(getResources().getColor(R.color.webview_background));
        graphWebView.getSettings().setJavaScriptEnabled(true);
        graphWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        graphWebView.getSettings().setLoadWithOverviewMode(true);
        SystemUtil.applyWebViewWorkaround(graphWebView);
        // load sales graph UI
        graphWebView.loadUrl("file:///android_asset/web/flot.html");
        // Every page finish after the first starts a new report, so reloading the page is how a
        // report is refreshed.
        graphWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                AppLog.logDebug("YearlyReportActivity" ,"onPageFinish : " + url);

                super.onPageFinished(view, url);
                // The flag is set after reload is requested, and the reload's own finish then
                // starts the report.
                if (!pageLoaded) {
                    // first load: reload the page once before running the report
                    graphWebView.reload();
                    pageLoaded = true;
                    return;
                }
                // Runs on each later finish, including reloads from the refresh button.
                startReportTask();
            }
        });

        // Refresh reloads the page and does not call startReportTask directly; the report follows
        // from onPageFinished.
        findViewById(R.id.button_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                graphWebView.reload();
            }
        });
    }

    /**
     * View click handler; starts a CSV export task rather than a display task.
     */
    public void dataExport(View view) {
        exportReport();
    }

    /**
     * Called when a new ending month is picked; the grid and chart are drawn again for that month.
     */
    @Override
    public void onDateSelected() {
        AppLog.logDebug("YearlyReportActivity", "date set");
        startReportTask();
    }

    /**
     * The print item is made visible only when the platform supports printing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        // Expects the menu built by the superclass to contain menu_print.
        if (PrintHelper.systemSupportsPrint()) {
            MenuItem item = menu.findItem(R.id.menu_print);
            item.setVisible(true);
        }
        return result;
    }

    /**
     * Dismisses the activity-level dialog before teardown so it is not left attached to a
     * destroyed window.
     */
    @Override
    protected void onDestroy() {
        if (progressDialog4 != null && progressDialog4.isShowing()) progressDialog4.dismiss();
        super.onDestroy();
    }

    /**
     * Print prints a picture of the grid only, not the chart.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_print) {
            PrintHelper printer = new PrintHelper(baseContext);
            printer.setOrientation(PrintHelper.ORIENTATION_LANDSCAPE);
            printer.setColorMode(PrintHelper.COLOR_MODE_COLOR);
            printer.setScaleMode(PrintHelper.SCALE_MODE_FIT);
            // The canvas is 100 px wider and 300 px taller than the grid capture to leave room for
            // the title and margins.
            Bitmap bitmap = ImageUtil.captureViewBitmap(findViewById(R.id.yearGridLayout));
            // ARGB_8888 bitmap; its background is left transparent.
            Bitmap printb = Bitmap.createBitmap(bitmap.getWidth() + 100, bitmap.getHeight() + 300, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(printb);

            Paint textPaint = new Paint();
            textPaint.setColor(Color.BLACK);
            textPaint.setTextSize(40.0f);
            // Title at (50, 50) in 40 px black text, grid drawn from (50, 150) below it.
            canvas.drawText(String.format("%s : %s", getString(R.string.yearly_report), endingMonth.getText()), 50, 50, textPaint);
            canvas.drawBitmap(bitmap, 50, 150, textPaint);
            printer.printBitmap("Annual_Report_" + endingMonth.getText(), printb);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs the same calculation as the display but with asCsv set, so onPostExecute exports and
     * leaves the grid untouched.
     */
    void exportReport() {
        YearlyReportTask task = new YearlyReportTask(this, true);
        task.execute();
    }
}
