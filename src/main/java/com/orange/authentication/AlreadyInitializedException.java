package com.orange.authentication;

/**
 * the tunnel client already holds an authentication manager
 */
public final class AlreadyInitializedException extends TunnelInitException {
}
