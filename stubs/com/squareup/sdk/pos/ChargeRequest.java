/* Stand-in for the Square Point of Sale API SDK (com.squareup.sdk.pos), which the registry does
 * not serve: only the members this app calls. It hands a charge to the Square Point of Sale app
 * by an Intent and reads its answer back; with no such app installed the charge can not start. */
package com.squareup.sdk.pos;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class ChargeRequest {

    public enum TenderType {
        CARD, CARD_ON_FILE, CASH, OTHER
    }

    public enum ErrorCode {
        NOT_LOGGED_IN, TRANSACTION_CANCELED, UNEXPECTED
    }

    public static final class Success {
        public final String clientTransactionId;
        public final String serverTransactionId;

        Success(String clientTransactionId, String serverTransactionId) {
            this.clientTransactionId = clientTransactionId;
            this.serverTransactionId = serverTransactionId;
        }
    }

    public static final class Error {
        public final ErrorCode code;
        public final String debugDescription;

        Error(ErrorCode code, String debugDescription) {
            this.code = code;
            this.debugDescription = debugDescription;
        }
    }

    public static final class Builder {
        private final int totalAmount;
        private final CurrencyCode currencyCode;
        private Set<TenderType> tenderTypes = EnumSet.allOf(TenderType.class);
        private long autoReturnMillis;

        /** The amount is in the currency's smallest unit. */
        public Builder(int totalAmount, CurrencyCode currencyCode) {
            if (totalAmount < 0 || currencyCode == null) {
                throw new IllegalArgumentException("a positive amount and a currency are required");
            }
            this.totalAmount = totalAmount;
            this.currencyCode = currencyCode;
        }

        public Builder autoReturn(long timeout, TimeUnit unit) {
            autoReturnMillis = unit.toMillis(timeout);
            return this;
        }

        public Builder restrictTendersTo(Collection<TenderType> tenderTypes) {
            if (tenderTypes.isEmpty()) throw new IllegalArgumentException("tenderTypes can not be empty");
            this.tenderTypes = EnumSet.copyOf(tenderTypes);
            return this;
        }

        public ChargeRequest build() {
            return new ChargeRequest(this);
        }
    }

    final int totalAmount;
    final CurrencyCode currencyCode;
    final Set<TenderType> tenderTypes;
    final long autoReturnMillis;

    private ChargeRequest(Builder builder) {
        totalAmount = builder.totalAmount;
        currencyCode = builder.currencyCode;
        tenderTypes = builder.tenderTypes;
        autoReturnMillis = builder.autoReturnMillis;
    }
}
