package au.com.alrirex.activity.account;

import au.com.alrirex.activity.DateRangeActivity;
import au.com.alrirex.dao.CommissionMgr;
import au.com.alrirex.model.SaleItem;

import java.util.Date;
import java.util.List;
import java.util.Map;

import net.tapgroom.R;

/**
 * Commission review over a date range: a summary per stylist and a detail list for one stylist.
 * Both tabs read the two maps, keyed by stylist id, which each loadData call replaces.
 */
public class CommissionReviewActivity extends DateRangeActivity {

	/** service commission items per stylist */
	Map<Integer, List<SaleItem>> summaries;
	/** goods commission items per stylist */
	Map<Integer, List<SaleItem>> details;

	@Override
	protected void initLayout() {
		setTitle(R.string.commission);
		setCommonLayout(R.layout.commission_review_main);
		applyDefaultTerm();
		setupFragments(new CommissionReviewSummaryFragment(), new CommissionReviewDetailFragment(), R.id.commission_review_summary, R.id.commission_review_detail, getString(R.string.summary), getString(R.string.detail));
	}

	@Override
	protected void loadData(Date start, Date end) {
		summaries = CommissionMgr.serviceCommissions(start, end);
		details = CommissionMgr.goodsCommissions(start, end);
	}

	/**
	 * Shows the detail list for the stylist tapped on the summary. On a phone the pager moves to
	 * the detail page first.
	 */
	void showDetailTab(Integer stylistId) {
		if (viewPager != null) {
			viewPager.setCurrentItem(1, true);
		}
		((CommissionReviewDetailFragment) detailFragment).setSelectedStylist(stylistId);
	}
}
