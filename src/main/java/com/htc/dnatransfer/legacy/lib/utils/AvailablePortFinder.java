/*
 * Probes ports upward by binding a ServerSocket to each one and closing it at once; the first bind
 * that succeeds gives the port.
 */
package com.htc.dnatransfer.legacy.lib.utils;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.NoSuchElementException;

/** Finds a TCP port nothing listens on yet. */
public class AvailablePortFinder {

    public static final int MIN_PORT_NUMBER = 1024;
    public static final int MAX_PORT_NUMBER = 65535;

    public static int getNextAvailable() {
        return getNextAvailable(MIN_PORT_NUMBER);
    }

    /** The first port from fromPort on that can be bound; NoSuchElementException when none is left. */
    public static int getNextAvailable(int fromPort) {
        // Example: from 8000, if 8000 and 8001 are taken, the bind succeeds at 8002 and 8002 is
        // returned; a fromPort above 65535 skips the loop and throws.
        for (int port = fromPort; port <= MAX_PORT_NUMBER; port++) {
            if (isAvailable(port)) {
                return port;
            }
        }
        throw new NoSuchElementException("no free port from " + fromPort);
    }

    private static boolean isAvailable(int port) {
        ServerSocket socket = null;
        try {
            // Binds on all local addresses; any IOException, such as the port being in use, counts
            // as taken.
            socket = new ServerSocket(port);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    // the probe socket is gone either way
                }
            }
        }
    }
}
