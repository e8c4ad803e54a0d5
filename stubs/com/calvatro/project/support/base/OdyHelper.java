/*
 * Stand-in for the maker's com.calvatro.project module: facts about the running server.
 */
package com.calvatro.project.support.base;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class OdyHelper {

    public static String getLocalIp() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }
}
