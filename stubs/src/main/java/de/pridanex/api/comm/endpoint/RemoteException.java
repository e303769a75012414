// Stand-in for the PridaNex communication API: a remote call that got no regular answer.
package de.pridanex.api.comm.endpoint;

/**
 * The call did not reach the peer's service or no answer came back (no connection, connection
 * lost, unknown service, failure inside the peer). A ServiceException of a synchronous call is
 * handed on as the cause of a RemoteException.
 */
public class RemoteException extends Exception {
	private static final long serialVersionUID = 1L;

	public RemoteException(String message) {
		super(message);
	}

	public RemoteException(String message, Throwable cause) {
		super(message, cause);
	}
}
