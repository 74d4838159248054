/*
 * Carries one checkout request. The nested Builder gathers the total, tip, currency, an outside
 * transaction id and the receipt contacts, and build copies them unchanged into the object; a
 * field that was never set stays null, and in this stub only toString reads the values.
 */
package com.fenvevo.merchant.reader.api;

import java.math.BigDecimal;

/** Stand-in for the card-reader SDK's payment request: amount, currency and receipt contacts. */
public final class SumUpPayment {
  /** Merchant currencies, as the reader's money formatting names them. */
  public enum Currency {
    AUD, BGN, BRL, CAD, CHF, CLP, COP, CZK, DKK, EUR, GBP, HKD, HUF, ILS, JPY, MXN, MYR, NOK, NZD, PHP,
    PLN, RON, SEK, SGD, THB, USD
  }

  private final BigDecimal total;
  private final BigDecimal tip;
  private final Currency currency;
  private final String foreignTransactionId;
  private final String receiptEmail;
  private final String receiptSMS;

  private SumUpPayment(Builder builder) {
    total = builder.total;
    tip = builder.tip;
    currency = builder.currency;
    foreignTransactionId = builder.foreignTransactionId;
    receiptEmail = builder.receiptEmail;
    receiptSMS = builder.receiptSMS;
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override public String toString() {
    return "SumUpPayment{total=" + total + ", tip=" + tip + ", currency=" + currency
        + ", foreignTransactionId=" + foreignTransactionId + ", receiptEmail=" + receiptEmail
        + ", receiptSMS=" + receiptSMS + "}";
  }

  public static final class Builder {
    private BigDecimal total;
    private BigDecimal tip;
    private Currency currency;
    private String foreignTransactionId;
    private String receiptEmail;
    private String receiptSMS;

    public Builder total(BigDecimal total) {
      this.total = total;
      return this;
    }

    public Builder tip(BigDecimal tip) {
      this.tip = tip;
      return this;
    }

    public Builder currency(Currency currency) {
      this.currency = currency;
      return this;
    }

    public Builder foreignTransactionId(String id) {
      this.foreignTransactionId = id;
      return this;
    }

    public Builder receiptEmail(String email) {
      this.receiptEmail = email;
      return this;
    }

    public Builder receiptSMS(String phoneNumber) {
      this.receiptSMS = phoneNumber;
      return this;
    }

    public SumUpPayment build() {
      return new SumUpPayment(this);
    }
  }
}
