/*
 * Drives a SIM-authenticated TLS tunnel and exposes it to the shared HTTP client through local
 * proxies. The constructor validates host, port and APN and reads tuning parameters from the
 * config map. It builds the TLS context, the SIM authenticator and the proxy servers, then starts
 * connect on a ConnectThread. connect opens the socket, the authenticator and the proxies. The
 * authenticator then reports protocol states to onStateChanged, which maps them onto TunnelState.
 * Once authenticated, onStateChanged hooks the proxy and this response interceptor into the shared
 * client. On failure or close it calls handleError, which tears everything down, possibly followed
 * by a reconnect.
 */
package com.orange.authentication;

import android.content.Context;
import android.util.Log;

import com.orange.utunneling.auth.BuiltinTrustManager;
import com.orange.utunneling.auth.TtgAuthenticator;
import com.orange.eapsim.PeerErrorCode;
import com.orange.eapsim.NetworkIdentity;
import com.orange.tunnel.protocol.TunnelStateListener;
import com.orange.proxy.ProxyServer;
import com.orange.proxy.utunneling.AuthTunnelServer;
import com.orange.proxy.utunneling.RtspTunnelServer;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.NameValuePair;
import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;

/**
 * manages the utunneling connection over a socket
 *
 * @see TtgAuthenticator
 * @see AuthTunnelServer
 */
final class TunnelManager extends AuthSession implements TunnelStateListener, HttpResponseInterceptor {
    final private ProxyServer proxyServer;
    final private RtspTunnelServer rtspProxy;
    final private AuthTunnelServer httpProxy;
    final private TtgAuthenticator simConnection;

    final private SSLContext sslContext;
    final private X509HostnameVerifier hostnameVerifier;
    private SSLSocket socket;
    private boolean onlyLocalHost;
    private final boolean logEnabled;
    private final int bufferSize;
    private boolean autoReconnect;
    
    /**
     * Readiness starts false. The setState at the end is the first move away from UNINITIALIZED,
     * so the listener gets NOT_AUTHENTICATED followed by onManagerReady(false). Bad arguments
     * throw IllegalArgumentException, while device and TLS problems throw TunnelInitException
     * types.
     */
    TunnelManager(Context context, final TunnelAuthConfig config, final TunnelEventListener listener) throws TunnelInitException {
        super(context, config, listener, false);

        // memorize parameters
        String host = config.getHost();
        if ((host == null) || (host.length() == 0)) {
            throw new IllegalArgumentException("Invalid host");
        }

        int port = config.getPort();
        // Accepts 1 to 65535. For example, 0 or 70000 throw.
        if ((port <= 0) || (port > 65535)) {
            throw new IllegalArgumentException("Invalid port");
        }

        String apn = config.getApn();
        if ((apn == null) || (apn.length() == 0)) {
            throw new IllegalArgumentException("Invalid apn");
        }
        // BUFFER_SIZE defaults to 32768. It sizes the proxy server, the authenticator input and
        // the socket output buffer.
        autoReconnect = getBooleanParam("AUTORECONNECT", true);
        bufferSize = getIntParam("BUFFER_SIZE");
        logEnabled = getBooleanParam("LOG", false);
        boolean verifyChain = getBooleanParam("VERIFY_CERTIFICATE_CHAIN", true);
        boolean verifyHost = getBooleanParam("VERIFY_HOST_NAME", true);
        boolean eapAka = getBooleanParam("EAPAKA", false);
        // Picks the address the proxies are started on in connect.
        onlyLocalHost = getBooleanParam("ONLY_LOCAL_HOST", true);

        // configure SSL sockets
        try {
            // verifyChain goes to BuiltinTrustManager. With VERIFY_HOST_NAME false, connect
            // accepts any host name.
            TrustManager[] trustManagers = new TrustManager[]{new BuiltinTrustManager(verifyChain)};
            if (verifyHost) {
                hostnameVerifier = new StrictHostnameVerifier();
            } else {
                hostnameVerifier = new AllowAllHostnameVerifier();
            }

            sslContext = SSLContext.getInstance("TLS");
            // Null key managers and a null random source take the platform defaults.
            sslContext.init(null, trustManagers, null);
        } catch (Exception e) {
            throw new TunnelInitException(e);
        }

        // initialize the SIM network identity
        if (!NetworkIdentity.initFromSim(context)) {
            throw new UnsupportedDeviceException();
        }

        // configure the connection with the SIM card
        Object service = context.getSystemService("com.orange.authentication.simcard");
        // The service name is the same one that isSupported checks. Without the service,
        // construction ends with NoSimServiceException.
        if (service != null) {
            simConnection = new TtgAuthenticator(apn, service, eapAka);
        } else {
            throw new NoSimServiceException();
        }
        // The listener is set before any open, so every protocol state reaches onStateChanged.
        simConnection.setListener(this);

        // configure the tunnel server
        proxyServer = new ProxyServer(bufferSize);
        // Both proxies share the authenticator and the proxy server. They are started in connect
        // and stopped in handleError.
        httpProxy = new AuthTunnelServer(simConnection, proxyServer);

        // configure the RTSP proxy
        rtspProxy = new RtspTunnelServer(simConnection, proxyServer);

        // authenticator ready
        setState(TunnelState.NOT_AUTHENTICATED, null);

        // start the connect
        startConnectThread();
    }

    /**
     * Shared teardown for failures, closes and detach. A non-null failure becomes the reported
     * error, wrapped unless it is already an AuthFailureException, and disables auto-reconnect. A
     * null failure while AUTHENTICATING is reported as AuthenticatingException and also disables
     * it. A null failure in other states reports no error and leaves autoReconnect as it was.
     * Every path unhooks the shared client, stops the proxies, authenticator and socket, and sets
     * NOT_AUTHENTICATED.
     */
    private void handleError(Throwable failure) {
        AuthFailureException e = null;
        if (failure != null) {
            if (failure instanceof AuthFailureException) {
                e = (AuthFailureException) failure;
            } else {
                e = new AuthFailureException(failure);
            }
            autoReconnect = false;
        } else if (getState() == TunnelState.AUTHENTICATING) {
            e = new AuthenticatingException();
            autoReconnect = false;
        }
        AuthTunnelServer.clearProxy(TunnelClient.getInstance().getRawClient());
        // Removal is by class, so every TunnelManager interceptor on the shared client goes, not
        // only this one.
        TunnelClient.getInstance().getRawClient().removeResponseInterceptorByClass(TunnelManager.this.getClass());

        // stop the tunnel server
        rtspProxy.stop();
        httpProxy.stop();
        proxyServer.stop();

        // stop the authenticator
        simConnection.stop();

        // local clean-up
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException closeError) {
                Log.w("orange.authentication.manager", "Close error: " + closeError);
            }
        }
        // setState notifies only on change. Repeated teardown while already NOT_AUTHENTICATED
        // sends no event.
        setState(TunnelState.NOT_AUTHENTICATED, e);
    }

    /**
     * checks for the connection with the SIM card available
     * @param context application context
     * @return check result
     */
    static boolean isSupported(Context context) {
        return (context.getSystemService("com.orange.authentication.simcard") != null);
    }

    private void startConnectThread() {
        // Each call starts a new thread. A reconnect after CLOSED starts another.
        new ConnectThread(TunnelManager.this).start();
    }

    @Override
    public final void onStateChanged(com.orange.tunnel.protocol.TunnelState tunnelState) {
        // OPENED leaves TunnelState as it is but starts SIM authentication. CLOSING is ignored.
        // CLOSED tears down and then starts a fresh connect thread if autoReconnect still holds.
        switch (tunnelState) {
            case OPENING:
                setState(TunnelState.CONNECTING, null);
                break;

            case OPENED:
                try {
                    simConnection.startAuthentication();
                } catch (IOException e) {
                    handleError(e);
                }
                break;

            case AUTHENTICATING:
                setState(TunnelState.AUTHENTICATING, null);
                break;

            case AUTHENTICATED:
                setState(TunnelState.AUTHENTICATED, null);
                // From here on, responses on the shared client pass through process, so SDP bodies
                // get rewritten.
                TunnelClient.getInstance().getRawClient().addResponseInterceptor(TunnelManager.this);
                httpProxy.configureProxy(TunnelClient.getInstance().getRawClient());
                break;

            case AUTHENTICATION_FAILURE: {
                AuthFailureException failure = null;
                // Only three peer error codes map to specific exceptions. All others report
                // AuthenticatingException.
                PeerErrorCode errorState = simConnection.getFailureReason();
                switch (errorState) {
                    case SERVER_NOT_SUBSCRIBED:
                        failure = new SimNotSubscribedException();
                        break;

                    case SERVER_TEMPORARY_DENIED_ACCESS:
                        failure = new TemporaryDeniedException();
                        break;

                    case PEER_ERROR_SIMCARD:
                        failure = new PeerErrorSimcardException();
                        break;

                    default:
                        failure = new AuthenticatingException();
                        break;
                }
                handleError(failure);
                break;
            }

            case CLOSING:
                break;

            case CLOSED:
                // For example, a drop while AUTHENTICATED keeps autoReconnect and reconnects. A
                // drop while AUTHENTICATING, or after an earlier failure or detach, does not.
                handleError(null);
                if(autoReconnect) startConnectThread();
                break;
            default:
                Log.w("orange.authentication.manager", "Unknown state: " + tunnelState);
                break;
        }

        // Recomputed after every protocol state, and true only when the state is AUTHENTICATED.
        // The listener hears only changes.
        setManagerReady(getState() == TunnelState.AUTHENTICATED);
    }

    @Override
    public final String decodeBody(String value) {
        // TunnelClient.decodeText reaches this through the active manager, so URIs go through the
        // RTSP proxy's rewrite.
        return rtspProxy.rewriteUri(value);
    }

    @Override
    public final void detach() {
        // The listener is dropped first, so the teardown below sends no events. Clearing
        // autoReconnect stops a later CLOSED from restarting the tunnel.
        super.detach();
        autoReconnect = false;
        handleError(null);
    }


    /**
     * Runs on a ConnectThread. It reports CONNECTING, opens the TLS socket, and checks the host
     * name against the certificate. It then opens the authenticator over the socket streams and
     * starts the proxies. Any IOException, including an SSLException from a host name mismatch,
     * goes to handleError.
     */
    final void connect() {
        setState(TunnelState.CONNECTING, null);
        try {
            TunnelAuthConfig config = (TunnelAuthConfig) getConfig();
            // configure SSL socket
            socket = (SSLSocket) sslContext.getSocketFactory().createSocket();

            // connect
            socket.connect(new InetSocketAddress(config.getHost(), config.getPort()));
            hostnameVerifier.verify(config.getHost(), socket);
            InetSocketAddress servicesAddress;
            // Uses the local host address when ONLY_LOCAL_HOST is true, or otherwise the local
            // address of the tunnel socket.
            if(onlyLocalHost){
                servicesAddress = new InetSocketAddress(InetAddress.getLocalHost(), 0);
            }else{
                servicesAddress = new InetSocketAddress(socket.getLocalAddress(), 0);
            }

            // configure the I/O streams
            InputStream socketInputStream = socket.getInputStream();
            OutputStream socketOutputStream = socket.getOutputStream();
            // Outgoing tunnel writes are buffered up to bufferSize, which is 32768 by default.
            BufferedOutputStream outputStream = new BufferedOutputStream(socketOutputStream, bufferSize);
            OutputStream tunnelOutputStream = outputStream;

            // With LOG on, the output wrapper sits outside the buffer, so it sees writes before
            // buffering.
            if (logEnabled) {
                // add the traffic logging
                socketInputStream = new LoggingInputStream(socketInputStream);
                tunnelOutputStream = new LoggingOutputStream(outputStream);
            }
            // The authenticator is opened before the proxies start. handleError stops them in the
            // reverse order.
            simConnection.open(socketInputStream, bufferSize, tunnelOutputStream);
            proxyServer.start();
            httpProxy.start(servicesAddress);
            // start the RTSP proxy
            rtspProxy.start(servicesAddress);
        } catch (IOException connectError) {
            handleError(connectError);
        }
    }


    /**
     * Response interceptor, active while AUTHENTICATED. Only entities whose first content-type
     * element is application/sdp are changed. The body is read whole, decoded with its charset
     * parameter or UTF-8, rewritten by the RTSP proxy, and replaced by a string entity. Other
     * responses pass unchanged. A read error is logged and the original entity is kept.
     */
    public final void process(HttpResponse response, HttpContext context) {
        HttpEntity entity = response.getEntity();
        if ((entity != null) && (entity.getContentType() != null)) {
            HeaderElement contentType[] = entity.getContentType().getElements();
            if ((contentType.length > 0) && "application/sdp".equalsIgnoreCase(contentType[0].getName())) {
                try {
                    ByteArrayOutputStream writer = new ByteArrayOutputStream();
                    entity.writeTo(writer);

                    StringEntity replacement = null;
                    NameValuePair charset = contentType[0].getParameterByName("charset");
                    if (charset != null) {
                        String answer = writer.toString(charset.getValue());
                        answer = rtspProxy.rewriteSdp(answer);
                        replacement = new StringEntity(answer, charset.getValue());
                    } else {
                        String utfAnswer = writer.toString("UTF-8");
                        utfAnswer = rtspProxy.rewriteSdp(utfAnswer);
                        replacement = new StringEntity(utfAnswer, "UTF-8");
                    }

                    // StringEntity sets a text/plain type of its own, so the original Content-Type
                    // header is put back.
                    replacement.setContentType(entity.getContentType());
                    response.setEntity(replacement);
                } catch (IOException readError) {
                    Log.w("orange.authentication.manager", "Entity read error: " + readError);
                }

                try {
                    // Releases the original entity after the copy, whether or not the rewrite
                    // succeeded.
                    entity.consumeContent();
                } catch (IOException finishError) {
                    Log.w("orange.authentication.manager", "Entity finish error: " + finishError);
                }
            }
        }
    }

}
