/* Stand-in for the Epson epsonio device finder (com.epson.epsonio), which the registry does not
 * serve: only the members this app calls. */
package com.epson.epsonio;

public class EpsonIoException extends Exception {
    public static final int ERR_PARAM = 1;
    public static final int ERR_ILLEGAL = 5;
    public static final int ERR_PROCESSING = 7;

    private final int status;

    public EpsonIoException(int status) {
        super("epsonio error " + status);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
