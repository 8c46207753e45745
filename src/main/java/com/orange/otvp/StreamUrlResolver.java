package com.orange.otvp;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.orange.otvp.log.LogUtil;
import com.orange.owtves.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.Header;

/**
 * Helper class for resolving stream URLs.
 * <ul>
 * <li>Resolves stream URLs from different sources.</li>
 * <li>Resolves redirects of stream URLs.</li>
 * </ul>
 */
public class StreamUrlResolver {
    private static final String TAG = StreamUrlResolver.class.getSimpleName();
    private static String EMPTY = "";

    private final Context context;

    /**
     * Holds the context used for string resources, network mode checks and the database; no other
     * state is kept between calls.
     */
    StreamUrlResolver(final Context context) {
        this.context = context;
    }

    /**
     * Resolves a stream URL.
     * <ul>
     * <li>Reads the stream URL from the EPG database when none is given.</li>
     * <li>Resolves redirects of stream URLs.</li>
     * <li>Adds AVSP tags to the request.</li>
     * </ul>
     *
     * @param scheme The stream URL, or null or empty to read it from the database
     * @param cid    The ID of the channel
     * @param eid    The ID of the program
     * @param type   The type of the asset (1 for a TVoD asset)
     * @param order  The order of the TVoD part, or -1 for the first part
     * @return A resolved stream URL
     * @throws VideoStreamException When something goes wrong
     * @throws SocketTimeoutException Rethrown from resolveRedirects, as are
     *         SubscriptionNeededException and ServicePlanNeededException
     */
    final String resolveStreamUrl(String scheme, final String cid, final String eid,
                                  final int type, final int order) throws VideoStreamException,
            SocketTimeoutException, SubscriptionNeededException, ServicePlanNeededException {
        String streamUrl = EMPTY;
        // A null or empty scheme means the URL is built from the EPG database; any other value is
        // used as given and only goes through redirect resolution.
        if (null == scheme || 0 == scheme.length()) {
            String streamPart = EMPTY;
            final TvDatabase provider = new TvDatabase(context);
            provider.openDatabase("epgdatabase.db");
            try {
                if (1 == type) {
                    // this is a request for a TVoD asset
                    final String partUrl;
                    // An order of -1 selects the first part of the program given by eid; any other
                    // order is looked up as a part on its own, without eid.
                    if (-1 == order) {
                        partUrl = TvDatabase.getFirstTvodPartUrl(eid);
                    } else {
                        partUrl = TvDatabase.getTvodPartUrl(String.valueOf(order));
                    }
                    String baseUrl = EMPTY;
                    // The wifi base URL is only tried on Wi-Fi in token mode, or in
                    // utunneling mode when utunneling is unsupported.
                    if (WifiNetworkHandler.isWifiNetwork(context)) {
                        if (WifiNetworkHandler.isTokenMode(context)
                                || (WifiNetworkHandler.isUtunnelingMode(context)
                                && !WifiNetworkHandler.getInstance().isUtunnelingSupported(context))) {
                            // we use the wifi base URLs only in token mode or
                            // if utunneling is not supported
                            baseUrl = TvDatabase.getTvodBaseUrlWifi(eid);

                        }
                    }
                    // Falls back to the regular base URL whenever the wifi one was not chosen or came
                    // back empty.
                    if (0 == baseUrl.length()) {
                        baseUrl = TvDatabase.getTvodBaseUrl(eid);
                    }
                    streamPart = baseUrl + partUrl;
                } else {
                    // this is a request for a channel
                    String rtspUrl = EMPTY;
                    String baseUrl = EMPTY;
                    String rtspUseBase = EMPTY;
                    final Cursor channelCursor = TvDatabase.getChannelById(cid);
                    final boolean found = null != channelCursor && channelCursor.getCount() > 0;
                    try {
                        if (found) {
                            rtspUrl = channelCursor.getString(channelCursor.getColumnIndex("rtspUrl"));
                            LogUtil.logSubscription("SDPParser.parseSdp channel rtsp=" + rtspUrl);

                        }


                        // Same choice as for TVoD, except that cookie mode also selects the wifi base URL
                        // for channels.
                        if (found && WifiNetworkHandler.isWifiNetwork(context)) {
                            if (WifiNetworkHandler.isTokenMode(context)
                                    || WifiNetworkHandler.isCookieMode(context)
                                    || (WifiNetworkHandler.isUtunnelingMode(context)
                                    && !WifiNetworkHandler.getInstance().isUtunnelingSupported(context))) {
                                // we use the wifi base URLs only in token mode or
                                // in cookie mode or
                                // if utunneling is not supported
                                baseUrl = channelCursor.getString(channelCursor.getColumnIndex("baseUrlWifi"));
                            }
                        }
                        if (found && 0 == baseUrl.length()) {
                            baseUrl = channelCursor.getString(channelCursor.getColumnIndex("baseUrl"));
                        }
                        if (found) {
                            rtspUseBase = channelCursor.getString(channelCursor.getColumnIndex("rtspUseBase"));
                        }

                        if (rtspUseBase.contains("true")) {
                            streamPart = baseUrl + rtspUrl;
                        } else {
                            streamPart = rtspUrl;
                        }
                    } finally {
                        if (null != channelCursor) {
                            channelCursor.close();
                        }
                    }

                }
                streamUrl = streamPart;
            } finally {
                provider.closeDatabase();
            }
        } else {
            // this is the scheme parameter so we use it
            streamUrl = scheme;
        }

        // An empty URL from either source is logged as a failed start and reported with code 0,
        // meaning no HTTP response was involved.
        if (null == streamUrl || 0 == streamUrl.length()) {
            // we have no stream URL so we must go no further
            StatEnabler.getInstance().logEventSilent("start_video_failure");
            throw new VideoStreamException(StreamUrlResolver.this,
                    context.getString(R.string.str_warning_video_stream_unavailable), 0); // code 0: no HTTP response
        }

        // Resolution starts at level 0; a tenth nested redirect yields an empty string.
        return resolveRedirects(streamUrl, 0);
    }

    private String resolveRedirects(String scheme, final int recursionLevel) {
        try {
            final int maxRecursionLevel = 10;
            String result = EMPTY;
            LogUtil.logVerbose(TAG, "SDPParser.resolveUrl, redirect count = " + recursionLevel);

            // we prevent infinite recursion here
            if (recursionLevel >= maxRecursionLevel) {
                result = EMPTY;
            } else {
                result = scheme;

                // Only URLs ending in ".sdp" get the session id; the appended "&AuthPolicy=2" also
                // stops the cookie-mode step below from adding it a second time.
                if (AppPreferences.getInstance().usesNewOplModel() && result.endsWith(".sdp")) {
                    // add the AVSP information to the sdp files
                    result += ("?idsession=" + AppPreferences.getSessionId()
                            + "&subscription&AuthPolicy=2");
                }

                if (WifiNetworkHandler.isWifiUseEnabled(context)
                        && WifiNetworkHandler.isCookieMode(context)) {
                    // add the AuthPolicy parameter in cookie mode
                    // unless the query already contains it
                    if (!result.contains("&AuthPolicy=2") && !result.contains("?AuthPolicy=2")) {
                        if (result.endsWith("?")) {
                            // first param
                            result += "AuthPolicy=2";
                        } else if (result.contains("?")) {
                            // other params
                            result += "&AuthPolicy=2";
                        } else {
                            result += "?AuthPolicy=2";
                        }
                    }
                }

                // the query may carry the session id, so it is left out of the log
                final int queryStart = result.indexOf('?');
                LogUtil.logDebug(TAG, "resolveUrl url="
                        + (queryStart >= 0 ? result.substring(0, queryStart) : result));

                // Only http and https URLs are requested; any other scheme is returned as built
                // above.
                if ((!result.startsWith("rtsp://")) // we have no AVSP tag on RTSP urls
                        && (result.startsWith("http://") || result.startsWith("https://"))) {
                    InputStream is = null;

                    // fetch the URL
                    final WebFetcher fetcher = new WebFetcher();
                    // The timeout string resource must parse as an int; a NumberFormatException
                    // leaves through the outer catch.
                    try {
                        is = fetcher.getStream(result,
                                Integer.parseInt(context.getString(R.string.streaming_connection_timeout)), context, false);

                        final String contentType = fetcher.getContentType2();
                        // Content types are matched as substrings, so parameters such as a charset
                        // still match. An SDP body replaces the URL with its RTSP URL, or with an
                        // empty string when none is found.
                        if (contentType.contains("application/x-mpegURL") || contentType.contains("audio/x-mpegurl")
                                || contentType.contains("vnd.apple.mpegURL")) {
                            // For HLS the URL itself is returned; the body is read only to log it
                            // when logging is on.
                            if (AppPreferences.getInstance().isLoggingEnabled()) {
                                Log.v(TAG, "Content Type matches with HTTPLS = " + contentType);
                                // only logs the stream content
                                readSdpUrl(is);
                            }

                        } else if (contentType.contains("application/sdp")) {
                            // We get a SDP file
                            result = readSdpUrl(is);
                        } else if (contentType.contains("xml")) {
                            // XML parser for AVSP responses
                            final AvspResponse avspResponse = new AvspResponse();
                            // An unparsed body leaves the URL unchanged; once parsed, every result
                            // code either throws or, for 300 or 301, clears the URL.
                            if (avspResponse.parse2(is)) {
                                switch (avspResponse.getResultCode()) {
                                    // Codes 801 to 803 carry stream and external titles and URLs,
                                    // copied into the exception for the UI.
                                    case 801:
                                    case 802:
                                    case 803:
                                        final String errTitle = avspResponse.getTitle();
                                        final String errDesc = avspResponse.getDescription();
                                        // throw error
                                        VideoStreamException vsException = new VideoStreamException(StreamUrlResolver.this,
                                                errTitle + "\n" + errDesc, avspResponse.getResultCode());
                                        vsException.streamButtonText = avspResponse.streamTitle;
                                        vsException.streamButtonUrl = avspResponse.streamUrl;
                                        vsException.externalButtonText = avspResponse.externalTitle;
                                        vsException.externalButtonUrl = avspResponse.externalUrl;
                                        throw vsException;
                                    default:
                                        // With AVSP subscriptions, 300 and 301 offer products
                                        // under "pass_subscription"; with no products the URL
                                        // becomes empty and the break leaves the switch without an
                                        // error.
                                        if (AppPreferences.getInstance().isAvspSubscription()
                                                && (300 == avspResponse.getResultCode()
                                                || 301 == avspResponse.getResultCode())) {
                                            final ArrayList productsList = avspResponse.getProducts();
                                            if (productsList != null && !productsList.isEmpty()) {
                                                final Bundle bd = new Bundle();
                                                bd.putParcelableArrayList("pass_subscription", productsList);
                                                // throw an exception to get into the UI part
                                                throw new SubscriptionNeededException(StreamUrlResolver.this, bd);
                                            }
                                            result = EMPTY;
                                            break;
                                        }
                                        // Code 9 means a service plan is needed; its description
                                        // becomes the exception message.
                                        if (9 == avspResponse.getResultCode()) {
                                            throw new ServicePlanNeededException(StreamUrlResolver.this,
                                                    avspResponse.getDescription());
                                        }
                                        // unknown AVSP error code
                                        if (AppPreferences.getInstance().isLoggingEnabled()) {
                                            Log.d(TAG, "AVSP Error code : " + avspResponse.getResultCode());
                                            Log.d(TAG, "AVSP Error title : " + avspResponse.getTitle());
                                            Log.d(TAG, "AVSP Error desc : " + avspResponse.getDescription());
                                        }
                                        throw new VideoStreamException(StreamUrlResolver.this,
                                                avspResponse.getTitle() + "\n" + avspResponse.getDescription(),
                                                avspResponse.getResultCode());
                                }
                            }
                        }

                    } catch (final IOException e) {
                        // Redirects and HTTP errors are only handled on this path, from the status
                        // code the fetcher kept for the failed request.
                        final int movedCode = fetcher.getStatusCode2();
                        // Both 408 and 504 are shown as a connection timeout.
                        if (408 == movedCode || 504 == movedCode) {
                            final String errTitle = context.getString(R.string.str_warning_connection_timed_out);
                            final VideoStreamException vsException = new VideoStreamException(StreamUrlResolver.this,
                                    errTitle, movedCode);
                            throw vsException;
                        } else if (301 == movedCode
                                || 302 == movedCode
                                || 303 == movedCode
                                || 307 == movedCode) {
                            // 301, 302, 303, 307
                            if (AppPreferences.getInstance().isLoggingEnabled()) {
                                Log.d(TAG, "Status code: " + movedCode);
                            }
                            // Only the first Location header is followed; without one, the current
                            // URL with its added parameters is returned.
                            final Header[] locationHeaders = fetcher.getHeaders("Location");
                            // The response is released before the nested request, so it is not
                            // held while the redirect is resolved.
                            fetcher.releaseResponse();
                            if ((null != locationHeaders) && (locationHeaders.length > 0)) {
                                // We have new location url from redirect
                                // location header.
                                String scheme2 = locationHeaders[0].getValue();
                                try {
                                    // a relative location is taken against the requested URL
                                    scheme2 = new URL(new URL(result), scheme2).toString();
                                } catch (final MalformedURLException malformed) {
                                    // kept as given, e.g. for schemes without a URL handler
                                }
                                result = resolveRedirects(scheme2, recursionLevel + 1);
                            }
                        } else {
                            if (AppPreferences.getInstance().isLoggingEnabled()) {
                                Log.d(TAG, "Error during HTTP GET request: " + e.getMessage());
                            }
                            // The class name is compared as text, and a new exception replaces the
                            // caught one, so its message and stack trace are not passed on.
                            if (e.getClass().toString().contains("SocketTimeoutException")) {
                                final SocketTimeoutException ste = new SocketTimeoutException("SocketTimeoutException");
                                throw ste;
                            }
                            // error of type channel is not reachable
                            final String errTitle = context.getString(R.string.str_warning_video_stream_unavailable);
                            // Any other failure, including one without an HTTP status, is reported
                            // as an unavailable stream with the fetcher's status code.
                            VideoStreamException vsException = new VideoStreamException(StreamUrlResolver.this, errTitle,
                                    movedCode);
                            throw vsException;
                        }
                    } finally {
                        // Runs on every path, so after a redirect the response is released a
                        // second time.
                        fetcher.releaseResponse();
                        if (null != is) {
                            try {
                                is.close();
                            } catch (final IOException e) {
                                if (AppPreferences.getInstance().isLoggingEnabled()) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
            return result;
        } catch (final Throwable t) {
            // rethrows the checked stream exceptions without declaring them
            throw StreamUrlResolver.<RuntimeException>sneakyThrow(t);
        }
    }

    /**
     * This method reads SDP file and tries to detect RTSP URL in sdp data.
     *
     * @param inputStream The stream of the SDP data
     * @return String representation of URL contained in SDP data or empty in
     * case of error
     */
    private static String readSdpUrl(InputStream inputStream) {
        String result = EMPTY;
        InputStreamReader isr = null;
        BufferedReader reader = null;
        String str;
        if (null != inputStream) {
            try {
                // Decoded as ISO-8859-1; the reader is not closed here, the caller closes the
                // stream.
                isr = new InputStreamReader(inputStream, "ISO-8859-1");
                reader = new BufferedReader(isr);
                while ((str = reader.readLine()) != null) {

                    if (AppPreferences.getInstance().isLoggingEnabled()) {
                        Log.d(TAG, str);
                    }
                    int urlStartIndex = str.indexOf("rtsp://");
                    if (urlStartIndex > 0) {
                        // Stop at the first line containing a rtsp url
                        result = str.substring(urlStartIndex);
                        return result;
                    }

                }
            } catch (final UnsupportedEncodingException e) {
                if (AppPreferences.getInstance().isLoggingEnabled()) {
                    e.printStackTrace();
                }
            } catch (final IOException e) {
                if (AppPreferences.getInstance().isLoggingEnabled()) {
                    e.printStackTrace();
                }
            }
        }
        // Empty when no line matched or reading failed.
        return result;
    }

    /**
     * The cast to T is erased, so the original Throwable is thrown as it is; the return type only
     * lets callers write "throw" before a call that never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
