/*
 * Turns per-series SeatPosition lists into a JSON chart payload and passes it to JavaScript
 * functions in a WebView page by loading "javascript:" URLs. loadChartData builds the series, and
 * the private loadChart chooses which page function to call and what time window to send, based on
 * the selectedDuration code. The other methods forward fling and zoom gestures to page functions.
 */
package au.com.alrirex.util;

import android.view.MotionEvent;
import android.webkit.WebView;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.model.SeatPosition;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphUtil {

	/**
	 * Codes 5 and 6 call the distribution views. Every other code calls showTotal with a window
	 * that ends today at 23:59:19 local time. Codes 1 to 4 move the start back one month, six
	 * months, one year or ten years; any other code leaves from equal to to with pointSize 0.
	 * Example: code 1 sends a pointSize of 69120000.
	 */
	private static String loadChart(String data, int selectedDuration, WebView graphView) {
		String js = null;
		if (selectedDuration == 5) {
			js = "javascript:showTimeDistribution(" + data + ", 1)";
		} else if (selectedDuration == 6) {
			js = "javascript:showDayWeekDistribution(" + data + ", 1)";
		} else {
			Calendar cal = new GregorianCalendar();
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 19);
			cal.set(Calendar.MILLISECOND, 0);

			Long to = cal.getTimeInMillis();
			Long time = to;
			cal.setTimeInMillis(time);
			double pointSize = 0;
			if (selectedDuration == 1) {
				pointSize = 6.912E7;
				cal.add(Calendar.MONTH, -1);
			}
			if (selectedDuration == 2) {
				pointSize = 4.8384E8;
				cal.add(Calendar.MONTH, -6);
			}
			if (selectedDuration == 3) {
				pointSize = 2.0736E9;
				cal.add(Calendar.YEAR, -1);
			}
			if (selectedDuration == 4) {
				pointSize = 2.52288E10;
				cal.add(Calendar.YEAR, -10);
			}
			Long from = cal.getTimeInMillis();
			js = "javascript:showTotal(" + data + "," + from + "," + to + "," + (long) pointSize + ", 1)";
		}
		AppLog.logDebug("GraphUtil", js);
		graphView.loadUrl(js);
		return js;
	}

	public static void handleFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY, WebView graphView) {
		AppLog.logDebug("GraphUtil",
				"onFling : abs(x1-x2) : " + Math.abs(e1.getX() - e2.getX()) + " abs(Velocity) : " + Math.abs(velocityX));
		try {

			// A fling moving left by more than scaledPixelBase pixels at over 120 horizontal
			// velocity calls forward(), the mirror case calls backward(), and shorter or slower
			// flings do nothing.
			if ((e1.getX() - e2.getX()) > BaseApplication.scaledPixelBase && Math.abs(velocityX) > 120) {
				AppLog.logDebug("GraphUtil", "right -> left flick");
				graphView.loadUrl("javascript:forward()");
			} else if ((e2.getX() - e1.getX()) > BaseApplication.scaledPixelBase && Math.abs(velocityX) > 120) {
				AppLog.logDebug("GraphUtil", "left -> right flick");
				graphView.loadUrl("javascript:backward()");
			}
		} catch (Exception e) {
			AppLog.logInfo("GraphUtil", e.getMessage());
		}
	}

	/**
	 * Every series is given the union of all x values, with 0 where it has no point, so all series
	 * share one sorted x axis. Example: if A has x 1 and 3 and B has x 2, A becomes
	 * [[1,yA1],[2,0],[3,yA3]]. Returns the JavaScript URL, or null if anything throws.
	 */
	public static String loadChartData(Map<Integer, List<SeatPosition>> dataList, int selectedDuration, WebView graphView) {
		String chartData = null;
		try {
			// grabbing all series data
			JSONArray dataArray = new JSONArray();
			Set<Integer> keySet = dataList.keySet();
			// get all x
			Map<Long, Long> allX = new TreeMap<Long, Long>();
			for (Iterator<Integer> i = keySet.iterator(); i.hasNext();) {
				List<SeatPosition> list = dataList.get(i.next());
				for (SeatPosition sp : list) {
					allX.put(sp.getX(), 0L);
				}
			}
			for (Iterator<Integer> i = keySet.iterator(); i.hasNext();) {
				// A fresh copy of allX for each series keeps one series' y values from carrying
				// into the next.
				Map<Long, Long> noBlank = new TreeMap<Long, Long>();
				noBlank.putAll(allX);
				List<SeatPosition> list = dataList.get(i.next());
				for (SeatPosition sp : list) {
					noBlank.put(sp.getX(), sp.getY());
				}
				StringBuffer sb = new StringBuffer("[");
				for (Iterator<Long> i2 = noBlank.keySet().iterator(); i2.hasNext();) {
					Long x = i2.next();
					sb.append("[").append(x).append(",").append(noBlank.get(x)).append("]").append(",");
				}
				sb.deleteCharAt(sb.length() - 1);
				sb.append("]");
				AppLog.logDebug("GraphUtil", sb.toString());
				JSONObject seriesObject = new JSONObject();
				// An empty series list makes get(0) throw, which the catch turns into a null
				// return.
				seriesObject.put("label", list.get(0).getName()); // use first
																	// item
				seriesObject.put("data", new JSONArray(sb.toString()));
				dataArray.put(seriesObject);
			}
			chartData = loadChart(dataArray.toString(), selectedDuration, graphView);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return chartData;
	}

	public static void zoomIn2(WebView graphView) {
		graphView.loadUrl("javascript:zoomIn()");
	}

	public static void zoomOut2(WebView graphView) {
		graphView.loadUrl("javascript:zoomOut()");
	}
}
