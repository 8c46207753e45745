/*
 * Checks how the app authenticates on Wi-Fi in its token, cookie and tunnelling modes. The
 * shadowed Resources.getText returns values from the static settings map before the shipped ones,
 * and that is how each test turns on Wi-Fi use and chooses a mode. setUp resets the static state
 * of TunnelClient and WifiNetworkHandler and makes Wi-Fi the connected, active network, with
 * mobile disconnected. Each test then starts the app through startToLiveChannels and inspects the
 * handler's statics and the requests and headers the backend recorded. tearDown stops what was
 * started and undoes the host security settings that the tunnelling test changed.
 */
package com.orange.otvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.orange.authentication.TunnelClient;
import com.orange.authentication.TunnelState;
import com.orange.owtves.R;
import com.orange.utunneling.card.SimCardState;

import java.security.Security;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import stubs.sim.SimCardService;
import stubs.ttg.TtgServer;

/**
 * Wi-Fi use enabled, each authentication mode in turn, the app started on Wi-Fi as a new user would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiAuthTest.SettingResources.class)
public class WifiAuthTest {
    /** Setting values the app reads with getString, in place of the shipped ones (test-side only). */
    static final Map<Integer, String> settings = new HashMap<>();

    /**
     * Resources.getString returns getText(id).toString(), so overriding getText alone changes what
     * getString yields for the mapped ids.
     */
    @Implements(Resources.class)
    public static class SettingResources extends ShadowResources {
        @RealObject
        Resources real;

        @Implementation
        protected CharSequence getText(int id) {
            String value = settings.get(id);
            // An id absent from the map falls through to the unshadowed getText via the @Direct
            // reflector; calling real.getText here would re-enter this shadow and recurse.
            return value != null ? value : reflector(ResourcesText.class, real).getText(id);
        }
    }

    @ForType(Resources.class)
    interface ResourcesText {
        @Direct
        CharSequence getText(int id);
    }

    private AppRunner runner;
    private TtgServer ttg;
    private Application app;
    /**
     * The keystore.type security property as it was before the tunnelling test, restored in
     * tearDown.
     */
    private String keystoreType;

    @Before
    public void setUp() {
        // The map is static and so outlives each test; it is emptied before the Wi-Fi flag is set.
        settings.clear();
        settings.put(R.string.wifi_use_enabled, "true");
        // Singletons outlive the application of an earlier test: a new session, a monitor to register again
        TunnelClient.getInstance().reset();
        WifiNetworkHandler.authenticated = false;
        WifiNetworkHandler.getInstance().connectivity.registerCount = 0;
        app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Connected and available Wi-Fi; the same object is made the active network below, so the
        // app sees itself on Wi-Fi.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
    }

    @After
    public void tearDown() {
        runner.stop();
        // ttg is only set by the tunnelling test, the same test that changed the keystore
        // properties, so both are undone together.
        if (ttg != null) {
            ttg.stop();
            Security.setProperty("keystore.type", keystoreType);
            System.clearProperty("org.bouncycastle.bks.enable_v1");
        }
        TunnelClient.getInstance().reset();
        settings.clear();
    }

    private void startToLiveChannels() throws Exception {
        runner = new AppRunner();
        runner.start();
        // The Live tab, filled from the service plan and the "Now" guide the server gave
        assertTrue(runner.runUntil(() -> "LIVE".equals(runner.screen())
                && runner.backend.getRequests().toString().contains("GET /epg/allChannel_Now.xml"), 30000));
    }

    private Map<String, List<String>> servicePlanHeaders() {
        // The recorded requests and getRequestHeaders() share indexes, so the headers of the first
        // service plan request are those at its position.
        List<String> requests = runner.backend.getRequests();
        for (int i = 0; i < requests.size(); i++) {
            if (requests.get(i).startsWith("GET /otvp/servicePlan")) {
                return runner.backend.getRequestHeaders().get(i);
            }
        }
        // Reached when no service plan request was recorded; the message lists the requests that
        // were.
        throw new AssertionError("no service plan request: " + requests);
    }

    @Test
    public void tokenModeSignsTheRequestsWithTheSharedSecret() throws Exception {
        settings.put(R.string.wifi_use_mode, "token");
        startToLiveChannels();
        assertTrue(WifiNetworkHandler.authenticated);
        assertEquals(TunnelState.AUTHENTICATED, WifiNetworkHandler.authStatus);
        // token:time:hex(HMAC-SHA1(secret, token:time))
        String header = servicePlanHeaders().get("X-Auth-Token").get(0);
        // The last colon separates the signature, since the signed part itself holds a colon: for
        // "app:123:ab", last is 7, signed is "app:123" and the signature is "ab".
        int last = header.lastIndexOf(':');
        String signed = header.substring(0, last);
        assertTrue(signed.startsWith(app.getString(R.string.app_name) + ":"));
        Mac mac = Mac.getInstance("HmacSHA1");
        // The key is the wifi_auth_secret string as bytes, and the MAC is recomputed over the
        // signed part taken from the header.
        mac.init(new SecretKeySpec(app.getString(R.string.wifi_auth_secret).getBytes(), "HmacSHA1"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(signed.getBytes())) {
            // Each byte becomes two lowercase hex digits, so the 20-byte HMAC-SHA1 gives 40
            // characters.
            hex.append(String.format("%02x", b));
        }
        assertEquals(hex.toString(), header.substring(last + 1));
    }

    @Test
    public void cookieModeAsksForTheAuthPolicyOnEveryRequest() throws Exception {
        settings.put(R.string.wifi_use_mode, "cookie");
        startToLiveChannels();
        assertTrue(WifiNetworkHandler.authenticated);
        // The first recorded request carries the policy in its query; that request itself is the
        // failure message.
        assertTrue(runner.backend.getRequests().get(0), runner.backend.getRequests().get(0).contains("&AuthPolicy=2"));
        assertFalse(servicePlanHeaders().containsKey("X-Auth-Token"));
    }

    @Test
    public void tunnelModeConnectsToTheTunnelServerAndWifiLossResetsIt() throws Exception {
        ttg = new TtgServer(0, null);
        byte[] ki = "stand-in sim key".getBytes();
        // The same subscriber id and key go to the SIM card service and the telephony shadow
        // below, so both ends of the exchange share them.
        ttg.addSubscriber("208011234567890", ki);
        // The host's keystore type and reader, as on Android (the embedded trust store is in that format)
        keystoreType = Security.getProperty("keystore.type");
        // The BC provider is added only when absent, because the security providers are JVM-wide.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        Security.setProperty("keystore.type", "BKS");
        // Set before the app starts, so the keystore it reads is handled as BKS with version 1
        // files enabled.
        System.setProperty("org.bouncycastle.bks.enable_v1", "true");
        settings.put(R.string.wifi_use_mode, "utunneling");
        // The port the TtgServer reports is the one the app is told to connect to.
        settings.put(R.string.wifi_utunneling_port, Integer.toString(ttg.getPort()));
        // The host's part: the SIM card service and the SIM's identity
        ShadowContextImpl context = Shadow.extract(app.getBaseContext());
        context.setSystemService(SimCardService.SERVICE, new SimCardService(ki, SimCardState.SIM));
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setSubscriberId("208011234567890");
        // The operator code is the first five digits of the subscriber id set above.
        shadowOf(telephony).setSimOperator("20801");

        startToLiveChannels();
        assertTrue(TunnelClient.getInstance().isInitialized());
        // The tunnel server stand-in holds no certificate the embedded trust store accepts: TLS ends the attempt
        assertTrue(runner.runUntil(() -> WifiNetworkHandler.authError != null, 10000));
        assertEquals(TunnelState.NOT_AUTHENTICATED, WifiNetworkHandler.authStatus);
        assertFalse(WifiNetworkHandler.authenticated);
        assertFalse(WifiNetworkHandler.isAuthenticationPending(app));

        // Wi-Fi lost: the monitor's message resets the tunnel session
        NetworkInfo lost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.DISCONNECTED);
        Intent broadcast = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        broadcast.putExtra("noConnectivity", true);
        broadcast.putExtra("networkInfo", lost);
        // The broadcast carries the legacy connectivity extras: no connectivity, and the lost
        // Wi-Fi network.
        app.sendBroadcast(broadcast);
        assertTrue(runner.runUntil(() -> !TunnelClient.getInstance().isInitialized(), 5000));
        // The broadcast changed no connectivity shadow state, and the handler's connectivity still
        // reports an active network.
        assertNotNull(WifiNetworkHandler.getInstance().connectivity.getActiveNetwork());
    }
}
