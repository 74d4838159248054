/* Stand-in for the Square Point of Sale API SDK (com.squareup.sdk.pos), which the registry does
 * not serve: only the members this app calls. It hands a charge to the Square Point of Sale app
 * by an Intent and reads its answer back; with no such app installed the charge can not start. */
package com.squareup.sdk.pos;

/** The ISO 4217 currencies the app offers for card payments. */
public enum CurrencyCode {
    AUD, BGN, BRL, CAD, CHF, CLP, CZK, DKK, EUR, GBP, HKD, HUF, ILS, JPY, MXN, MYR, NOK, NZD, PHP, PLN,
    RON, SEK, SGD, THB, USD
}
