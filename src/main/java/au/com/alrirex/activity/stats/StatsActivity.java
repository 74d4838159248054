/*
 * Shows visit counts, service sales or goods sales as a chart in a WebView and as a daily data
 * list, with the mode picked by a toggle group. initLayout builds every widget and wires the
 * handlers. The mode, the stylist or goods spinner, the year spinner, the range spinner and the
 * date fields feed generateGraph, populateSalesList and the two distribution handlers. Each of
 * these queries SalesStatistics and, for charts, passes the resulting map and a chart type number
 * to GraphUtil. The shared field salesList keeps the last list filled, which dataExport writes to
 * CSV, and graphHtml keeps the last chart drawn, which a long press hands to GraphZoomActivity. On
 * phones a sliding menu holds the controls, and each show action toggles it and swaps the graph
 * and data views; on tablets no menu is made and no views are swapped.
 */
package au.com.alrirex.activity.stats;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.IdRes;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.dao.GoodsMasterMgr;
import au.com.alrirex.dao.SalesStatistics;
import au.com.alrirex.model.BaseEntity;
import au.com.alrirex.model.DailySales;
import au.com.alrirex.model.Goods;
import au.com.alrirex.model.KennelSchedule;
import au.com.alrirex.model.SeatPosition;
import au.com.alrirex.util.AppFlavor;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.DateFormatter;
import au.com.alrirex.util.FileUtil;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.GraphUtil;
import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.SystemUtil;
import au.com.alrirex.util.csv.CsvWriter;
import au.com.alrirex.util.widget.DatePickerUtil;
import au.com.alrirex.util.widget.StylistSpinner;
import au.com.alrirex.util.widget.WidgetUtil;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.tapgroom.R;

public class StatsActivity extends BaseActivity implements GestureDetector.OnGestureListener{

	/**
	 * The mode selects which SalesStatistics queries run and which of the two selector spinners is
	 * shown.
	 */
	private enum StatsMode { customerNum, serviceSales, goodsSales };
	
	/**
	 * Starts as customerNum; on the TapPos flavor initLayout switches it to goodsSales and hides
	 * the toggle group.
	 */
	StatsMode mode = StatsMode.customerNum;
	
	StylistSpinner stylistSpinner;
	Spinner yearSpinner;
	
	Spinner goodsSpinner;
	TextView spinnerLabel;
	MaterialButtonToggleGroup modeSegment;

	LinearLayout dataLayout;
	ListView serviceSaleListView;
	
	WebView graphWebView;
	/**
	 * Holds the result of the most recent GraphUtil.loadChartData call. It stays null until a
	 * chart is drawn, and onLongPress does nothing while it is null.
	 */
	String graphHtml;
	Spinner graphRangeSpinner;
	/**
	 * Lets onPageFinished reload the page only once: the first finish reloads and sets this flag,
	 * so later finishes just draw.
	 */
	boolean graphReloaded = false;
	
	/**
	 * Holds the last list built by populateSalesList. It is null until the first list fill, which
	 * dataExport checks before writing.
	 */
	List<DailySales> salesList;
	
	/**
	 * Touches on the graph go to scaleDetector when two or more pointers are down, and to
	 * gestureDetector otherwise (see the touch listener).
	 */
	ScaleGestureDetector scaleDetector;
	GestureDetector gestureDetector;
	
	@SuppressLint({ "ClickableViewAccessibility", "SetJavaScriptEnabled" })
	@Override
	protected void initLayout() {
		
		//set layout & menu
		setTitle(R.string.statistics);
		setContentView(R.layout.stats);
		dataLayout = (LinearLayout)findViewById(R.id.DataLayout);
		// On phones the controls live in a left sliding menu 85% of the screen wide. The data
		// layout starts hidden and the menu is toggled at start.
		if(!BaseApplication.isTablet){
			slidingMenu = new SlidingMenu(this);
   	 		slidingMenu.setMode(SlidingMenu.LEFT);
	    	slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
	    	slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
	    	slidingMenu.setShadowDrawable(R.drawable.shadow);
	    	slidingMenu.setBehindWidth((int)(BaseApplication.screenWidth * 0.85));  
	    	slidingMenu.setFadeDegree(0.35f);
			slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
			slidingMenu.setMenu(R.layout.stats_menu);
			slidingMenu.setSelectorEnabled(true);
			// Padding is given in dp and scaled by density: at density 2 it becomes 30, 30, 60 and
			// 0 pixels.
			slidingMenu.getMenu().setPadding((int)(15*BaseApplication.density), (int)(15*BaseApplication.density), (int)(30*BaseApplication.density), 0);
			dataLayout.setVisibility(View.INVISIBLE);
			slidingMenu.toggle();
		}

		//graph 
		graphWebView = (WebView)findViewById(R.id.GraphWebView);
		graphWebView.setBackgroundColor(getResources().getColor(R.color.webview_background));
		// JavaScript is enabled for the chart page loaded from assets at the end of this method.
		graphWebView.getSettings().setJavaScriptEnabled(true);
		graphWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        SystemUtil.applyWebViewWorkaround(graphWebView);
        
        ////Graph zoom
		scaleDetector = new ScaleGestureDetector(this, scaleListener);
		gestureDetector = new GestureDetector(this, this);	// fling gesture
		
		// The detector's result is returned as the touch result. A pinch is handled once it ends,
		// by scaleListener, and single-pointer events reach onFling and onLongPress below.
		graphWebView.setOnTouchListener(new View.OnTouchListener() {	
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getPointerCount() >= 2) {
					return scaleDetector.onTouchEvent(event);
				} else      
					return gestureDetector.onTouchEvent(event);
			}
		});
		
		final Button showTotalGraphButton = (Button)findViewById(R.id.button_show_total_graph);
		final Button showDataButton = (Button)findViewById(R.id.button_show_data);
		final Button timeDistributionButton = (Button)findViewById(R.id.time_distribution);
		final Button dayWeekDistributionButton=(Button)findViewById(R.id.day_week_distribution);
		final TextView salesVisitsLabel = (TextView)findViewById(R.id.label_sales_visits);
 		spinnerLabel = (TextView)findViewById(R.id.spinner_label);
 		modeSegment = (MaterialButtonToggleGroup)findViewById(R.id.stats_mode_segment);
		// The listener also fires for the button being unchecked; only the newly checked one is
		// acted on. Each branch sets mode and swaps the visible spinner. On tablets it refills the
		// list by clicking showDataButton, and it always redraws the chart by clicking
		// showTotalGraphButton.
		modeSegment.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
			@Override
			public void onButtonChecked(MaterialButtonToggleGroup group, @IdRes int checkedId, boolean isChecked) {
				if(isChecked == false) {
					return;
				}
				if (checkedId == R.id.button_stats_mode_customer_number) {
					mode = StatsMode.customerNum;
					stylistSpinner.setVisibility(View.VISIBLE);
					// Customer-number mode adds the extra last entry with addNoShowEntry, and
					// service-sales mode removes it. The last-position check that sets lastFlg
					// elsewhere depends on whether that entry is present.
					stylistSpinner.addNoShowEntry();
					spinnerLabel.setText(getString(R.string.stylist));
					goodsSpinner.setVisibility(View.GONE);
					if (BaseApplication.isTablet) {
						showDataButton.performClick();
					}
					showTotalGraphButton.performClick();
					salesVisitsLabel.setText(R.string.visit_count);

				} else if (checkedId == R.id.button_stats_mode_service_sales) {
					mode = StatsMode.serviceSales;
					stylistSpinner.setVisibility(View.VISIBLE);
					goodsSpinner.setVisibility(View.GONE);
					stylistSpinner.removeLastBlankEntry();
					spinnerLabel.setText(getString(R.string.stylist));
					if (BaseApplication.isTablet) {
						showDataButton.performClick();
					}
					showTotalGraphButton.performClick();
					salesVisitsLabel.setText(R.string.sale);
				} else {
					//goodsSales
					mode = StatsMode.goodsSales;
					stylistSpinner.setVisibility(View.GONE);
					goodsSpinner.setVisibility(View.VISIBLE);
					spinnerLabel.setText(getString(R.string.goods));
					if (BaseApplication.isTablet) {
						showDataButton.performClick();
					}
					showTotalGraphButton.performClick();
					salesVisitsLabel.setText(R.string.sale);
				}
			}
		});
 		
		serviceSaleListView = (ListView)findViewById(R.id.ServiceSaleListView);
		
		// Sprinner
		stylistSpinner	= (StylistSpinner)findViewById(R.id.stylist_spinner);
		// Elsewhere position 0 is treated as the no-filter choice: it never sets lastFlg and adds
		// no name to the export file name.
		stylistSpinner.showAllStylistOption();
		
		//year Spinner
		yearSpinner = (Spinner) findViewById(R.id.year_spinner);
   	 	// Index 0 is "ALL" and indices 1 to 20 count down from the current year Y, so index 1 is Y
   	 	// and index 20 is Y-19. populateSalesList maps a position p back to the year Y-(p-1).
   	 	Calendar cal = new GregorianCalendar();
   	 	int currentYear = cal.get(Calendar.YEAR);
   	 	String[] arr = new String[21];
   	 	arr[0] = "ALL";
   	 	for(int i = 1; i < 21; i++){
   	 		arr[i] = Integer.toString(currentYear - (i-1));
   	 	}
   	 	ArrayAdapter<String> yearAdapter = new ArrayAdapter<String>(this, R.layout.spinner_textview, arr);
   	 	yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
   	 	yearSpinner.setAdapter(yearAdapter);
   	 	
   	 	//goods Spinner
   	 	goodsSpinner = (Spinner) findViewById(R.id.goods_spinner);
   	 	// An entry with only its name set is put at index 0 as the "all" choice. Its id is what
   	 	// generateGraph and populateSalesList pass when it is selected.
   	 	List<Goods> goodsList = GoodsMasterMgr.list();
   	 	Goods allGoods = new Goods();
   	 	allGoods.setName(getString(R.string.all));
   	 	goodsList.add(0, allGoods);
   	 	ArrayAdapter<Goods> goodsAdapter = new ArrayAdapter<Goods>(this, android.R.layout.simple_spinner_dropdown_item, goodsList);
   	 	goodsSpinner.setAdapter(goodsAdapter);
		
   	 	// adjust UI depending on app mode
		if(AppFlavor.isTapPos()){
			modeSegment.setVisibility(BaseApplication.isTablet ? View.INVISIBLE : View.GONE);
			mode = StatsMode.goodsSales;
			stylistSpinner.setVisibility(View.GONE);
			goodsSpinner.setVisibility(View.VISIBLE);
			spinnerLabel.setText(getString(R.string.goods));
			salesVisitsLabel.setText(R.string.sale);
		}else{
			goodsSpinner.setVisibility(View.GONE);
			if(Preferences.isUseKennelFlg()){
				stylistSpinner.refreshWithKennel();
			}
			stylistSpinner.addNoShowEntry();
			spinnerLabel.setText(getString(R.string.stylist));			
		}

		//Date pickers
		final EditText timeDistFrom = (EditText)findViewById(R.id.time_dist_from);
		final EditText timeDistTo = (EditText)findViewById(R.id.time_dist_to);
		final EditText dayWeekDistFrom=(EditText)findViewById(R.id.day_week_dist_from);
		final EditText dayWeekDistTo=(EditText)findViewById(R.id.day_week_dist_to);
		DatePickerUtil.setDatePicker(timeDistFrom);
		DatePickerUtil.setDatePicker(timeDistTo);
		DatePickerUtil.setDatePicker(dayWeekDistFrom);
		DatePickerUtil.setDatePicker(dayWeekDistTo);
		cal.setTime(new Date());
		timeDistTo.setText(FormatUtil.formatDate(cal.getTime()));
		dayWeekDistTo.setText(FormatUtil.formatDate(cal.getTime()));
		cal.add(Calendar.YEAR, -1);
		timeDistFrom.setText(FormatUtil.formatDate(cal.getTime()));
		dayWeekDistFrom.setText(FormatUtil.formatDate(cal.getTime()));
		DatePickerUtil.setDatePicker(timeDistFrom);
		DatePickerUtil.setDatePicker(timeDistTo);
		DatePickerUtil.setDatePicker(dayWeekDistFrom);
		DatePickerUtil.setDatePicker(dayWeekDistTo);
		
		//Graph range spinner
		String[] rangeArray = new String[]{
				getResources().getString(R.string.daily),
				getResources().getString(R.string.weekly),
				getResources().getString(R.string.monthly),
				getResources().getString(R.string.yearly)
		};
		graphRangeSpinner = (Spinner)findViewById(R.id.graph_range_spinner);
		ArrayAdapter<String> graphRangeAdapter = new ArrayAdapter<String>(this, R.layout.spinner_textview, rangeArray);
		graphRangeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		graphRangeSpinner.setAdapter(graphRangeAdapter);
		
		//Listener
		showTotalGraphButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				generateGraph();
				
				if(!BaseApplication.isTablet){
					graphWebView.setVisibility(View.VISIBLE);
					dataLayout.setVisibility(View.GONE);
					slidingMenu.toggle();
				}
			}
		});

		// Refills salesList and the list view. On phones it then shows the data layout in place of
		// the graph.
		showDataButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				populateSalesList();

				if(!BaseApplication.isTablet){
					graphWebView.setVisibility(View.GONE);
					dataLayout.setVisibility(View.VISIBLE);
					slidingMenu.toggle();
				}
			}
		});
		
		// Queries per-hour figures for the date range typed in the time fields. Only
		// customer-number mode passes the last-entry flag. The map is drawn as chart type 5.
		timeDistributionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Map<Integer, List<SeatPosition>> map = null;
				if(mode == StatsMode.customerNum){
					map = SalesStatistics.bookingCountByHour(
							(stylistSpinner.getSelectedItem()!=null)?stylistSpinner.getSelectedItem().getId():null,
									((stylistSpinner.getSelectedItemPosition()!=0)&&(stylistSpinner.getSelectedItemPosition()==stylistSpinner.getCount()-1)), 
									FormatUtil.parseLocalDate(timeDistFrom.getText().toString()), 
									FormatUtil.parseLocalDate(timeDistTo.getText().toString()));
				}else if(mode == StatsMode.serviceSales){
					map = SalesStatistics.bookingFeesByHour(
							(stylistSpinner.getSelectedItem()!=null)?stylistSpinner.getSelectedItem().getId():null,
									FormatUtil.parseLocalDate(timeDistFrom.getText().toString()), 
									FormatUtil.parseLocalDate(timeDistTo.getText().toString()));
				}else if(mode == StatsMode.goodsSales){
					map = SalesStatistics.goodsSalesByHour(
							(goodsSpinner.getSelectedItem()!=null)?((Goods)goodsSpinner.getSelectedItem()).getId():null, 
									FormatUtil.parseLocalDate(timeDistFrom.getText().toString()), 
									FormatUtil.parseLocalDate(timeDistTo.getText().toString()));
				}
				// 5: hour distribution chart
				graphHtml = GraphUtil.loadChartData(map, 5, graphWebView);
				if(!BaseApplication.isTablet){
					graphWebView.setVisibility(View.VISIBLE);
					dataLayout.setVisibility(View.GONE);
					slidingMenu.toggle();
				}
			}
		});
		
		// Same flow as the hourly handler but per weekday, using the weekday date fields and chart
		// type 6.
		dayWeekDistributionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Map<Integer, List<SeatPosition>> map=null;
				if(mode == StatsMode.customerNum){
					map = SalesStatistics.bookingCountByWeekday(
							(stylistSpinner.getSelectedItem()!=null)?stylistSpinner.getSelectedItem().getId():null,
									((stylistSpinner.getSelectedItemPosition()!=0)&&(stylistSpinner.getSelectedItemPosition()==stylistSpinner.getCount()-1)), 
									FormatUtil.parseLocalDate(dayWeekDistFrom.getText().toString()), 
									FormatUtil.parseLocalDate(dayWeekDistTo.getText().toString()));
				}else if(mode == StatsMode.serviceSales){
					map = SalesStatistics.bookingFeesByWeekday(
							(stylistSpinner.getSelectedItem()!=null)?stylistSpinner.getSelectedItem().getId():null,
									FormatUtil.parseLocalDate(dayWeekDistFrom.getText().toString()),
									FormatUtil.parseLocalDate(dayWeekDistTo.getText().toString()));
				}else if(mode==StatsMode.goodsSales){
					map=SalesStatistics.goodsSalesByWeekday(
							(goodsSpinner.getSelectedItem()!=null)?((Goods)goodsSpinner.getSelectedItem()).getId():null,
									FormatUtil.parseLocalDate(dayWeekDistFrom.getText().toString()),
									FormatUtil.parseLocalDate(dayWeekDistTo.getText().toString()));
				}

				// 6: weekday distribution chart
				graphHtml = GraphUtil.loadChartData(map, 6, graphWebView);
				if(!BaseApplication.isTablet){
					graphWebView.setVisibility(View.VISIBLE);
					dataLayout.setVisibility(View.GONE);
					slidingMenu.toggle();
				}
			}
		});
		
		// Each page finish runs generateGraph, so the chart is drawn once the page has loaded. The
		// first finish also triggers a single reload, after which generateGraph runs again.
		graphWebView.loadUrl("file:///android_asset/web/flot.html");
		graphWebView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url){
				AppLog.logDebug(logTag, "onPageFinish : " + url);
				super.onPageFinished(view, url);
				if(!graphReloaded){
					graphWebView.reload();
					graphReloaded = true;
				}
				generateGraph();
			}
		});
		
		// On tablets the data list is filled at start by simulating a click on the data button.
		if(BaseApplication.isTablet) {
			showDataButton.performClick();
		}
	}
	
	/**
	 * Builds salesList for the current mode and shows it through a new StatsDataAdapter. year
	 * stays null for position 0 ("ALL"); for example, position 3 gives the current year minus 2.
	 */
	private void populateSalesList(){
		KennelSchedule s = stylistSpinner.getSelectedItem();
		Integer year = null;
		if(yearSpinner.getSelectedItemPosition() != 0){
			year = (new GregorianCalendar()).get(Calendar.YEAR) - (yearSpinner.getSelectedItemPosition() - 1);
		}
		// populate sales list
		if(mode == StatsMode.customerNum){
			AppLog.logDebug(logTag, "populating customer num data,,, ");
			// lastFlg is true only when a non-first position that is also the last one is
			// selected. With 5 entries, position 4 gives true; with 1 entry, position 0 gives
			// false.
			boolean lastFlg = false;
			if((stylistSpinner.getSelectedItemPosition()!=0)&&(stylistSpinner.getSelectedItemPosition()==stylistSpinner.getCount()-1)){
				lastFlg=true;
			}
			salesList = SalesStatistics.dailyBookingSales(year, s, lastFlg);
		}else if(mode == StatsMode.serviceSales){
			// service sales	
			salesList = SalesStatistics.dailyFeeSales(year, s);
		}else if(mode == StatsMode.goodsSales){
			// goods sales 
			Integer id = ((Goods)goodsSpinner.getSelectedItem()).getId();
			AppLog.logDebug(logTag, "populating goods data,,, ");
			salesList = SalesStatistics.dailyGoodsSales(id, year);
		}
		AppLog.logDebug(logTag, "salesList size " + salesList.size());
		// set to adapter and draw UI
		StatsDataAdapter adapter = new StatsDataAdapter(this, salesList);
		serviceSaleListView.setAdapter(adapter);
		AppLog.logDebug(logTag, "draw finish;");
	}
	
	// generate graph based on current condition
	private void generateGraph(){
		
		// Range spinner positions 0, 1, 2 and 3 give chart types 1, 2, 3 and 4 (day, week, month,
		// year). These charts take no year or date filter.
		Map<Integer, List<SeatPosition>> map=null;
		int type = 0;
		if(mode==StatsMode.goodsSales){
			//goods stats
			Integer id = ((Goods)goodsSpinner.getSelectedItem()).getId();
			AppLog.logDebug(logTag, "Goods ID : " + id);
			switch(graphRangeSpinner.getSelectedItemPosition()){
			case 0:	//day
				type = 1;
				map = SalesStatistics.goodsByDay(id);
				break;
			case 1:	//week
				type = 2;
				map = SalesStatistics.goodsByWeek(id);
				break;
			case 2:	// month
				type = 3;
				map =  SalesStatistics.goodsByMonth(id);
				break;
			case 3:	// year
				type = 4;
				map =  SalesStatistics.goodsByYear(id);
				break;
			}
			graphHtml = GraphUtil.loadChartData(map, type, graphWebView);
		}else{
			Integer stylistId = null;
			// stylistId stays null when the spinner has no selected item.
			BaseEntity s = stylistSpinner.getSelectedItem();
			if(s != null)
				stylistId = s.getId();
			
			boolean lastFlg = false;
			if((stylistSpinner.getSelectedItemPosition()!=0)&&(stylistSpinner.getSelectedItemPosition()==stylistSpinner.getCount()-1)){
				lastFlg=true;
			}
			if(mode==StatsMode.customerNum){
				switch(graphRangeSpinner.getSelectedItemPosition()){
				case 0:		//day chart
					type = 1;
					map = SalesStatistics.stylistCountsByDay(stylistId,lastFlg);
					break;
				case 1:		//weekly chart
					type = 2;
					map = SalesStatistics.stylistCountsByWeek(stylistId,lastFlg);
					break;
				case 2:		//monthly chart
					type = 3;
					map = SalesStatistics.stylistCountsByMonth(stylistId,lastFlg);
					break;
				case 3:		//yearly chart
					type = 4;
					map = SalesStatistics.stylistCountsByYear(stylistId,lastFlg);
					break;
				}
			}else if(mode==StatsMode.serviceSales){
				// Service-sales charts take only the stylist id, not the last-entry flag.
				switch(graphRangeSpinner.getSelectedItemPosition()){
				case 0:		//day chart
					type = 1;
					map = SalesStatistics.bookingByDay(stylistId);
					break;
				case 1:		//weekly chart
					type = 2;
					map = SalesStatistics.bookingByWeek(stylistId);
					break;
				case 2:		//monthly chart
					type = 3;
					map = SalesStatistics.bookingByMonth(stylistId);
					break;
				case 3:		//yearly chart
					type = 4;
					map = SalesStatistics.bookingByYear(stylistId);
					break;
				}
			}
			graphHtml = GraphUtil.loadChartData(map, type, graphWebView);

		}
	}
	
	/**
	 * Acts once, when the pinch ends: a scale factor below 1 zooms the chart out, above 1 zooms it
	 * in, and exactly 1 does nothing.
	 */
	ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener(){
		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			AppLog.logDebug(logTag, "onScaleEnd : scale factor : " + detector.getScaleFactor());
			if( detector.getScaleFactor() < 1.0f){
				GraphUtil.zoomOut2(graphWebView);
			}else if(detector.getScaleFactor() > 1.0f){
				GraphUtil.zoomIn2(graphWebView);
			}
		}
	};

	/**
	 * Writes salesList to a CSV file and shares it. The header's second column reads visit count
	 * in customer-number mode and sale otherwise. Each row holds the date and four totals, with an
	 * empty cell for each null value.
	 */
	public void dataExport(View v){
		if(salesList == null || salesList.size() == 0){
			showErrorRes(R.string.msg_no_data_to_export);
			return;
		}
		List<String[]> data = new ArrayList<String[]>();
		data.add(new String[]{getString(R.string.date), (mode==StatsMode.customerNum)?getString(R.string.visit_count):getString(R.string.sale), getString(R.string.weekly), getString(R.string.monthly), getString(R.string.yearly)});
		DateFormatter df = new DateFormatter("yyyy-MM-dd", Locale.US);
		for(DailySales ds : salesList){
			data.add(new String[]{df.format(ds.getSaleDate()),(ds.getSales()==null)?"":ds.getSales().toString(),(ds.getWeekTotal()==null)?"":ds.getWeekTotal().toString(),(ds.getMonthTotal()==null)?"":ds.getMonthTotal().toString(),(ds.getYearTotal()==null)?"":ds.getYearTotal().toString()});
		}
		
		// Example: service-sales mode, a stylist with name N at a nonzero position, and year
		// position 2 give "stats_service_sales_N_" plus the previous year plus ".csv". That name
		// is then passed through FormatUtil.toFileName.
		StringBuilder sb = new StringBuilder();
		sb.append("stats_");
		if(mode == StatsMode.customerNum){
			sb.append("customer_visit");
		}else if(mode == StatsMode.serviceSales){
			sb.append("service_sales");
		}else if(mode == StatsMode.goodsSales){
			sb.append("goods_sales");
		}
		if(stylistSpinner.getSelectedItemPosition()!=0){
			sb.append("_");
			sb.append(stylistSpinner.getSelectedItem().getName());	
		}
		if(yearSpinner.getSelectedItemPosition() != 0){
			sb.append("_");
			sb.append(yearSpinner.getSelectedItem());
		}
		sb.append(".csv");
		
		String fileName = FormatUtil.toFileName(sb.toString());
		File exportFile = new File( FileUtil.getSecondaryDir(), fileName );
		// An earlier export with the same name is deleted first, so createNewFile can create a
		// fresh file.
		if(exportFile.exists()){
			exportFile.delete();
		}
		try{
			if(exportFile.createNewFile()){
				CsvWriter writer = new CsvWriter(new OutputStreamWriter(new FileOutputStream(exportFile)));
				writer.writeAll(data);
				writer.close();
			}				
		}catch(IOException e){
			// On an IOException its message is shown and nothing is shared.
			e.printStackTrace();
			showError(e.toString());
			return;
		}
		
		// Reached only when writing threw no IOException.
		WidgetUtil.shareFile(this, exportFile);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,	float velocityY) {
		// Hands the fling to GraphUtil with the graph view.
		GraphUtil.handleFling(e1, e2, velocityX, velocityY, graphWebView);
		return false;
	}

	/**
	 * A long press on the graph opens it in GraphZoomActivity, which redraws it from the script
	 * of the chart last drawn.
	 */
	@Override
	public void onLongPress(MotionEvent e) {
		// The chart script is passed through the static BaseApplication.lastMessage, so it is set
		// before the activity starts.
		if (graphHtml == null) return;
		BaseApplication.lastMessage = graphHtml;
		startActivity(new Intent(this, GraphZoomActivity.class));
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,	float distanceY) {
		return false;
	}
	@Override
	public void onShowPress(MotionEvent e) {
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
}
