/*
 * Turns ePOS error statuses and printer status bits into readable text, logs each failure, and
 * shows it in a dialog with a single OK button. handleError covers printer finder exceptions,
 * where an EpsonIoException's raw status is printed. handleException covers ePOS steps, where an
 * EposException status is mapped through getErrorMessage. showEposError and showPrintError build
 * the message from the error status plus an optional offline line. Every path, showInfo included,
 * ends in show, which does nothing when the given activity is already finishing.
 */
package au.com.alrirex.util.printer;

import android.app.Activity;
import android.content.Context;

import com.epson.eposprint.EposException;
import com.epson.eposprint.Print;
import com.epson.epsonio.EpsonIoException;

import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.widget.HeaderAlertDialogBuilder;

import net.tapgroom.R;

/**
 * Turns ePOS printer and printer finder errors into messages and shows them in a dialog.
 */
public class PrinterErrorHelper {

	private static final String TAG = "PrinterErrorHelper";

	/** The text for an ePOS error status. */
	public static String getErrorMessage(int errorStatus) {
		// Statuses without a case here fall to the default, which keeps the raw number visible,
		// e.g. a status of 7 gives "Printer error (7)".
		switch (errorStatus) {
			case EposException.SUCCESS:
				return "Success";
			case EposException.ERR_PARAM:
				return "Invalid parameter";
			case EposException.ERR_CONNECT:
				return "Failed to connect to the printer";
			case EposException.ERR_TIMEOUT:
				return "The printer did not answer in time";
			case EposException.ERR_ILLEGAL:
				return "The printer is not ready for this operation";
			default:
				return "Printer error (" + errorStatus + ")";
		}
	}

	private static String getPrinterStatusMessage(int printerStatus) {
		// A bit mask test: the printer counts as offline only when every bit of ST_OFF_LINE is set
		// in printerStatus, and all other bits are ignored.
		if ((printerStatus & Print.ST_OFF_LINE) == Print.ST_OFF_LINE) {
			return "The printer is offline";
		}
		// Null means there is nothing to add, and showPrintError checks for it before appending a
		// line.
		return null;
	}

	private static void show(Context context, int title, String message) {
		// A dialog is not built for an activity that is finishing, so an error that arrives after
		// the screen closes shows nothing. A plain Context that is not an Activity always gets the
		// dialog.
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			return;
		}
		HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		// With a null listener the OK button only dismisses the dialog.
		builder.setPositiveButton(R.string.ok, null);
		builder.show();
	}

	/** An error of the printer finder while it ran the given step. */
	public static void handleError(Exception e, String method, Activity activity) {
		AppLog.logDebugFormatted(TAG, "%s failed : %s", method, e.toString());
		String message;
		if (e instanceof EpsonIoException) {
			// An EpsonIoException carries only a numeric status, so it is shown raw and not passed
			// through getErrorMessage.
			message = String.format("%s : error %d", method, ((EpsonIoException) e).getStatus());
		} else {
			message = String.format("%s : %s", method, e.getMessage());
		}
		show(activity, R.string.error, message);
	}

	/** An error of an ePOS step: the ePOS status when there is one, else the exception's message. */
	public static void handleException(Exception e, String method, Activity activity) {
		AppLog.logDebugFormatted(TAG, "%s failed : %s", method, e.toString());
		String message;
		if (e instanceof EposException) {
			message = String.format("%s : %s", method, getErrorMessage(((EposException) e).getErrorStatus()));
		} else {
			message = String.format("%s : %s", method, e.getMessage());
		}
		show(activity, R.string.error, message);
	}

	public static void showEposError(int errorStatus, int printerStatus, int batteryStatus, Activity activity) {
		showPrintError(errorStatus, printerStatus, batteryStatus, activity);
	}

	public static void showPrintError(int errorStatus, int printerStatus, int batteryStatus, Context context) {
		AppLog.logDebugFormatted(TAG, "print error %d printer %d battery %d", errorStatus, printerStatus, batteryStatus);
		// ERR_CONNECT with the offline bit set gives "Failed to connect to the printer", a
		// newline, then "The printer is offline".
		StringBuilder message = new StringBuilder(getErrorMessage(errorStatus));
		String statusMessage = getPrinterStatusMessage(printerStatus);
		if (statusMessage != null) {
			message.append("\n").append(statusMessage);
		}
		show(context, R.string.error, message.toString());
	}

	public static void showInfo(String message, Activity activity) {
		// Uses the printer title instead of the error title used by the other entry points.
		show(activity, R.string.printer, message);
	}
}
