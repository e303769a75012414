// Stand-in for the PridaNex communication API: result listener of an asynchronous remote call.
package de.pridanex.api.comm;

import de.pridanex.api.comm.endpoint.RemoteException;
import de.pridanex.api.comm.endpoint.ServiceException;

/**
 * Receives the outcome of {@link de.pridanex.api.comm.endpoint.ConnectionSession#callRemoteMethodAsync}.
 * Exactly one of the methods is called once, on a worker thread of the session.
 */
public interface AsyncRecallListener {

	/** The peer's service answered; data is its result. */
	void remoteMethodInvocationFinished(Object id, byte[] data);

	/** The peer's service ended the call with a ServiceException. */
	void remoteMethodInvocationFailed(Object id, ServiceException exception);

	/** The call got no answer: the connection was lost or the peer could not run it. */
	void remoteMethodInvocationFailed(Object id, RemoteException exception);
}
