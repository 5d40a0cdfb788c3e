/*
 * A static helper with no state; the private constructor means it is never instantiated.
 */
package com.teldelor.devro.ihabtawfik;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Whether the device has a network to download from, found without a Context.
 */
public final class NetworkUtil {

    private NetworkUtil() {
    }

    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isOnline() {
        try {
            // The first interface that is up and not loopback ends the search; a SocketException
            // while listing them answers false.
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (network.isUp() && !network.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException exc) {
            exc.printStackTrace();
        }
        return false;
    }
}
