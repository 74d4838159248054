/*
 * Callback pair that reports whether a confirmation step passed or failed.
 */
package au.com.alrirex.util.widget;

public interface ConfirmationListener {
	void onConfirmed();

	void onDenied();
}
