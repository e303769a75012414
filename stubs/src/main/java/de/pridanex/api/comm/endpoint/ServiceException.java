// Stand-in for the PridaNex communication API: a failure reported by the called service itself.
package de.pridanex.api.comm.endpoint;

/**
 * Thrown by a service handler to end a call with a message; the caller gets a ServiceException
 * with the same message.
 */
public class ServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	public ServiceException(String message) {
		super(message);
	}

	public ServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
