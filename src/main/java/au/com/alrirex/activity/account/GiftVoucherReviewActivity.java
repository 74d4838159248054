/*
 * Reviews gift vouchers over a date range, showing summary and list fragments over the list that
 * `loadData` fills.
 */
package au.com.alrirex.activity.account;

import java.util.Date;
import java.util.List;

import au.com.alrirex.activity.DateRangeActivity;
import au.com.alrirex.dao.GiftVoucherDao;
import au.com.alrirex.model.GiftVoucher;

import net.tapgroom.R;

public class GiftVoucherReviewActivity extends DateRangeActivity {

	List<GiftVoucher> vouchers;

	@Override
	protected void initLayout() {
		setTitle(R.string.gift_voucher);
		setCommonLayout(R.layout.gift_voucher_review);
		// The default date term is applied before the fragments are set up.
		applyDefaultTerm();
		//setup fragments
		setupFragments(new GiftVoucherReviewSummaryFragment(), new GiftVoucherReviewListFragment(), R.id.gift_voucher_review_summary, R.id.gift_voucher_review_list, getString(R.string.summary), getString(R.string.list));
	}

	@Override
	protected void loadData(Date start, Date end) {
		// The result is stored in `vouchers`, replacing the previous list.
		vouchers = GiftVoucherDao.findByPeriod(start, end, true);

    }
}
