/*
 * Route planner for the shared HTTP client. It refuses any request whose URI uses the rtsp scheme,
 * compared case-insensitively, and otherwise plans routes like the default planner. The thrown
 * UnsupportedSchemeException carries the URI after TunnelClient.decodeText has passed it to the
 * active manager.
 */
package com.orange.authentication;

import android.net.Uri;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.DefaultHttpRoutePlanner;
import org.apache.http.protocol.HttpContext;

final class RtspRejectingRoutePlanner extends DefaultHttpRoutePlanner {

    RtspRejectingRoutePlanner(SchemeRegistry schemeRegistry) {
        super(schemeRegistry);
    }

    @Override
    public final HttpRoute determineRoute(HttpHost target, HttpRequest request, HttpContext context) throws HttpException {
        String requestUri = request.getRequestLine().getUri();
        // A relative URI such as "/path" has no scheme, so it is never rejected.
        Uri uri = Uri.parse(requestUri);
        String scheme = uri.getScheme();
        if ("rtsp".equalsIgnoreCase(scheme)) {
            throw new UnsupportedSchemeException(TunnelClient.getInstance().decodeText(requestUri));
        }
        return super.determineRoute(target, request, context);
    }

}
