/*
 * Shows the review totals: sale, tax, tip, net, voucher-adjusted sale and one list row per payment
 * method with a nonzero amount. setupFragment starts SummaryTask, which reads the hosting
 * activity's payments in the background, then fills the views on the main thread and dismisses the
 * progress it showed in onPreExecute. The task holds the fragment and activity only through weak
 * references and checks them at each stage, so a fragment closed mid-run is not drawn into.
 */
package au.com.alrirex.activity.account;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.activity.BaseFragment;
import au.com.alrirex.activity.DateRangeActivity;
import au.com.alrirex.activity.DateRangeActivity.RefreshTarget;
import au.com.alrirex.dao.PaymentMethodMgr;
import au.com.alrirex.model.Invoice;
import au.com.alrirex.model.PaymentMethod;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.CommonUtil;
import au.com.alrirex.util.Preferences;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.tapgroom.R;

public class PaymentReviewSummaryFragment extends BaseFragment {

	private TextView netTotalView;
	private TextView gstView;
	private TextView saleView;
	private TextView tipView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.payment_review_summary, container, false);
		netTotalView = (TextView) rootView.findViewById(R.id.total_net);
		gstView = (TextView) rootView.findViewById(R.id.total_gst);
		saleView = (TextView) rootView.findViewById(R.id.total_sale);
		tipView = (TextView) rootView.findViewById(R.id.total_tip);
		// With tips off, the tip label and value are hidden and the redeem adjustment cell spans
		// two columns with weight 2 to take their place.
		if ( !Preferences.isTipEnabledFlg() ) {
			rootView.findViewById(R.id.tip_label).setVisibility(View.GONE);
			tipView.setVisibility(View.GONE);
			TextView adjustView = ((TextView) rootView.findViewById(R.id.redeem_adjust));
			TableRow.LayoutParams layoutParams = (TableRow.LayoutParams) adjustView.getLayoutParams();
			layoutParams.span = 2;
			layoutParams.weight = 2;
			adjustView.setLayoutParams(layoutParams);
		}
		// set refresh target category..
		if (getActivity() != null) {
			((DateRangeActivity) getActivity()).setRefreshTarget(RefreshTarget.SUMMARY);
		}

		return rootView;
	}

	@Override
	public void setupFragment() {
		AppLog.logDebug("PaymentReviewSummaryFragment", "showSummary : start");
		new SummaryTask(this).execute();
	}

	/**
	 * Totals are fields because doInBackground computes them and onPostExecute reads them; each
	 * run creates a new task, so every run starts its totals at 0.
	 */
	private static class SummaryTask extends AsyncTask<Void, Void, Void> {
		double totalSale = 0;
		double totalGst = 0;
		double totalTip = 0;
		double totalRedeem = 0;
		List<Map<String, Double>> rows;
		private WeakReference<PaymentReviewSummaryFragment> fragmentRef;
		/**
		 * Set only in onPreExecute while the activity is alive; onPostExecute uses it to dismiss
		 * progress when the fragment is gone.
		 */
		private WeakReference<BaseActivity> activityRef;

		SummaryTask(PaymentReviewSummaryFragment fragment) {
			fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		protected Void doInBackground(Void... params) {
			PaymentReviewSummaryFragment fragment = fragmentRef.get();
			PaymentReviewActivity activity = (fragment == null) ? null : (PaymentReviewActivity) fragment.getActivity();
			// Computes nothing when the activity is gone or finishing.
			if (activity == null || activity.isFinishing())
				return null;
			List<Invoice> payments = activity.payments;
			// total payment per payment type.
			Map<String, Double> totalPerPaymentType = new LinkedHashMap<String, Double>();

			// start every listed payment method at 0
			List<PaymentMethod> paymentMethods = PaymentMethodMgr.listAll();
			// Every method from PaymentMethodMgr.listAll starts at 0 under its id string; the
			// LinkedHashMap keeps that order for the rows, and codes not among the seeded ids are
			// added after them.
			for (PaymentMethod type : paymentMethods) {
				totalPerPaymentType.put(type.getId().toString(), (double) 0);
			}

			// summarize
			for (Invoice each : payments) {
				double a = each.getSumGross();
				totalSale += a;
				totalGst += each.getSumTax();
				totalTip += each.getSumBookingTip();
				totalRedeem += each.getSumVoucherRedeem();
				// sum payment 2 first
				if (each.getSalesForPayment2() != 0 && each.getPaymentMethod2() != null && !CommonUtil.isEmpty(each.getPaymentMethod2().getName())) {
					double s2 = totalPerPaymentType.get(each.getPaymentTypeCode2()) == null ? 0 : totalPerPaymentType.get(each.getPaymentTypeCode2());
					totalPerPaymentType.put(each.getPaymentTypeCode2(), s2 + each.getSalesForPayment2());
				}

				double s1 = totalPerPaymentType.get(each.getPaymentTypeCode()) == null ? 0 : totalPerPaymentType.get(each.getPaymentTypeCode());
				// The first method gets the rest: gross 100, second method 30 and voucher 20 give
				// 50 to the first method and 30 to the second, while totalRedeem gains 20.
				totalPerPaymentType.put(each.getPaymentTypeCode(), s1 + a - each.getSalesForPayment2() - each.getSumVoucherRedeem());
				AppLog.logDebugFormatted("PaymentReviewSummaryFragment", "sum for %s is %f (%f : %f)",
						each.getPaymentTypeCode(), s1 + a - each.getSalesForPayment2() - each.getSumVoucherRedeem(),
						a, each.getSumVoucherRedeem());
			}

			// prepare drawing
			rows = new ArrayList<Map<String, Double>>();

			for (String paymentTypeId : totalPerPaymentType.keySet()) {
				// ignore if amount is 0 for the payment type
				AppLog.logDebugFormatted("PaymentReviewSummaryFragment", "paymentType : %s", paymentTypeId);
				// A null code, or a total of exactly 0, produces no row.
				if ( paymentTypeId == null || totalPerPaymentType.get(paymentTypeId) == null || totalPerPaymentType.get(paymentTypeId) == 0 ) {
					continue;
				}
				Map<String, Double> row = new HashMap<String, Double>();
				// Keys are parsed back into integer ids to look up the method's name; each row is
				// a single-entry map from that name to its total.
				PaymentMethod at = PaymentMethodMgr.findById(CommonUtil.parseInteger(paymentTypeId));
				row.put(at.getName(), totalPerPaymentType.get(paymentTypeId));
				rows.add(row);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			PaymentReviewSummaryFragment fragment = fragmentRef.get();
			// Nothing is drawn if the fragment was released, is being removed, or has no activity;
			// only the progress is dismissed.
			if (fragment == null || fragment.isRemoving() || fragment.getActivity() == null) {
				BaseActivity activity = (activityRef != null) ? activityRef.get() : null;
				if ((activity != null) && !activity.isFinishing()) {
					activity.dismissProgress();
				}
				return;
			}

			((ListView) fragment.rootView.findViewById(R.id.payment_type_sale_list)).setAdapter(
					new PaymentTypeSummaryAdapter(fragment.getActivity(), rows));

			// Net is sale less tax and tip, e.g. sale 110, tax 10 and tip 5 give 95; the real sale
			// below is sale less voucher redemptions.
			fragment.netTotalView.setText(CommonUtil.formatNumber(totalSale - totalGst - totalTip));
			fragment.gstView.setText(CommonUtil.formatNumber(totalGst));
			fragment.tipView.setText(CommonUtil.formatNumber(totalTip));
			fragment.saleView.setText(CommonUtil.formatNumber(totalSale));
			fragment.saleView.setTextColor(fragment.getResources().getColor(R.color.accountTotal_white));

			((TextView) fragment.rootView.findViewById(R.id.real_sale)).setText(CommonUtil.formatNumber(totalSale - totalRedeem));
			((TextView) fragment.rootView.findViewById(R.id.redeem_adjust)).setText(
					fragment.getString(R.string.redeem_adjust, CommonUtil.formatNumber(totalRedeem)));
			AppLog.logDebug("PaymentReviewSummaryFragment", "showSummary : end");
			((BaseActivity) fragment.getActivity()).dismissProgress();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			PaymentReviewSummaryFragment fragment = fragmentRef.get();
			// Progress is shown and the activity remembered only while the fragment still has a
			// live activity.
			if (fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
				((BaseActivity) fragment.getActivity()).showProgress();
				activityRef = new WeakReference<>((BaseActivity) fragment.getActivity());
			}
		}
	}

}
