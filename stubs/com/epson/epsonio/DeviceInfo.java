/* Stand-in for the Epson epsonio device finder (com.epson.epsonio), which the registry does not
 * serve: only the members this app calls. */
package com.epson.epsonio;

public class DeviceInfo {
    private final int deviceType;
    private final String printerName;
    private final String deviceName;

    public DeviceInfo(int deviceType, String printerName, String deviceName) {
        this.deviceType = deviceType;
        this.printerName = printerName;
        this.deviceName = deviceName;
    }

    public String getPrinterName() {
        return printerName;
    }

    /** The address to open the printer at. */
    public String getDeviceName() {
        return deviceName;
    }
}
