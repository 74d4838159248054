/*
 * Shows business figures for the date range held by the host BusinessAnalysisActivity: average
 * sales per customer split by two gender codes, the average repeat interval, no-show, walk-in and
 * new-customer rates, average sales per payment, and inventory turnover. onCreateView binds every
 * TextView and then asks the activity to refresh the SUMMARY target. setupFragment starts an
 * AsyncTask. Its doInBackground reads the activity's dates and booking results and fills the
 * task's own fields, and its onPostExecute writes those fields to the views on the main thread.
 * The service and customer figures are computed and shown only when the flavour is not TapPos, and
 * their section is hidden in TapPos.
 */
package au.com.alrirex.activity.stats;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.alrirex.activity.BaseFragment;
import au.com.alrirex.activity.DateRangeActivity;
import au.com.alrirex.dao.BookingDao;
import au.com.alrirex.dao.GoodsMasterMgr;
import au.com.alrirex.dao.GoodsSaleMgr;
import au.com.alrirex.dao.SalesStatistics;
import au.com.alrirex.model.Booking;
import au.com.alrirex.model.Goods;
import au.com.alrirex.model.SaleItem2;
import au.com.alrirex.model.SalesSummary;
import au.com.alrirex.util.AppFlavor;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;

import java.util.GregorianCalendar;
import java.util.List;

import net.tapgroom.R;

// analytics business data
public class AnalyticsDataFragment extends BaseFragment {
	
	/**
	 * Host activity, set both in onAttach and in onCreateView. The task reads the date range and
	 * booking results from it and uses it to show and dismiss progress.
	 */
	BusinessAnalysisActivity activity;
	
	// service average
	TextView salesServiceTotal;
	TextView salesServiceFemale;
	TextView salesServiceMale;
	/**
	 * The Exp views show the sum and the count that each average beside them was divided from.
	 */
	TextView salesServiceTotalExp;
	TextView salesServiceFemaleExp;
	TextView salesServiceMaleExp;	
	// repeat interval
	TextView repeatIntervalTotal;
	TextView repeatIntervalFemale;
	TextView repeatIntervalMale;
	// new customer
	TextView newCustomerRate;
	TextView noShowRate;
	TextView newCustomerRateExp;
	TextView noShowRateExp;
	TextView walkInRate;
	TextView walkInRateExp;
	// average sales per bill
	TextView averageSalesGoods;
	// expanation
	TextView salesPerPaymentExp;
	// inventory turnover
	TextView inventoryTurnover;
	TextView inventoryTurnoverExp;
	TextView calcDays;
	TextView yearlyTurnover;
	TextView yearlyTurnoverExp;
	TextView averageStockCycle;
	TextView averageStockCycleExp;
			
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the fragment is attached to any activity other
		// than a BusinessAnalysisActivity.
		this.activity = (BusinessAnalysisActivity)activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppLog.logDebug("AnalyticsDataFragment", "load onCreateView");

		rootView = inflater.inflate(R.layout.analytics_1, container, false);
		
		activity = (BusinessAnalysisActivity)getActivity();
		
		// average per service for gender category
		salesServiceTotal = (TextView)rootView.findViewById(R.id.averageSalesServiceTotal);
		salesServiceFemale = (TextView)rootView.findViewById(R.id.averageSalesServiceFemale);
		salesServiceMale = (TextView)rootView.findViewById(R.id.averageSalesServiceMale);
		salesServiceTotalExp = (TextView)rootView.findViewById(R.id.averageSalesServiceTotalExp);
		salesServiceFemaleExp = (TextView)rootView.findViewById(R.id.averageSalesServiceFemaleExp);
		salesServiceMaleExp = (TextView)rootView.findViewById(R.id.averageSalesServiceMaleExp);
		// repeat interval for customer
		repeatIntervalTotal = (TextView)rootView.findViewById(R.id.repeatIntervalTotal);
		repeatIntervalFemale = (TextView)rootView.findViewById(R.id.repeatIntervalFemale);
		repeatIntervalMale = (TextView)rootView.findViewById(R.id.repeatIntervalMale);
		// customer
		newCustomerRate = (TextView)rootView.findViewById(R.id.newCustomerRate);
		noShowRate = (TextView)rootView.findViewById(R.id.noShowRate);
		newCustomerRateExp = (TextView)rootView.findViewById(R.id.newCustomerRateExp);
		noShowRateExp = (TextView)rootView.findViewById(R.id.noShowRateExp);
		walkInRate = (TextView)rootView.findViewById(R.id.walkInRate);
		walkInRateExp = (TextView)rootView.findViewById(R.id.walkInRateExp);
		// average sales per bill
		averageSalesGoods = (TextView)rootView.findViewById(R.id.averageSalesGoods);
		// expanation
		salesPerPaymentExp = (TextView)rootView.findViewById(R.id.exp_average_sales_per_payment);
		// inventory turnover
		inventoryTurnover = (TextView)rootView.findViewById(R.id.inventoryTurnover);
		inventoryTurnoverExp = (TextView)rootView.findViewById(R.id.inventoryTurnoverExp);
		calcDays = (TextView)rootView.findViewById(R.id.calcDays);
		yearlyTurnover = (TextView)rootView.findViewById(R.id.yearlyTurnover);
		yearlyTurnoverExp = (TextView)rootView.findViewById(R.id.yearlyTurnoverExp);
		averageStockCycle = (TextView)rootView.findViewById(R.id.averageStockCycle);
		averageStockCycleExp = (TextView)rootView.findViewById(R.id.averageStockCycleExp);
		
		// for TapPos set gone for items that are not valid
		if(AppFlavor.isTapPos()) {
			rootView.findViewById(R.id.sectionService).setVisibility(View.GONE);
		}
		
		// Called only after every view field is bound; onPostExecute writes to these fields
		// without checking them for null.
		activity.refresh(DateRangeActivity.RefreshTarget.SUMMARY);
		return rootView;
	}
		
	@Override
	public void setupFragment() {
		AppLog.logDebug("AnalyticsDataFragment", "refreshing data");
		
		// retrive data		
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){

			// data fields
			double serviceSales;
			double goodsSales;
			double otherSales;
			int serviceCount;
			int goodsCount;
			int otherCount;
			double serviceDays;
			double goodsDays;
			double totalDays;
			int serviceRepeatCount;
			int goodsRepeatCount;
			int repeatCount;
			int visitCount;
			int noShowCount;
			int walkInCount;
			int newCustomerCount;
			int newCustomerExpCount;
			int daysRange; // for inventory turnover
			double yearlyTurnoverValue;
			double stockCycleValue;			
			List<SaleItem2> payments;
			double totalSales;
			double totalCost;

			@Override
			protected Void doInBackground(Void... params) {	
				// load avg sales for service. not applicable for TapPos
				if(!AppFlavor.isTapPos()) {
					// avg by gender (service only)
					List<SalesSummary> result = SalesStatistics.customerSalesByGender(activity.getStartDate(), activity.getEndDate());
					serviceSales = 0;
					goodsSales = 0;
					otherSales = 0;
					serviceCount = 0;
					goodsCount = 0;
					otherCount = 0;
					// gender codes "11" and "12" are counted separately, any other code goes to other
					for(SalesSummary summary : result) {
						// A code "11" or "12" row replaces the value rather than adding to it,
						// while rows with any other code are summed into the other totals.
						if("11".equals(summary.getGenderCode())) {
							serviceSales = summary.getSales();
							serviceCount = summary.getCount();
						} else if("12".equals(summary.getGenderCode())){
							goodsSales = summary.getSales();
							goodsCount = summary.getCount();
						} else {
							otherSales += summary.getSales();
							otherCount += summary.getCount();							
						}
					}		
					// average repeat interval & new customer etc.
					serviceDays = 0d;
					goodsDays = 0d;
					totalDays = 0d;					
					serviceRepeatCount = 0;
					goodsRepeatCount = 0;
					repeatCount = 0;					
					visitCount = 0;
					noShowCount = 0;
					walkInCount = 0;
					// Each booking in the activity's results is paired with the booking that
					// BookingDao returns as its previous one. Bookings without a previous one add
					// nothing to the interval sums.
					for(Booking booking : activity.results) {
						Booking pastBooking = BookingDao.getPreviousBooking(booking);
						if(pastBooking != null) {
							double days = 0;
							// The millisecond difference is divided as a long before the cast, so
							// partial days are dropped: a gap of 2 days and 20 hours gives 2.0.
							days = (double)((booking.getStartDateTime().getTime() - pastBooking.getStartDateTime().getTime())/24/60/60/1000);			
							if("11".equals(booking.getCustomer().getGenderCode())) {
								serviceDays += days;
								serviceRepeatCount++;
							} else if("12".equals(booking.getCustomer().getGenderCode())) {
								goodsDays += days;
								goodsRepeatCount++;
							}
							// The totals take in every booking that has a previous one, whatever
							// its gender code, so the overall average can include customers
							// counted in neither split.
							totalDays += days;
							repeatCount++;
						}
						// customer
						if(booking.getStartDateTime().before(new GregorianCalendar().getTime())) {
							visitCount++;
							if(! booking.isServiceComplete()) noShowCount++;
							if(booking.isWalkInCustomer()) walkInCount++;
						}
					}
					// new customer rate booking expert data
					newCustomerCount  = BookingDao.countCustomers(activity.getStartDate(), activity.getEndDate(), false);	
					newCustomerExpCount = BookingDao.countCustomers(activity.getStartDate(), activity.getEndDate(), true);
				}
				
				// payment
				payments = GoodsSaleMgr.reportByPayment(activity.getStartDate(), activity.getEndDate());
				totalSales = 0;
				for(SaleItem2 bills : payments) {
					totalSales += bills.getSales();
				}	
								
				// inventory turn over
				List<Goods> list = GoodsMasterMgr.list();
				
				// Stock value is price times stock, summed over every record from
				// GoodsMasterMgr.list, regardless of the date range.
				totalCost = 0;
				for(Goods goods : list) {
					totalCost += goods.getPrice() * goods.getStock();					
				}			
				// inventory turnover
				daysRange = (int)Math.round((activity.getEndDate().getTime() - activity.getStartDate().getTime()) / (24.0*60*60*1000));
				// Turnover for the range scaled to a year, or 0 when the stock value or the range
				// is zero. Sales of 3650 against a stock value of 1000 over 73 days give 3.65 / 73
				// * 365 = 18.25.
				yearlyTurnoverValue = (totalCost == 0 || daysRange == 0)? 0 : (double)(totalSales/totalCost) / daysRange * 365;	
				// The number of days of sales that the stock value covers: a stock value of 1000
				// times 73 days, over sales of 3650, gives 20.
				stockCycleValue = (totalSales == 0)? 0 : (double)(totalCost * daysRange) / totalSales;						
				return null;
			}
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Shown before the background work starts; both return paths of onPostExecute
				// dismiss it.
				activity.showProgress();
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);

				// The task can finish after the fragment is detached. getString requires the
				// fragment to be attached, so in that case only the progress is dismissed.
				if(! isAdded()) {
					activity.dismissProgress();
					return;
				}
								
				// Avg sales for service. not applicable for TapPos
				if(! AppFlavor.isTapPos()) {					
					// business data (service/customer)
					// per person in table
					salesServiceFemale.setText(FormatUtil.formatNumber((serviceCount == 0)? 0 : serviceSales/ serviceCount));
					salesServiceMale.setText(FormatUtil.formatNumber((goodsCount == 0)? 0 : goodsSales/goodsCount));
					salesServiceTotal.setText(FormatUtil.formatNumber((goodsCount + serviceCount + otherCount == 0)? 0 : (goodsSales + serviceSales + otherSales)/(goodsCount + serviceCount + otherCount)));
					// expanation
					salesServiceFemaleExp.setText(getString(R.string.x_devide_y, FormatUtil.formatNumber(serviceSales), (serviceCount)));
					salesServiceMaleExp.setText(getString(R.string.x_devide_y, FormatUtil.formatNumber(goodsSales), (goodsCount)));
					salesServiceTotalExp.setText(getString(R.string.x_devide_y, FormatUtil.formatNumber(goodsSales + serviceSales + otherSales), (goodsCount + serviceCount + otherCount)));
					// repeat interval	
					repeatIntervalFemale.setText(FormatUtil.formatMoney((serviceRepeatCount == 0)? 0 : serviceDays/serviceRepeatCount));
					repeatIntervalMale.setText(FormatUtil.formatMoney((goodsRepeatCount == 0)? 0 : goodsDays/goodsRepeatCount));
					repeatIntervalTotal.setText(FormatUtil.formatMoney((repeatCount == 0)? 0 : totalDays/repeatCount));
					// customer rate noshow etc
					noShowRate.setText(FormatUtil.formatMoney((visitCount == 0)? 0 : (double)noShowCount/visitCount * 100));
					noShowRateExp.setText(getString(R.string.exp_no_show_rate, noShowCount, visitCount));
					newCustomerRate.setText(FormatUtil.formatMoney((newCustomerCount == 0)? 0 : (double)newCustomerExpCount/newCustomerCount * 100));
					newCustomerRateExp.setText(getString(R.string.exp_new_customer_rate, newCustomerExpCount, newCustomerCount));
					walkInRate.setText(FormatUtil.formatMoney((visitCount == 0)? 0 : (double)walkInCount/visitCount * 100));	
					walkInRateExp.setText(getString(R.string.exp_walk_in_rate, walkInCount, visitCount));
				}
				
				// sales per bill
				averageSalesGoods.setText(FormatUtil.formatNumber((payments.size()==0)? 0: totalSales/payments.size()));
				salesPerPaymentExp.setText(getString(R.string.exp_average_sales_per_payment, FormatUtil.formatNumber(totalSales), payments.size()));
				// inventory turonver
				inventoryTurnover.setText(FormatUtil.formatMoney((totalCost == 0)? 0 : (double)totalSales/totalCost));
				inventoryTurnoverExp.setText(getString(R.string.exp_inventory_turnover, FormatUtil.formatNumber(totalSales), FormatUtil.formatNumber(totalCost)));
				calcDays.setText(Integer.toString(daysRange));
				yearlyTurnover.setText(FormatUtil.formatMoney(yearlyTurnoverValue));
				yearlyTurnoverExp.setText(getString(R.string.exp_yearly_inventory_turnover, FormatUtil.formatNumber(totalSales), FormatUtil.formatNumber(totalCost), daysRange));
				// stock days
				averageStockCycle.setText(FormatUtil.formatMoney(stockCycleValue));
				averageStockCycleExp.setText(getString(R.string.exp_average_stock_cycle, FormatUtil.formatMoney(yearlyTurnoverValue)));
								
				AppLog.logDebug("AnalyticsDataFragment", "displayData : end");
				activity.dismissProgress();
			}
			
		};
		// execute returns at once; the views are updated later, when onPostExecute runs.
		task.execute();			
	}
	
}
