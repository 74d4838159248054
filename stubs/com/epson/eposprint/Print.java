/* Stand-in for the Epson ePOS-Print SDK (com.epson.eposprint), which the registry does not
 * serve: only the members this app calls. A network printer is reached on its raw printing port
 * (TCP 9100) and gets the builder's ESC/POS bytes; the stand-in has no Bluetooth link, so a
 * Bluetooth printer can not be opened. */
package com.epson.eposprint;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class Print {
    public static final int DEVTYPE_TCP = 0;
    public static final int DEVTYPE_BLUETOOTH = 1;

    public static final int ST_OFF_LINE = 8;

    public static final int PARAM_DEFAULT = -2;

    private static final int PORT = 9100;
    private static final int DEFAULT_TIMEOUT_MS = 10000;

    private Socket socket;

    public Print(Context context) {
    }

    public void openPrinter(int deviceType, String deviceName, int enabled, int interval) throws EposException {
        if (socket != null) throw new EposException(EposException.ERR_ILLEGAL);
        if (deviceName == null || deviceName.isEmpty()) throw new EposException(EposException.ERR_PARAM);
        if (deviceType != DEVTYPE_TCP) throw new EposException(EposException.ERR_CONNECT);
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(deviceName, PORT), interval > 0 ? interval : DEFAULT_TIMEOUT_MS);
        } catch (IOException | IllegalArgumentException e) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
            throw new EposException(EposException.ERR_CONNECT, ST_OFF_LINE, 0);
        }
        socket = s;
    }

    public void sendData(Builder builder, int timeout, int[] status) throws EposException {
        sendData(builder, timeout, status, new int[1]);
    }

    /** Sends the builder's commands; status[0] is 0 when the printer took them, else ST_OFF_LINE. */
    public void sendData(Builder builder, int timeout, int[] status, int[] battery) throws EposException {
        if (builder == null || status == null || status.length == 0) throw new EposException(EposException.ERR_PARAM);
        if (socket == null) throw new EposException(EposException.ERR_ILLEGAL);
        battery[0] = 0;
        try {
            socket.setSoTimeout(timeout);
            OutputStream out = socket.getOutputStream();
            out.write(builder.getCommands());
            out.flush();
            status[0] = 0;
        } catch (IOException e) {
            status[0] = ST_OFF_LINE;
            throw new EposException(EposException.ERR_FAILURE, ST_OFF_LINE, 0);
        }
    }

    public void closePrinter() throws EposException {
        if (socket == null) throw new EposException(EposException.ERR_ILLEGAL);
        try {
            socket.close();
        } catch (IOException ignored) {
        } finally {
            socket = null;
        }
    }
}
