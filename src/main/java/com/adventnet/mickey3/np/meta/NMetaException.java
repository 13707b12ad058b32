/*
 * Reports errors from metadata work, such as Meta's SQL loading, passing a message, a cause or
 * both unchanged to NPersistenceException.
 */
package com.adventnet.mickey3.np.meta;

import com.adventnet.mickey3.np.NPersistenceException;

public class NMetaException extends NPersistenceException {

	public NMetaException(String message) {
		super(message);
	}

	public NMetaException(Throwable cause) {
		super(cause);
	}

	public NMetaException(String message, Throwable cause) {
		super(message, cause);
	}
}
