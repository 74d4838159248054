/* Stand-in for the Epson ePOS-Print SDK (com.epson.eposprint), which the registry does not
 * serve: only the members this app calls. */
package com.epson.eposprint;

/**
 * Carries an error code with printer and battery status; the one-argument constructor sets both
 * statuses to 0.
 */
public class EposException extends Exception {
    public static final int SUCCESS = 0;
    public static final int ERR_PARAM = 1;
    public static final int ERR_CONNECT = 2;
    public static final int ERR_TIMEOUT = 3;
    public static final int ERR_ILLEGAL = 5;
    public static final int ERR_FAILURE = 255;

    private final int errorStatus;
    private final int printerStatus;
    private final int batteryStatus;

    public EposException(int errorStatus) {
        this(errorStatus, 0, 0);
    }

    public EposException(int errorStatus, int printerStatus, int batteryStatus) {
        super("ePOS-Print error " + errorStatus);
        this.errorStatus = errorStatus;
        this.printerStatus = printerStatus;
        this.batteryStatus = batteryStatus;
    }

    public int getErrorStatus() {
        return errorStatus;
    }

    public int getPrinterStatus() {
        return printerStatus;
    }

    public int getBatteryStatus() {
        return batteryStatus;
    }
}
