/*
 * Formats money amounts as currency strings and rounds BigDecimal amounts to a currency's display
 * precision. Every formatting path goes through getNumberFormat, which builds a currency formatter
 * for the default locale, fixes its fraction digits and caches it in CURRENCY_MAP. formatAmount
 * then patches that formatter's output, swapping in a symbol from getFallbackCurrencySymbol when
 * only a placeholder or the raw code came out. getNumberOfMinorDigits is a separate fixed table
 * that never consults the formatters.
 */
package com.fenvevo.merchant.reader.util;

import android.os.Build;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;

/**
 * Utilities to format the money amounts correctly.
 */
public class LocalMoneyFormatUtils {
    public static final String ISO_CODE_BGN = "BGN";
    private static final int DECIMAL_PLACES = 2;
    private static final int NO_DECIMAL_PLACES = 0;
    /**
     * Filled lazily by getNumberFormat and keyed by the exact code string passed in. The same
     * instance is handed to every later caller, so changing its settings changes all later output
     * for that code.
     */
    public static final HashMap<String, NumberFormat> CURRENCY_MAP = new HashMap<>();
    public static final String ISO_CODE_BIF = "BIF";
    public static final String ISO_CODE_BRL = "BRL";
    public static final String ISO_CODE_CLP = "CLP";
    public static final String ISO_CODE_COP = "COP";
    public static final String ISO_CODE_CZK = "CZK";
    public static final String ISO_CODE_DJF = "DJF";
    public static final String ISO_CODE_DKK = "DKK";
    public static final String ISO_CODE_EUR = "EUR";
    public static final String ISO_CODE_GBP = "GBP";
    public static final String ISO_CODE_GNF = "GNF";
    public static final String ISO_CODE_HUF = "HUF";
    public static final String ISO_CODE_JPY = "JPY";
    public static final String ISO_CODE_KMF = "KMF";
    public static final String ISO_CODE_KRW = "KRW";
    public static final String ISO_CODE_MGA = "MGA";
    public static final String ISO_CODE_NOK = "NOK";
    public static final String ISO_CODE_PLN = "PLN";
    public static final String ISO_CODE_PYG = "PYG";
    public static final String ISO_CODE_RON = "RON";
    public static final String ISO_CODE_RWF = "RWF";
    public static final String ISO_CODE_SEK = "SEK";
    public static final String ISO_CODE_UGX = "UGX";
    public static final String ISO_CODE_USD = "USD";
    public static final String ISO_CODE_VND = "VND";
    public static final String ISO_CODE_VUV = "VUV";
    public static final String ISO_CODE_XAF = "XAF";
    public static final String ISO_CODE_XOF = "XOF";
    public static final String ISO_CODE_XPF = "XPF";

    public static String formatAmount(final BigDecimal amount, final String currencyCode) {
        // A null amount formats as zero. The value passes through double, so BigDecimal precision
        // beyond a double is not kept.
        final double amountAsDouble = (amount == null) ? 0.0 : amount.doubleValue();

        return formatAmount(amountAsDouble, currencyCode);
    }

    public static String formatAsNegativeAmount(final double amount, final String currencyCode) {
        // Prefixes the escaped sign character and a space to the normal formatting of the amount
        // as given.
        return String.format("\u2212 %s", formatAmount(amount, currencyCode));
    }

    public static String getCurrencySymbol(String isoCurrencyCode) {
        // Reads the symbol from the Currency set on the cached formatter, falling back to the ISO
        // code when it is null.
        final String currencySymbol = getNumberFormat(isoCurrencyCode).getCurrency().getSymbol();

        return currencySymbol != null ? currencySymbol : isoCurrencyCode;
    }

    public static int getDecimalPlaces(final String isoCurrencyCode) {
        // Returns the digits getNumberFormat fixed: 0 for CLP, HUF and COP, and 2 for every other
        // code.
        return getNumberFormat(isoCurrencyCode).getMinimumFractionDigits();
    }

    private static String getFallbackCurrencySymbol(final String isoCurrencyCode,
                                                    final double amount) {
        // Used only when the formatter's output still holds the placeholder or the ISO code. Codes
        // not listed return themselves, so the replacement in formatAmount leaves the text as it
        // was.
        switch (isoCurrencyCode) {
            case ISO_CODE_BGN:
                return "\u043b\u0432.";
            case ISO_CODE_BRL:
                return "R$";
            case ISO_CODE_CLP:
            case ISO_CODE_COP:
            case ISO_CODE_USD:
                return "$";
            case ISO_CODE_CZK:
                return "K\u010d";
            case ISO_CODE_DKK:
                return "kr.";
            case ISO_CODE_EUR:
                return "\u20ac";
            case ISO_CODE_GBP:
                return "\u00a3";
            case ISO_CODE_HUF:
                return "Ft";
            case ISO_CODE_PLN:
                return "z\u0142";
            case ISO_CODE_SEK:
            case ISO_CODE_NOK:
                return "kr";
            case ISO_CODE_RON:
                // The word depends on the amount: 2.5 gives "Lei", while 1.0 or 0.5 gives "Leu".
                return amount > 1 ? "Lei" : "Leu";
            default:
                return isoCurrencyCode;
        }
    }

    public static NumberFormat getNumberFormat(final String isoCurrencyCode) {
        // An empty code is rejected here, while a null code fails first with a
        // NullPointerException from isEmpty.
        if (isoCurrencyCode.isEmpty()) {
            throw new IllegalArgumentException("Currency code can not be empty");
        }
        NumberFormat currencyFormat = CURRENCY_MAP.get(isoCurrencyCode);

        if (currencyFormat == null) {
            Locale locale = Locale.getDefault();

            // On API 18 the locale is cut down to its language alone, dropping country and
            // variant.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
                locale = new Locale(locale.getLanguage());
            }
            currencyFormat = NumberFormat.getCurrencyInstance(locale);

            int fractionDigits = DECIMAL_PLACES;

            // The comparison ignores case, so "clp" also gets zero digits, while the cache key
            // keeps the caller's spelling.
            if (isoCurrencyCode.equalsIgnoreCase(ISO_CODE_CLP) ||
                    isoCurrencyCode.equalsIgnoreCase(ISO_CODE_HUF) ||
                    isoCurrencyCode.equalsIgnoreCase(ISO_CODE_COP)) {
                fractionDigits = NO_DECIMAL_PLACES;
            }

            // Min and max are equal, so exactly that many digits always show; for example, 12.5 in
            // EUR prints with two decimals.
            currencyFormat.setMinimumFractionDigits(fractionDigits);
            currencyFormat.setMaximumFractionDigits(fractionDigits);
            // Currency.getInstance throws IllegalArgumentException for an unknown code, and then
            // nothing is cached.
            currencyFormat.setCurrency(Currency.getInstance(isoCurrencyCode));

            CURRENCY_MAP.put(isoCurrencyCode, currencyFormat);
        }

        return currencyFormat;
    }

    public static int getNumberOfMinorDigits(final String isoCurrencyCode) {
        // Matched case-sensitively: the listed codes have no minor unit, and any other string,
        // including unknown ones, gets 2. For example, JPY gives 0 here while getDecimalPlaces
        // gives 2.
        switch (isoCurrencyCode) {
            case ISO_CODE_BIF:
            case ISO_CODE_CLP:
            case ISO_CODE_DJF:
            case ISO_CODE_GNF:
            case ISO_CODE_JPY:
            case ISO_CODE_KMF:
            case ISO_CODE_KRW:
            case ISO_CODE_MGA:
            case ISO_CODE_PYG:
            case ISO_CODE_RWF:
            case ISO_CODE_UGX:
            case ISO_CODE_VND:
            case ISO_CODE_VUV:
            case ISO_CODE_XAF:
            case ISO_CODE_XOF:
            case ISO_CODE_XPF:
                return 0;
            default:
                return 2;
        }
    }

    public static BigDecimal roundAmount(BigDecimal value, String isoCurrencyCode) {
        // With HALF_UP, 12.345 in EUR becomes 12.35 and 12.5 in CLP becomes 13.
        final int decimalPlaces = getDecimalPlaces(isoCurrencyCode);

        return roundAmount(value, decimalPlaces);
    }

    public static String formatAmount(final double amount, final String isoCurrencyCode) {
        final NumberFormat moneyFormatter = getNumberFormat(isoCurrencyCode);
        String formattedAmount = moneyFormatter.format(amount);

        if (formattedAmount.contains(":")) {
            formattedAmount = formattedAmount.replace(":", ",");
        }

        // Currency symbol override
        if (formattedAmount.contains("\u00a4") || formattedAmount.contains(isoCurrencyCode)) {
            final String fallbackSymbol = getFallbackCurrencySymbol(isoCurrencyCode, amount);

            if (formattedAmount.contains("\u00a4")) {
                formattedAmount = formattedAmount.replace("\u00a4", fallbackSymbol);
            } else {
                formattedAmount = formattedAmount.replace(isoCurrencyCode, fallbackSymbol);
            }
        }

        if (isoCurrencyCode.equalsIgnoreCase(ISO_CODE_BRL)) {
            // Rewrites "BR$" to "R$" whichever branch above produced the text.
            formattedAmount = formattedAmount.replace("BR$", "R$");
        }

        return formattedAmount;
    }

    public static BigDecimal roundAmount(BigDecimal value, int decimalPlaces) {
        // Null gives BigDecimal.ZERO at scale 0, not at the requested scale.
        if (null == value) {
            return BigDecimal.ZERO;
        }
        return value.setScale(decimalPlaces, RoundingMode.HALF_UP);
    }
}
