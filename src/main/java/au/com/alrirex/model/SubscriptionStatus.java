/*
 * Holds the result of a subscription check: order id, code, and purchase, expiry, auto-resume and
 * server times as epoch milliseconds. It also keeps a renewal flag, payment state, cancel reason
 * and any error from the check. The getters wrap the millisecond values as Date objects, and
 * buildReport prints every field declared here except serverError as one multi-line text.
 */
package au.com.alrirex.model;

import java.util.Date;

public class SubscriptionStatus extends BaseEntity {
    private static final long serialVersionUID = 8018588721177342454L;

    private String code;
    /**
     * All long times are milliseconds since the epoch, as taken by new Date(long), and they are 0
     * when never set.
     */
    private long autoResumeTime;
    private String orderId;
    private long purchaseTime;
    private long expireTime;
    private long serverTime;
    private boolean renewing;
    private int paymentState;
    private int cancelReason;

    private Exception serverError;

    /**
     * Lines come in a fixed order, each ending with a newline. Times are shown as dates, and the
     * expire, auto-resume and server times also as raw numbers. A time of 0 prints as the epoch
     * date, not as empty.
     */
    public String buildReport() {
        StringBuffer sb = new StringBuffer();
        sb.append("Subscription Server Check: ").append("\n")
                .append("code      \u2202       - ").append(code).append("\n")
                .append("orderId    \t\t - ").append(orderId).append("\n")
                .append("PurchaseDate     - ").append(new Date(purchaseTime)).append("\n")
                .append("expireTime       - ").append(expireTime).append("\n")
                .append("expireDate       - ").append(new Date(expireTime)).append("\n")
                .append("autoResumeTime   - ").append(autoResumeTime).append("\n")
                .append("autoResumeDate   - ").append(new Date(autoResumeTime)).append("\n")
                .append("serverTime       - ").append(serverTime).append("\n")
                .append("serverDate       - ").append(new Date(serverTime)).append("\n")
                .append("renewing         - ").append(renewing).append("\n")
                .append("paymentState     - ").append(paymentState).append("\n")
                .append("cancelReason     - ").append(cancelReason).append("\n")
        ;
        return sb.toString();
    }

    public Date getAutoResumeDate() {
        // Zero or negative means there is no auto-resume time, so null is returned instead of an
        // epoch date.
        if ( autoResumeTime <= 0 ) return null;
        return new Date(autoResumeTime);
    }

    public int getCancelReason() {
        return cancelReason;
    }

    public String getCode() {
        return code;
    }

    public Date getExpireDate() {
        // Unlike getAutoResumeDate there is no check here: an unset expireTime of 0 gives the
        // epoch, not null.
        return new Date(expireTime);
    }

    public String getOrderId() {
        return orderId;
    }

    public int getPaymentState() {
        return paymentState;
    }

    public Date getPurchaseDate() {
        return new Date(purchaseTime);
    }

    public Exception getServerError() {
        return serverError;
    }

    public boolean isRenewing() {
        return renewing;
    }

    public void setAutoResumeTime(long autoResumeTime) {
        this.autoResumeTime = autoResumeTime;
    }

    public void setCancelReason(int cancelReason) {
        this.cancelReason = cancelReason;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setPaymentState(int paymentState) {
        this.paymentState = paymentState;
    }

    public void setPurchaseTime(long purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    public void setRenewing(boolean renewing) {
        this.renewing = renewing;
    }

    public void setServerError(Exception serverError) {
        this.serverError = serverError;
    }

    public void setServerTime(long serverTime) {
        this.serverTime = serverTime;
    }
}
