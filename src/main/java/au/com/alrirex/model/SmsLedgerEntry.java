/*
 * Records one change to an SMS balance: a signed delta, a balance, a time, a memo and a count of
 * failed messages, from which it derives the credit, the debit and the memo text.
 */
package au.com.alrirex.model;

import java.util.Date;

public class SmsLedgerEntry extends BaseEntity {

	private int delta;
	private int balance;
	private Date dateTime;
	private int failedCount;
	private String memo;

	/*
	 * getter
	 */
	public int getBalance() {
		return balance;
	}

	/**
	 * Splits the signed delta: a positive delta shows as credit and a negative one as debit. For
	 * example, a delta of -3 gives debit 3 and credit 0, and a delta of 0 gives 0 for both.
	 */
	public int getCredit() {
		return getDelta() > 0 ? getDelta() : 0;
	}

	public Date getDateTime() {
		return dateTime;
	}

	public int getDelta() {
		return delta;
	}

	public String getMemoText() {
		// With failures the memo gets a prefix; for example, 2 failures and the memo "Sent" give
		// "Failed : 2 msg. Sent". A null memo prints as "null" inside the prefix, but is returned
		// as null when there are no failures.
		if ( failedCount > 0){
			return String.format("Failed : %d msg. %s", failedCount, memo);
		}else{
			return memo;
		}
	}

	public int getDebit() {
		return getDelta() < 0 ? getDelta() * -1 : 0;
	}

	/*
	 * setter
	 */
	public void setBalance(int balance) {
		this.balance = balance;
	}

	public void setDateTime(Date date) {
		this.dateTime = date;
	}

	public void setDelta(int delta) {
		this.delta = delta;
	}

	public void setFailedCount(int failedCount) {
		this.failedCount = failedCount;
	}
}
