package com.orange.otvp;

/**
 * It is used to throw custom exception when problem found while requesting for
 * stream url.
 *
 */
final class VideoStreamException extends Exception {	
	/**
	 * Error code representing the cause of the exception
	 */
	private int errorCode = 0;
	
	/**
	 * Filled only for AVSP codes 801 to 803, null otherwise.
	 */
	public String streamButtonText;
	public String streamButtonUrl;
	public String externalButtonText;
	public String externalButtonUrl;
	
	final StreamUrlResolver owner;
	
	VideoStreamException(final StreamUrlResolver owner, final String msg, final int code) {
		
		super(msg);
		this.owner = owner;
		// 0 means no HTTP response; otherwise an HTTP status or AVSP result code.
		errorCode = code;
	}

	public final int getErrorCode() {
		return errorCode;
	}	
}
