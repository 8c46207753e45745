package com.orange.authentication;

import android.content.Context;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

/**
 * holds the shared HTTP client and the active authentication manager
 */
public final class TunnelClient {
    private static TunnelClient instance = new TunnelClient();
    private final AbstractHttpClient httpClient;
    private AuthSession manager;

    private TunnelClient() {
        // create the HTTP client with the custom connection manager and route planner
        // (httpclient 4.0 ignores a factory object in the params, so the manager is given directly)
        DefaultHttpClient defaults = new DefaultHttpClient();
        DefaultHttpClient clientDelegate = new DefaultHttpClient(new ConnManagerFactory().newInstance(defaults.getParams(),
                defaults.getConnectionManager().getSchemeRegistry()), defaults.getParams());
        clientDelegate.setRoutePlanner(new RtspRejectingRoutePlanner(clientDelegate.getConnectionManager().getSchemeRegistry()));
        HttpProtocolParams.setUseExpectContinue(clientDelegate.getParams(), true);

        // assign and configure the HTTP client
        httpClient = clientDelegate;
    }

    /**
     * returns the shared instance
     *
     * @return tunnel client
     */
    public static TunnelClient getInstance() {
        return instance;
    }

    /**
     * decodes tunnel URIs in a text
     * @param encodedText encoded text
     * @return readable text
     */
    public final synchronized String decodeText(String encodedText) {
        if (manager != null) {
            encodedText = manager.decodeBody(encodedText);
        }
        return encodedText;
    }

    /**
     * initializes of the tunneling manager that creates the authenticated client
     *
     * @param context application context
     * @param config  manager configuration
     * @throws TunnelInitException initialization error
     * @throws AlreadyInitializedException the tunnel client is already initialized
     */
    public final synchronized void initialize(Context context, AuthConfig config, TunnelEventListener listener) throws TunnelInitException {
        if (manager != null) {
            throw new AlreadyInitializedException();
        }

        manager = config.createManager(context, listener);
    }

    /**
     * checks for the tunneling manager initialized
     *
     * @return initializations status of the tunneling manager
     */
    public final synchronized boolean isInitialized() {
        return manager != null;
    }

    /**
     * retrieves the shared HTTP client
     *
     * @return tunneling client
     */
    public final HttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * resets the client to non-initialized state
     */
    public final synchronized void reset() {
        if (manager != null) {
            manager.detach();
            manager = null;
        }
    }

    final AbstractHttpClient getRawClient() {
        return httpClient;
    }
}
