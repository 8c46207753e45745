package com.orange.authentication;

/**
 * the SIM card authentication service is not available on the device
 */
public final class NoSimServiceException extends TunnelInitException {
}
