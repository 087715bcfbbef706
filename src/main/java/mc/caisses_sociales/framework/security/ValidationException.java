/*
 * Checked exception that holds only a message, with no wrapped cause.
 */
package mc.caisses_sociales.framework.security;

public class ValidationException extends Exception {
	private static final long serialVersionUID = 1L;

	public ValidationException(String message) {
		super(message);
	}

}
