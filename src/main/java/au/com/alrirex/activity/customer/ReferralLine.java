package au.com.alrirex.activity.customer;

/**
 * One connector line of the referral map, from the referrer's cell to the referred customer's cell.
 */
public class ReferralLine {

	public float startX;
	public float startY;
	public float endX;
	public float endY;

	public ReferralLine(float startX, float startY, float endX, float endY) {
		this.startX = startX;
		this.startY = startY;
		this.endX = endX;
		this.endY = endY;
	}
}
