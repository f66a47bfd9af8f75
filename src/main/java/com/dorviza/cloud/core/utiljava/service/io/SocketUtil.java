package com.dorviza.cloud.core.utiljava.service.io;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.SecureRandom;

public class SocketUtil {
    public static final int MIN_PORT_NUMBER = 0;
    public static final int MAX_PORT_NUMBER = 65535;

    private static final int EPHEMERAL_BOTTOM = 49152;
    private static final int EPHEMERAL_TOP = MAX_PORT_NUMBER;
    /**
     * EPHEMERAL_DELTA is 16383.
     */
    private static final int EPHEMERAL_DELTA = EPHEMERAL_TOP - EPHEMERAL_BOTTOM;

    public static int getRandomEphemeralPort() {
        // nextInt excludes its bound, so results range from 49152 to 65534; 65535 is never
        // returned.
        return EPHEMERAL_BOTTOM + (new SecureRandom().nextInt(EPHEMERAL_DELTA));
    }

    public static int getAvailableRandomEphemeralPort() {
        int port = -1;
        // There is no limit on attempts; this keeps drawing until available() reports a free port.
        do {
            port = getRandomEphemeralPort();
        } while(!available(port));
        return port;
    }

    public static InetSocketAddress resolve(InetSocketAddress address) {
        if(address.isUnresolved()) {
            // creating a new address retries the host name lookup
            return new InetSocketAddress(address.getHostString(), address.getPort());
        } else {
            return address;
        }
    }

    /**
     * Checks if a port is available for binding. A port is "available" if the port is not used
     * by any network socket and no connection exists to or from that port.
     *
     * NOTE: There is an inherent race condition in this method. It returns a boolean when checking
     * a port for availability, but at the time the caller tries to use the port, it may
     * have been taken by other processes.
     *
     * This method checks both UDP and TCP ports.
     *
     * @param port The port to check.
     * @return True, if the port is available, false if it is in use.
     *
     * @throws IllegalArgumentException If the port is not in the valid range (0 - 65535)
     */
    public static boolean available(int port) {

        if (port < MIN_PORT_NUMBER || port > MAX_PORT_NUMBER) {
            throw new IllegalArgumentException("Invalid start port: " + port);
        }

        ServerSocket ss = null;
        DatagramSocket ds = null;
        try {
            // The port counts as free only if both the TCP and the UDP socket can bind; an
            // IOException from either yields false.
            ss = new ServerSocket(port);
            ss.setReuseAddress(true);
            ds = new DatagramSocket(port);
            ds.setReuseAddress(true);
            return true;
        } catch (IOException e) {
        } finally {
            // Both sockets are closed in every path, so the check never keeps the port bound.
            if (ds != null) {
                ds.close();
            }

            if (ss != null) {
                try {
                    ss.close();
                } catch (IOException e) {
                }
            }
        }

        return false;
    }
}
