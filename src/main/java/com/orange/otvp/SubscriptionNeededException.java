package com.orange.otvp;

import android.os.Bundle;

/**
 * It is used to throw custom exception when user has no subscription for requested program.
 *
 */
final class SubscriptionNeededException extends Exception {	
		
	final StreamUrlResolver owner;
	
	private final Bundle bundle;
	
	SubscriptionNeededException(final StreamUrlResolver owner, final Bundle bd) {
		
		super("SubscriptionNeeded");
		this.owner = owner;
		// Holds the offered products under "pass_subscription", as put by StreamUrlResolver.
		bundle = bd;
	}

	public final Bundle getBundle() {
		return bundle;
	}

}
