/* Stand-in for the Epson epsonio device finder (com.epson.epsonio), which the registry does not
 * serve: only the members this app calls. It runs no network or Bluetooth discovery, so a search
 * finds no printer; the address is typed in instead. */
package com.epson.epsonio;

import android.content.Context;

public class Finder {
    public static final int DEVTYPE_TCP = 257;
    public static final int DEVTYPE_BLUETOOTH = 258;

    private static boolean started;

    public static synchronized void start(Context context, int deviceType, String option) throws EpsonIoException {
        if (context == null || (deviceType != DEVTYPE_TCP && deviceType != DEVTYPE_BLUETOOTH)) {
            throw new EpsonIoException(EpsonIoException.ERR_PARAM);
        }
        if (started) throw new EpsonIoException(EpsonIoException.ERR_ILLEGAL);
        started = true;
    }

    public static synchronized void stop() throws EpsonIoException {
        if (!started) throw new EpsonIoException(EpsonIoException.ERR_ILLEGAL);
        started = false;
    }

    public static synchronized DeviceInfo[] getDeviceInfoList(int filter) throws EpsonIoException {
        if (!started) throw new EpsonIoException(EpsonIoException.ERR_ILLEGAL);
        return new DeviceInfo[0];
    }
}
