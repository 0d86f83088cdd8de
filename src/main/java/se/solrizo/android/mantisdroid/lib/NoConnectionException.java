package se.solrizo.android.mantisdroid.lib;

import android.util.Log;

/**
 * Represents an exception that occurred due to that there was no connection to
 * the Mantis server.
 * 
 */
public class NoConnectionException extends Exception {
	private static final long serialVersionUID = -2716248890333645656L;
	private String message;

	/**
	 * This constructor leaves message null, so getMessage() returns null.
	 */
	public NoConnectionException() {

	}

	public NoConnectionException(Throwable t) {
		super(t);
		// The cause's own message is kept so getMessage() returns it rather than the cause's
		// toString() form that Exception(Throwable) would give.
		this.message = t.getMessage();
		Log.d("NoConnectionException", "Exception occured: " + this.message);
	}

	@Override
	public String getMessage() {
		return this.message;
	}
}
