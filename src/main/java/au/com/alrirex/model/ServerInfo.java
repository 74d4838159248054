/*
 * Carries values reported by a server: two version numbers and the server's clock.
 */
package au.com.alrirex.model;

import java.util.Date;

public class ServerInfo extends BaseEntity {
	
	private int mustVersion;
	private int recommendVersion;
	private long serverTime;

	public int getMustVersion() {
		return mustVersion;
	}

	public int getRecommendVersion() {
		return recommendVersion;
	}

	/**
	 * Wraps serverTime as a Date, which treats it as milliseconds since the epoch; an unset time
	 * gives the epoch itself.
	 */
	public Date getServerDate() {
		return new Date(getServerTime());
	}
	
	public long getServerTime() {
		return serverTime;
	}

	public void setMustVersion(int mustVersion) {
		this.mustVersion = mustVersion;
	}

	public void setRecommendVersion(int recommendVersion) {
		this.recommendVersion = recommendVersion;
	}

	public void setServerTime(long serverTime) {
		this.serverTime = serverTime;
	}

	private static final long serialVersionUID = -6386464594487246286L;

}
