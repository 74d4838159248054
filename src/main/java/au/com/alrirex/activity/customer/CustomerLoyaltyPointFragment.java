/*
 * Shows a customer's loyalty balance, point expiry, lifetime total, next reward and reward
 * history, and lets staff add or remove points and mark rewards redeemed. onCreateView takes the
 * customer from the host CustomerInfoActivity, wires the adjust dialog and the history adapter,
 * then calls refreshDisplay, which fills the text views and reloads the adapter. Point changes go
 * through the static adjustPoints, which turns earned points into LoyaltyReward rows and saves the
 * customer, and refreshDisplay runs after it to show the new state. The fragment, its dialogs and
 * the adapter share one Customer object, so a change made through one is seen by the others.
 */
package au.com.alrirex.activity.customer;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.activity.BaseFragment;
import au.com.alrirex.dao.CustomerDao;
import au.com.alrirex.dao.GoodsMasterMgr;
import au.com.alrirex.dao.LoyaltyRedeemMgr;
import au.com.alrirex.model.Customer;
import au.com.alrirex.model.Goods;
import au.com.alrirex.model.LoyaltyReward;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.AppConfig;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.widget.HeaderAlertDialogBuilder;
import au.com.alrirex.util.widget.MaterialIconButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.tapgroom.R;

/**
 * Expects CustomerInfoActivity as its host; the cast in onCreateView fails for any other activity.
 */
public class CustomerLoyaltyPointFragment extends BaseFragment {

	TextView currentPointView;
	TextView pointExpiryView;
	TextView lifetimePointView;
	TextView nextRewardView;
	TextView lastAcquireDateView;
	RewardHistoryAdapter rewardAdapter;
	/**
	 * Set from the host activity in onCreateView; every later method reads it, so each assumes
	 * onCreateView got past its null checks.
	 */
	private Customer customer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppLog.logDebug("CustomerLoyaltyPointFragment", "onCreateView");
		CustomerInfoActivity ownerActivity = (CustomerInfoActivity) getActivity();
		// Without a host or a customer the inherited rootView is returned as is, no views or
		// adapter are set up and refreshDisplay is not called.
		if (ownerActivity == null) {
			return rootView;
		}
		customer = ownerActivity.customer;
		if (customer == null) {
			return rootView;
		}

		rootView = inflater.inflate(R.layout.customer_loyalty_point, container, false);

		currentPointView = (TextView) rootView.findViewById(R.id.current_point);
		pointExpiryView = (TextView) rootView.findViewById(R.id.point_expiry);
		lifetimePointView = (TextView) rootView.findViewById(R.id.lifetime_point);
		nextRewardView = (TextView) rootView.findViewById(R.id.next_reward);
		lastAcquireDateView = (TextView) rootView.findViewById(R.id.last_point_acquire_date);

		MaterialIconButton adjustPointButton = (MaterialIconButton) rootView.findViewById(R.id.adjust_point);
		// The adjust button is disabled, not hidden, when the loyalty program is off.
		adjustPointButton.setEnabled(Preferences.isUseLoyaltyProgram());
		adjustPointButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(getActivity());

				LayoutInflater inflater = getActivity().getLayoutInflater();
				View dialogView = inflater.inflate(R.layout.loyalty_item_point, null);
				builder.setView(dialogView);

				final EditText pointInput = (EditText) dialogView.findViewById(R.id.point);
				pointInput.setText("");

				builder.setTitle(R.string.adjust_point);

				// Add applies the typed amount as is; an empty, unparsable or zero entry shows the
				// validation error instead of changing points.
				builder.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						if (!FormatUtil.isEmpty(pointInput) && FormatUtil.parseEditInteger(pointInput) != null && FormatUtil.parseEditInteger(pointInput) != 0) {
							adjustPoints(customer, FormatUtil.parseEditInteger(pointInput));
							// refreshDisplay re-reads the changed customer and reloads the reward
							// list, which then includes any rewards adjustPoints inserted.
							refreshDisplay();
						} else {
							showError(String.format(getString(R.string.msg_not_valid_common), getString(R.string.point)));
						}
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

				// Remove negates the typed amount, so entering 30 subtracts 30 points;
				// adjustPoints then floors the balance at zero.
				builder.setNeutralButton(R.string.remove, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (!FormatUtil.isEmpty(pointInput) && FormatUtil.parseEditInteger(pointInput) != null && FormatUtil.parseEditInteger(pointInput) != 0) {
							adjustPoints(customer, (FormatUtil.parseEditInteger(pointInput) * -1));
							refreshDisplay();
						} else {
							showError(String.format(getString(R.string.msg_not_valid_common), getString(R.string.point)));
						}
					}
				});
				builder.show();
			}
		});
		ListView rewardListView = (ListView) rootView.findViewById(R.id.reward_history);
		// The adapter loads its rewards in its constructor, so it exists before refreshDisplay
		// calls reloadRewards on it.
		rewardAdapter = new RewardHistoryAdapter(getActivity(), customer);
		rewardListView.setAdapter(rewardAdapter);

		refreshDisplay();
		return rootView;
	}

	/**
	 * Fills every point field from the in-memory customer and the loyalty preferences, then
	 * re-queries the reward history.
	 */
	private void refreshDisplay() {
		currentPointView.setText(FormatUtil.integerToString(customer.getCurrentPoint()));
		Date expiryDate = null;
		// Expiry is the last acquire date moved on by the configured number of calendar months, so
		// a setting of 6 gives a date six months after points were last changed; with expiry off
		// or no points the view shows not available.
		if ((Preferences.getLoyaltyPointExpiry() > 0) && (customer.getCurrentPoint() > 0)) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(customer.getLastPointAcquireDate());
			cal.add(Calendar.MONTH, Preferences.getLoyaltyPointExpiry());
			expiryDate = cal.getTime();
		}
		lifetimePointView.setText(FormatUtil.integerToString(customer.getLifetimePoint()));
		pointExpiryView.setText(expiryDate == null ? getString(R.string.not_available) : FormatUtil.formatDate(expiryDate));
		lastAcquireDateView.setText(FormatUtil.formatDate(customer.getLastPointAcquireDate()));
		String nextReward = null;
		// Discount rewards show the configured amount as a percent for rate discounts or as
		// currency otherwise, followed by the points each discount costs.
		if (Preferences.getLoyaltyRewardType() == AppConfig.REWARD_TYPE_DISCOUNT) {
			String discountType = (Preferences.getLoyaltyDiscountType() == AppConfig.DISCOUNT_TYPE_RATE) ?
					FormatUtil.formatPercent(Double.valueOf(Preferences.getLoyaltyDiscountAmount())) : FormatUtil.formatNumberWithCurrency(Double.valueOf(Preferences.getLoyaltyDiscountAmount()), true);
			nextReward = String.format(Locale.getDefault(), "%s %s (%d %s)",
					discountType, getString(R.string.discount), Preferences.getLoyaltyDiscountReqPoint(), getString(R.string.point));
		} else {
			nextReward = null;
			// For goods rewards the next reward is the first listed goods whose requirement
			// exceeds the current balance, which reads the list as ascending by requirement. If
			// the balance already meets every requirement, nextReward stays null and the view is
			// given null.
			List<Goods> goodsList = GoodsMasterMgr.listWithLoyaltyPoints();
			for (Goods goods : goodsList) {
				if (customer.getCurrentPoint() < goods.getLoyaltyPoint()) { // first reward not reached yet
					nextReward = String.format(Locale.getDefault(), "%s (%d %s)", goods.getName(), goods.getLoyaltyPoint(), getString(R.string.point));
					break;
				}
			}
		}
		nextRewardView.setText(nextReward);

		rewardAdapter.reloadRewards();
	}

	/**
	 * Lists the customer's LoyaltyReward rows and lets each non-expired one be toggled between
	 * redeemed and available.
	 */
	static class RewardHistoryAdapter extends BaseAdapter {

		LayoutInflater inflater;
		Context context;
		List<LoyaltyReward> rewards;
		Customer customer;

		public RewardHistoryAdapter(Context context, Customer customer) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.context = context;
			this.customer = customer;
			reloadRewards();
		}

		/**
		 * Re-queries by customer id and notifies the list; called from the constructor and from
		 * every refreshDisplay.
		 */
		public void reloadRewards() {
			rewards = LoyaltyRedeemMgr.listByCustomer(customer.getId());
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return rewards.size();
		}

		@Override
		public Object getItem(int position) {
			return rewards.get(position);
		}

		@Override
		public long getItemId(int position) {
			// A reward with no id reports 0.
			Integer rewardId = ((LoyaltyReward) getItem(position)).getId();
			return rewardId == null ? 0 : rewardId.longValue();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every field, the button state and the click listener are set
			// again for the current position.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.loyalty_reward_list_record, parent, false);
			}
			final LoyaltyReward reward = rewards.get(position);

			TextView pointView = (TextView) convertView.findViewById(R.id.point);
			TextView itemNameView = (TextView) convertView.findViewById(R.id.item_name);
			TextView acquireDateView = (TextView) convertView.findViewById(R.id.acquire_date);
			TextView redeemDateView = (TextView) convertView.findViewById(R.id.redeem_date);
			Button markAsRedeemedView = (MaterialIconButton) convertView.findViewById(R.id.mark_as_redeemed);
			markAsRedeemedView.setEnabled(Preferences.isUseLoyaltyProgram());
			markAsRedeemedView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(context);
					builder.setTitle(R.string.confirmation);
					builder.setMessage(context.getString(reward.isAvailable() ? R.string.mark_as_redeemed : R.string.revert_redeemed) + "?");

					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Goods rewards move stock: redeeming takes one unit out and reverting
							// puts it back, so repeated toggles balance out. Discount rewards are
							// created without a goods id and skip this step.
							if (reward.getGoodsId() != null) {
								Goods goods = GoodsMasterMgr.findById(reward.getGoodsId());
								if (reward.isAvailable()) {
									goods.setStock(goods.getStock() - 1);
								} else {
									goods.setStock(goods.getStock() + 1);
								}
								GoodsMasterMgr.update(goods);
							}
							// Both isAvailable() checks come before setRedeemDate, so they see the
							// state from before this toggle; redeeming stamps the current time and
							// reverting clears the date.
							if (reward.isAvailable()) {
								reward.setRedeemDate(new Date());
							}	else {
								reward.setRedeemDate(null);
							}
							LoyaltyRedeemMgr.update(reward);
							// Only this row's object changed, so the list is notified without a
							// re-query.
							notifyDataSetChanged();
						}
					});
					// Send message is offered only for rewards still available.
					if (reward.isAvailable()) {
						builder.setNegativeButton(R.string.send_message, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								RewardMessageFragment dialogFragment = RewardMessageFragment.newInstance(reward, customer);
								dialogFragment.show(((BaseActivity) context).getSupportFragmentManager(), "rewardMessageSendFragment");
							}
						});
					}
					builder.setNeutralButton(R.string.cancel, null);
					builder.show();
				}
			});
			pointView.setText(FormatUtil.integerToString(reward.getPoint()));

			itemNameView.setText(reward.getDisplayName());
			acquireDateView.setText(FormatUtil.formatDate(reward.getAcquireDate()));
			// Expired rewards show the expired label in place of a redeem date and hide the toggle
			// with INVISIBLE, which keeps its space in the row.
			redeemDateView.setText(reward.isExpired() ? context.getString(R.string.expired) : FormatUtil.formatDate(reward.getRedeemDate()));
			markAsRedeemedView.setVisibility(reward.isExpired() ? View.INVISIBLE : View.VISIBLE);
			// Background is light gray for expired, white for available and lighter gray
			// otherwise.
			int color = reward.isExpired() ? R.color.light_gray : reward.isAvailable() ? R.color.white : R.color.lighter_gray;
			convertView.setBackgroundColor(context.getResources().getColor(color));

			return convertView;
		}
	}

	/**
	 * Applies a point change, inserts a reward for each threshold the new balance reaches, and
	 * saves the customer. Returns null for a zero offset, otherwise the list of inserted rewards,
	 * which is empty for removals.
	 */
	public static List<LoyaltyReward> adjustPoints(Customer customer, int pointOffset) {
		if (pointOffset == 0) return null; // no adjustment
		int newPoint = customer.getCurrentPoint() + pointOffset;
		AppLog.logDebugFormatted("CustomerLoyaltyPointFragment", "adjust point original : %d offset: %d", customer.getCurrentPoint(), pointOffset);
		List<LoyaltyReward> reward;
		reward = new ArrayList<>();
		if (pointOffset > 0) { // +adjust point or add redeemable
			// Discount mode: each whole multiple of the required points in the new balance becomes
			// one discount reward and the remainder is kept. E.g. with 100 required, 80 held and
			// 150 added, newPoint is 230, two rewards are inserted and 30 remain. A requirement of
			// 0 or less falls through to the goods branch.
			if (Preferences.getLoyaltyRewardType() == AppConfig.REWARD_TYPE_DISCOUNT && Preferences.getLoyaltyDiscountReqPoint() > 0) {
				int loop = newPoint / Preferences.getLoyaltyDiscountReqPoint();
				for (int i = 0; i < loop; i++) {
					LoyaltyReward lr = new LoyaltyReward();
					lr.setCustomerId(customer.getId());
					lr.setPoint(Preferences.getLoyaltyDiscountReqPoint());
					if (Preferences.getLoyaltyDiscountType() == AppConfig.DISCOUNT_TYPE_RATE) {
						lr.setDiscountRate((double) Preferences.getLoyaltyDiscountAmount());
					} else {
						lr.setDiscountValue((double) Preferences.getLoyaltyDiscountAmount());
					}
					lr.setAcquireDate(new Date());
					LoyaltyRedeemMgr.insert(lr);
					reward.add(lr);
				}
				newPoint = newPoint % Preferences.getLoyaltyDiscountReqPoint();
			} else {
				// Goods mode: the balance is walked in cycles of max points, and in each cycle
				// every goods whose requirement lies above start and at or below end earns a
				// reward.
				List<Goods> list = GoodsMasterMgr.listWithLoyaltyPoints();
				if (list != null && list.size() > 0) {
					Integer max = list.get(list.size() - 1).getLoyaltyPoint(); // last item is taken as the biggest requirement
					int loop = newPoint / max;
					AppLog.logDebugFormatted("CustomerLoyaltyPointFragment", "adjust point max : %d loop : %d", max, loop);

					// E.g. goods at 10, 20 and 50, 45 held and 20 added: newPoint is 65 and loop
					// is 1; cycle 0 covers 45 to 50 and earns the 50 goods, cycle 1 covers 0 to 15
					// and earns the 10 goods, and 15 points remain.
					for (int i = 0; i <= loop; i++) { // points may span several reward cycles
						int start = 0;
						// Only the first cycle starts from the old balance, so thresholds already
						// passed are not rewarded again, and only the last cycle stops at the
						// remainder.
						if (i == 0) start = customer.getCurrentPoint();
						int end = max;
						if (i == loop) end = newPoint % max;
						for (Goods goods : list) {
							int loyaltyPoint = goods.getLoyaltyPoint();
							AppLog.logDebugFormatted("CustomerLoyaltyPointFragment", "adjust point check if creating LR : start %d < req %d <= end %d ?", start, loyaltyPoint, end);
							if (loyaltyPoint > start && loyaltyPoint <= end) {
								AppLog.logDebug("CustomerLoyaltyPointFragment", "adjust point creating lr");
								LoyaltyReward lr = new LoyaltyReward();
								lr.setCustomerId(customer.getId());
								lr.setPoint(loyaltyPoint);
								lr.setGoodsId(goods.getId());
								lr.setAcquireDate(new Date());
								LoyaltyRedeemMgr.insert(lr);
								reward.add(lr);
							}
						}
					}
					newPoint = newPoint % max;
				} else {
					// With no goods carrying a requirement the added points are not kept and the
					// balance becomes zero.
					newPoint = 0;
				}
			}
		} else { // remove points only, existing rewards are kept
			// The balance is floored at zero, e.g. 20 held minus 50 gives 0.
			newPoint = Math.max(newPoint, 0);
		}

		customer.setCurrentPoint(newPoint);
		// The acquire date is stamped on removals too, which moves the expiry shown by
		// refreshDisplay.
		customer.setLastPointAcquireDate(new java.util.Date());
		// Lifetime points follow the raw offset, including points turned into rewards, and are
		// also floored at zero.
		customer.setLifetimePoint(Math.max(customer.getLifetimePoint() + pointOffset, 0));
		CustomerDao.updateCustomer(customer);
		return reward;
	}
}
