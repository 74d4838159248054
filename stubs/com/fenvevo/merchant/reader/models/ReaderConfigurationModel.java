package com.fenvevo.merchant.reader.models;

/**
 * Stand-in for the card-reader SDK's merchant configuration. It comes from the vendor's account
 * service after login, which the stand-in has none of, so there is no support number.
 */
public final class ReaderConfigurationModel {
  public String getSupportPhoneNumber() {
    return "";
  }
}
