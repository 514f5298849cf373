package com.landelix.core.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;

/**
 * This machine's addresses, read from its own network interfaces.
 */
public class NetworkUtils {
    private static final Log LOG = new Log();

    /**
     * @return the first IPv4 address that is neither loopback nor private, else the private one
     */
    public static String getPublicAddress() {
        // Tries a non-private, non-loopback IPv4 address first; with none, falls back to a private
        // one and then to the host's own address.
        String address = findAddress(false);
        return address != null ? address : getPrivateLocalAddress();
    }

    /**
     * @return the first private (site-local) IPv4 address, else the host's own address
     */
    public static String getPrivateLocalAddress() {
        // Only when no interface has a site-local IPv4 address does the host name lookup decide.
        String address = findAddress(true);
        if (address != null) {
            return address;
        }
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            // The loopback address is the last resort, so this never returns null.
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }

    private static String findAddress(boolean siteLocal) {
        try {
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Down and loopback interfaces are skipped because their addresses can't be
                // reached from other machines.
                if (!nic.isUp() || nic.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                    // Link-local addresses are left out on both passes. The flag selects which
                    // pass this is, and the first match in the platform's enumeration order wins.
                    if (address instanceof Inet4Address && !address.isLinkLocalAddress()
                            && address.isSiteLocalAddress() == siteLocal) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // Returning null lets the callers fall back to the next source.
            LOG.warn("Could not list the network interfaces", e);
        }
        return null;
    }

    /**
     * @return the bytes received and sent by all interfaces but loopback since boot, from the
     * kernel's counters; 0 where they can't be read
     */
    public static long getTotalThroughput() {
        long total = 0;
        try {
            // This file exists only on Linux. Elsewhere the open fails with an IOException and the
            // total stays 0.
            BufferedReader reader = new BufferedReader(new FileReader("/proc/net/dev"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // The two header lines of this file have no colon and are skipped here.
                    int colon = line.indexOf(':');
                    if (colon < 0 || line.substring(0, colon).trim().equals("lo")) {
                        continue;
                    }
                    // Splitting at the colon copes with a name glued to the first number, as in
                    // "eth0:1234". Column 0 is bytes received and column 8 is bytes sent, after
                    // the eight receive fields.
                    String[] columns = line.substring(colon + 1).trim().split("\\s+");
                    total += Long.parseLong(columns[0]) + Long.parseLong(columns[8]);
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            LOG.fine("Could not read the interface counters", e);
        }
        return total;
    }
}
