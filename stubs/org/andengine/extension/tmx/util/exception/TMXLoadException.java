/* Stand-in for AndEngine's TMXLoadException: keeps its model, draws nothing. */
package org.andengine.extension.tmx.util.exception;

public class TMXLoadException extends Exception {
	private static final long serialVersionUID = 1L;

	public TMXLoadException(final String pMessage) {
		super(pMessage);
	}

	public TMXLoadException(final Throwable pThrowable) {
		super(pThrowable);
	}
}
