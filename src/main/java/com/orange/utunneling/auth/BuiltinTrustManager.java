/*
 * Supplies an X509TrustManager that forwards every check to one JSSE trust manager, chosen once at
 * construction: either one built from an embedded Base64 keystore or the platform default. For the
 * embedded case, the constructor decodes the text with decodeBase64 and wraps the bytes in a
 * ByteBufferInputStream. It loads them into a KeyStore and hands that KeyStore to a
 * TrustManagerFactory. The resulting delegate is kept in trustManager, and the three interface
 * methods forward to it.
 */
package com.orange.utunneling.auth;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager backed by a built-in keystore of trusted certificates.
 */
public final  class BuiltinTrustManager implements X509TrustManager {
	
	/**
	 * Password for loading the embedded keystore; it must match the one the keystore bytes were
	 * stored with, or loading fails.
	 */
	private static final char[] keystorePassword = "orange".toCharArray();
	/**
	 * Delegate for every trust check; set by the constructor and left null only if the default
	 * factory returns no X509TrustManager.
	 */
	private X509TrustManager trustManager = null;

	public BuiltinTrustManager(boolean useTtgCertificate) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		if (useTtgCertificate) {
			// Built-in keystore holding the trusted certificates, Base64 encoded
			KeyStore keyStoreBuff = KeyStore.getInstance(KeyStore.getDefaultType());
			// The concatenated text is decoded into a buffer whose position is 0 and whose limit
			// is the decoded length, ready to be read as a stream.
			ByteBuffer keyStoreBuffer = decodeBase64("" +
				"AAAAAQAAABSR52UCnjiSFiwLKyzthZxY4sJ0ZQAABdEBAAh2ZXJpc2lnbgAAASw2S2EsAAAAAAAFWC41MDkAAAMG" +
				"MIIDAjCCAmsCEH3Z/gfPqB63EHln+6eJNMYwDQYJKoZIhvcNAQEFBQAwgcExCzAJBgNVBAYTAlVTMRcwFQYDVQQK" +
				"Ew5WZXJpU2lnbiwgSW5jLjE8MDoGA1UECxMzQ2xhc3MgMyBQdWJsaWMgUHJpbWFyeSBDZXJ0aWZpY2F0aW9uIEF1" +
				"dGhvcml0eSAtIEcyMTowOAYDVQQLEzEoYykgMTk5OCBWZXJpU2lnbiwgSW5jLiAtIEZvciBhdXRob3JpemVkIHVz" +
				"ZSBvbmx5MR8wHQYDVQQLExZWZXJpU2lnbiBUcnVzdCBOZXR3b3JrMB4XDTk4MDUxODAwMDAwMFoXDTI4MDgwMTIz" +
				"NTk1OVowgcExCzAJBgNVBAYTAlVTMRcwFQYDVQQKEw5WZXJpU2lnbiwgSW5jLjE8MDoGA1UECxMzQ2xhc3MgMyBQ" +
				"dWJsaWMgUHJpbWFyeSBDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eSAtIEcyMTowOAYDVQQLEzEoYykgMTk5OCBWZXJp" +
				"U2lnbiwgSW5jLiAtIEZvciBhdXRob3JpemVkIHVzZSBvbmx5MR8wHQYDVQQLExZWZXJpU2lnbiBUcnVzdCBOZXR3" +
				"b3JrMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDMXtERXVxp0KvTuWpMmR9ZmDCOFoUgRm1HP9SFIIThbbP4" +
				"pO0M8RcPO/mn+SXXwc+EY/J8Y8+iR/LGWzOOZEAEaMGAuWQcRXfH2G71lSk8UOg013gfqLptQ5GVj0VXXn7F+8qk" +
				"BOvqlzdUMG+7AUcyM83cV5tkaWH4mx0ciU9cZwIDAQABMA0GCSqGSIb3DQEBBQUAA4GBAFFNzb5cy5gZnBWyATl4" +
				"Lk0PZ3BwmcYQWpSkU01UbSuvDV1Ai2TT1+7eVmGSX6bEHRBhNtMsJzzoKQm5EWR0zLVznxxIqbxhAe7iF6YM40AI" +
				"Ow7n60RzKprxaZLvcRTDOaxxp5EJb+RxBrO6WVcmeQD2+A2iMzAo1KpYoJ2daZH9AQAKb3JhbmdlX3R0ZwAAASw2" +
				"S6sfAAAAAAAFWC41MDkAAAOaMIIDljCCAv+gAwIBAgIJAOzGENAox4zdMA0GCSqGSIb3DQEBBQUAMIGPMQswCQYD" +
				"VQQGEwJGUjEWMBQGA1UECBMNSWxlIGRlIEZyYW5jZTEOMAwGA1UEBxMFUGFyaXMxFzAVBgNVBAoTDkZyYW5jZSBU" +
				"ZWxlY29tMSgwJgYDVQQLEx9GVC1PRi1EVEYtREVYLURFQ0ktRUVEQVRBLU9TQ1BTMRUwEwYDVQQDEwxPcmFuZ2VU" +
				"VEctQ0EwHhcNMTAxMTEwMTAzNDQ5WhcNMzAxMTA1MTAzNDQ5WjCBjzELMAkGA1UEBhMCRlIxFjAUBgNVBAgTDUls" +
				"ZSBkZSBGcmFuY2UxDjAMBgNVBAcTBVBhcmlzMRcwFQYDVQQKEw5GcmFuY2UgVGVsZWNvbTEoMCYGA1UECxMfRlQt" +
				"T0YtRFRGLURFWC1ERUNJLUVFREFUQS1PU0NQUzEVMBMGA1UEAxMMT3JhbmdlVFRHLUNBMIGfMA0GCSqGSIb3DQEB" +
				"AQUAA4GNADCBiQKBgQC+MWWiupCgPdKl2jH2dl2HZ5VzzZPc+T/teetDqdme17tDAbzEEKc6bf/WB3bUY4qgS2sb" +
				"B8Gz/jMekfmJ3tLpW93WOwpnmaGAY0+ZdZylacejycAdOeiPS8bq9zUlfYGPi0MvaPcAoSO75hkV/14xLLKjGY7a" +
				"CNMC4Ws1+0PqSQIDAQABo4H3MIH0MB0GA1UdDgQWBBTbMtaQXxFEPq1PYFCzwRirTy6+qzCBxAYDVR0jBIG8MIG5" +
				"gBTbMtaQXxFEPq1PYFCzwRirTy6+q6GBlaSBkjCBjzELMAkGA1UEBhMCRlIxFjAUBgNVBAgTDUlsZSBkZSBGcmFu" +
				"Y2UxDjAMBgNVBAcTBVBhcmlzMRcwFQYDVQQKEw5GcmFuY2UgVGVsZWNvbTEoMCYGA1UECxMfRlQtT0YtRFRGLURF" +
				"WC1ERUNJLUVFREFUQS1PU0NQUzEVMBMGA1UEAxMMT3JhbmdlVFRHLUNBggkA7MYQ0CjHjN0wDAYDVR0TBAUwAwEB" +
				"/zANBgkqhkiG9w0BAQUFAAOBgQBuShubIhCowVw5e/Zx4O/2es78YXMJBXVQ/7bhM4sGZ6HAsahIXg0l6aP8xROG" +
				"sfofetz+9WjRMyeUMzsovcdNnNR/ge0nr5BQb7Ef/4N6DNbd6t0u1InNSRIXemwPI/77ggVf8XgW24JgfSb5CwqS" +
				"q4adfev5K4IUBeQeQmnNMQEAD3ZlcmlzaWduX3NlcnZlcgAAASxVM/4GAAAAAAAFWC41MDkAAAYwMIIGLDCCBZWg" +
				"AwIBAgIQbk/6s8XmacTRZ8mSq+hYxDANBgkqhkiG9w0BAQUFADCBwTELMAkGA1UEBhMCVVMxFzAVBgNVBAoTDlZl" +
				"cmlTaWduLCBJbmMuMTwwOgYDVQQLEzNDbGFzcyAzIFB1YmxpYyBQcmltYXJ5IENlcnRpZmljYXRpb24gQXV0aG9y" +
				"aXR5IC0gRzIxOjA4BgNVBAsTMShjKSAxOTk4IFZlcmlTaWduLCBJbmMuIC0gRm9yIGF1dGhvcml6ZWQgdXNlIG9u" +
				"bHkxHzAdBgNVBAsTFlZlcmlTaWduIFRydXN0IE5ldHdvcmswHhcNMDkwMzI1MDAwMDAwWhcNMTkwMzI0MjM1OTU5" +
				"WjCBtTELMAkGA1UEBhMCVVMxFzAVBgNVBAoTDlZlcmlTaWduLCBJbmMuMR8wHQYDVQQLExZWZXJpU2lnbiBUcnVz" +
				"dCBOZXR3b3JrMTswOQYDVQQLEzJUZXJtcyBvZiB1c2UgYXQgaHR0cHM6Ly93d3cudmVyaXNpZ24uY29tL3JwYSAo" +
				"YykwOTEvMC0GA1UEAxMmVmVyaVNpZ24gQ2xhc3MgMyBTZWN1cmUgU2VydmVyIENBIC0gRzIwggEiMA0GCSqGSIb3" +
				"DQEBAQUAA4IBDwAwggEKAoIBAQDUVo9XOzcopkBj0pXVBXTatRlqltZxVy/iwDSMoJWzjOE3JPMu7UNFBY6J1/ra" +
				"SrX4Po1Ox/lJUEU3QJ90qqBRVWHxYISJpZ6AjS+wIapFgsTPtBR/RxUgKIKwaBLArlwH1/ZZzMtiVlxNSf8miKtU" +
				"UTovStoOmOKJcrn892g8xB85essXgfMMrQ/cYWIbEAsEHikYcV5iy0PevjG6cQIZTiapUdqMZGkD3pz9ff17Ybz8" +
				"hHyIXLTDe+1fK0YS8f0AAZqLW+mjBS6PLlve8xt4+GaRCMBeztWwNsrUqHugffkwer/43RlRKyC6/qfPoU6wZ/WA" +
				"qiuDLtKOVImOHikLAgMBAAGjggKpMIICpTA0BggrBgEFBQcBAQQoMCYwJAYIKwYBBQUHMAGGGGh0dHA6Ly9vY3Nw" +
				"LnZlcmlzaWduLmNvbTASBgNVHRMBAf8ECDAGAQH/AgEAMHAGA1UdIARpMGcwZQYLYIZIAYb4RQEHFwMwVjAoBggr" +
				"BgEFBQcCARYcaHR0cHM6Ly93d3cudmVyaXNpZ24uY29tL2NwczAqBggrBgEFBQcCAjAeGhxodHRwczovL3d3dy52" +
				"ZXJpc2lnbi5jb20vcnBhMDQGA1UdHwQtMCswKaAnoCWGI2h0dHA6Ly9jcmwudmVyaXNpZ24uY29tL3BjYTMtZzIu" +
				"Y3JsMA4GA1UdDwEB/wQEAwIBBjBtBggrBgEFBQcBDARhMF+hXaBbMFkwVzBVFglpbWFnZS9naWYwITAfMAcGBSsO" +
				"AwIaBBSP5dMahqyNjmvDz4Bq1EgYLHsZLjAlFiNodHRwOi8vbG9nby52ZXJpc2lnbi5jb20vdnNsb2dvLmdpZjAp" +
				"BgNVHREEIjAgpB4wHDEaMBgGA1UEAxMRQ2xhc3MzQ0EyMDQ4LTEtNTIwHQYDVR0OBBYEFKXvCxHOwEEDo0plkEiy" +
				"HOBXLX1HMIHnBgNVHSMEgd8wgdyhgcekgcQwgcExCzAJBgNVBAYTAlVTMRcwFQYDVQQKEw5WZXJpU2lnbiwgSW5j" +
				"LjE8MDoGA1UECxMzQ2xhc3MgMyBQdWJsaWMgUHJpbWFyeSBDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eSAtIEcyMTow" +
				"OAYDVQQLEzEoYykgMTk5OCBWZXJpU2lnbiwgSW5jLiAtIEZvciBhdXRob3JpemVkIHVzZSBvbmx5MR8wHQYDVQQL" +
				"ExZWZXJpU2lnbiBUcnVzdCBOZXR3b3JrghB92f4Hz6getxB5Z/uniTTGMA0GCSqGSIb3DQEBBQUAA4GBAGN0Lz1T" +
				"qi+X7CYRZhr+8d5BJxnSf9jBHPniOFY6H5CuOcUgdav4bC1nHynCIdcUiGNLsJsnY5H48KMBJLb7j+M9AgtvVP7U" +
				"zNvWhb98lR5eYhHB2QmcQrmy1KotmDojYMyimvFu6M+O0Ro8XhnF15s1sAIjJOUFuNWI4+D6ufRfAF0Slrj4O266" +
				"ePon5MC54zEX3hju");
			// Throws IOException if the bytes are not a keystore of the default type or the
			// password does not verify, which aborts construction.
			keyStoreBuff.load(new ByteBufferInputStream(keyStoreBuffer), keystorePassword);

			TrustManagerFactory defaultTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// Initialising with this keystore makes its certificates the trust anchors instead of
			// the platform's.
			defaultTmf.init(keyStoreBuff);
			TrustManager[] tms = defaultTmf.getTrustManagers();
			// Exactly one X509 manager is expected from a keystore-backed factory; any other
			// result is rejected rather than picking one.
			if (tms == null || tms.length != 1 || !(tms[0] instanceof X509TrustManager))
				throw new IllegalArgumentException("Invalid keystore");
			trustManager = (X509TrustManager) tms[0];
		} else {
			// Without the built-in keystore, rely on the platform's default trust store
			TrustManagerFactory systemTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory fall back to the platform's default trust store.
			systemTmf.init((KeyStore) null);
			// The first X509TrustManager in the array is used; managers of other types are
			// skipped.
			for (TrustManager tm : systemTmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					trustManager = (X509TrustManager) tm;
					break;
				}
			}
		}
	}
	
	/**
	 * Decodes standard Base64 by collecting 6 bits per alphabet character and emitting a byte
	 * whenever 8 or more bits are pending. For example, the characters T, W, F, u have values 19,
	 * 22, 5, 46: after W, 12 bits are pending and byte 77 is written, leaving 4; after F, byte 97
	 * is written, leaving 2; after u, byte 110 is written, leaving 0.
	 */
	private static ByteBuffer decodeBase64(String s) {
		// Capacity is 6 bits per input character rounded down, an upper bound because skipped
		// characters only shrink the output; 4 characters give 3 bytes.
		ByteBuffer data = ByteBuffer.allocate(s.length() * 6 / 8);
		int buff = 0;
		int buffBits = 0;
		for (int i = 0; i < s.length(); ++i) {
			int b64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".indexOf(s.charAt(i));
			// Characters outside the alphabet, such as padding or line breaks, give -1 and are
			// skipped without adding bits.
			if (b64 != -1) {
				// Bits shifted past the top of the int are lost harmlessly: only the 8 bits just
				// above buffBits are ever written, and buffBits stays below 14.
				buff = (buff << 6) | b64;
				buffBits += 6;
				while (buffBits >= 8) {
					buffBits -= 8;
					// The byte cast keeps the low 8 bits of the shifted value, which are the
					// oldest unwritten bits; fewer than 8 leftover bits at the end are dropped.
					data.put((byte) (buff >> buffBits));						
				}
			}
		}
		((Buffer) data).flip();
		// The buffer was flipped just above, so callers read from position 0 up to the number of
		// bytes actually decoded, not the full capacity.
		return data;
	}
	
	@Override
	public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// With no delegate the method returns without throwing; otherwise a CertificateException
		// from the delegate reaches the caller.
		if (trustManager != null)
			trustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// Forwards the server chain check; a CertificateException thrown by the delegate
		// propagates and causes JSSE to reject the handshake.
		if (trustManager != null)
			trustManager.checkServerTrusted(chain, authType);
	}

	@Override
	public final X509Certificate[] getAcceptedIssuers() {
		// Returns an empty array rather than null when there is no delegate.
		return trustManager != null ? trustManager.getAcceptedIssuers() : new X509Certificate[0];
	}

}
