package com.orange.eapsim;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Network identification.
 * <p>
 * This class is used by the eap-sim network code to identify
 * itself on the 3GPP networks.
 */
public final class NetworkIdentity {

  /**
   * Suffix of our network WLAN identity.
   * <p>
   * This string, when set, has the form:
   * <tt>IMSI@wlan.mncOOO.mccOOO.pub.3gppnetwork.org</tt>
   */
  private static String wlanRealm;

  /**
   * Realm part of our APN WLAN identity.
   * <p>
   * This string, when set, has the form:
   * <tt>.mncOOO.mccOOO.pub.3gppnetwork.org</tt>
   */
  private static String realm;

  public static String appendWlanRealm(String user) {
    return user + NetworkIdentity.wlanRealm;
  }

  /**
   * Initializes the user identity from the SIM card information.
   * <p>
   * This information has to be set in order to use eap-sim.
   *
   * @param context The application's Context.
   *
   * @return true on success, false otherwise.
   */
  public static boolean initFromSim(Context context) {
    TelephonyManager tm = (TelephonyManager)context.getSystemService(
      Context.TELEPHONY_SERVICE);

    String imsi = tm.getSubscriberId();
    boolean success = (imsi != null);

    if(success) {
      // MCC and MNC of the SIM operator
      String mcc_mnc = tm.getSimOperator();

      // Construct the 3GPP-specific portion of the user name
      String mnc = mcc_mnc.length() < 6 ? ".mnc" + '0' + mcc_mnc.substring(3) :
        ".mnc" + mcc_mnc.substring(3);
      String tmpRealm = mnc + ".mcc" + mcc_mnc.substring(0, 3);
      wlanRealm = imsi + "@wlan" + tmpRealm + ".pub.3gppnetwork.org";
      realm = tmpRealm + ".pub.3gppnetwork.org";
    }

    return success;
  }

  public static String appendRealm(String user) {
    return user + ".w-apn" + NetworkIdentity.realm;
  }

}
