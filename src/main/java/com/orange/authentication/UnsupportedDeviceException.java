package com.orange.authentication;

/**
 * device does not support the authentication process
 */
public final class UnsupportedDeviceException extends TunnelInitException {
}
