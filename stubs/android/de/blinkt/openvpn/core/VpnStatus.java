// Replacement for the OpenVPN client module's status hub (the module can't be had here): it keeps
// the state and byte-count listeners and hands each report on to them.
package de.blinkt.openvpn.core;

import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {
    private static final CopyOnWriteArrayList<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<ByteCountListener> byteCountListeners = new CopyOnWriteArrayList<>();
    private static long lastIn, lastOut;

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);

        void setConnectedVPN(String uuid);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    /**
     * A new listener gets nothing until the next report, unlike the library, which hands it the
     * last state at once.
     */
    public static void addStateListener(StateListener listener) {
        stateListeners.addIfAbsent(listener);
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static void addByteCountListener(ByteCountListener listener) {
        byteCountListeners.addIfAbsent(listener);
    }

    public static void removeByteCountListener(ByteCountListener listener) {
        byteCountListeners.remove(listener);
    }

    public static void updateStateString(String state, String message, int resid, ConnectionStatus level) {
        for (StateListener listener : stateListeners) {
            listener.updateState(state, message, resid, level);
        }
    }

    /** Takes the tunnel's totals; each listener also gets what came since the last report. */
    public static synchronized void updateByteCount(long in, long out) {
        long diffIn = in - lastIn;
        long diffOut = out - lastOut;
        lastIn = in;
        lastOut = out;
        for (ByteCountListener listener : byteCountListeners) {
            listener.updateByteCount(in, out, diffIn, diffOut);
        }
    }
}
