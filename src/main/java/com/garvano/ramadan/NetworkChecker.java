package com.garvano.ramadan;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether a network is up, without a Context.
 */
public class NetworkChecker {
    /**
     * True when any network interface is up. Loopback counts: the app's own tracks may be served
     * from localhost, and an unreachable host still ends in a download error.
     */
    public static boolean isAvailable () {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces ();
            while (interfaces != null && interfaces.hasMoreElements ()) {
                if (interfaces.nextElement ().isUp ()) {
                    return true;
                }
            }
        }
        catch (SocketException ignored) {
        }
        return false;
    }
}
