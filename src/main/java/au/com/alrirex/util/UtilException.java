/*
 * A checked exception that carries only a message.
 */
package au.com.alrirex.util;

public class UtilException extends Exception {
	private static final long serialVersionUID = 1L;

	public UtilException(String msg) {
		super(msg);
	}
}
