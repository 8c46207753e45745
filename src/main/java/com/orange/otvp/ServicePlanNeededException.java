package com.orange.otvp;

/**
 * It is used to throw custom exception when user has no service plan.
 *
 */
final class ServicePlanNeededException extends Exception {
	
	/**
	 * Message content of the exception.
	 */
	String message;
	
	final StreamUrlResolver owner;
	
	ServicePlanNeededException(final StreamUrlResolver owner, final String msg) {
		
		// getMessage never returns this constant; it returns the AVSP description passed as msg.
		super("OIServicePlanNeeded");
		this.owner = owner;
		message = msg;
	}

	@Override
	public final String getMessage() {
		return message;
	}

}
