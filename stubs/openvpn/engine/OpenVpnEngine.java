/*
 * Stand-in for the OpenVPN engine (its native client and tun device), which can't run here. Started
 * with a profile, it reports WAIT and opens a TCP connection to the profile's remote host and port:
 * reached, it reports AUTH then CONNECTED and holds the connection as its tunnel; not reached, it
 * reports RECONNECTING and stays so until stopped. Stopping reports DISCONNECTED.
 */
package openvpn.engine;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class OpenVpnEngine {

    public interface StateListener {
        void onState(String state);
    }

    private static final Pattern REMOTE = Pattern.compile("(?m)^\\s*remote\\s+(\\S+)\\s+(\\d+)");
    private static StateListener listener;
    private static volatile String state = "DISCONNECTED";
    private static Thread worker;
    private static Socket tunnel;

    private OpenVpnEngine() {
    }

    public static synchronized void setListener(StateListener stateListener) {
        listener = stateListener;
    }

    public static boolean isRunning() {
        return !"DISCONNECTED".equals(state);
    }

    public static String getState() {
        return state;
    }

    public static synchronized void start(String profile) {
        stop();
        Matcher remote = REMOTE.matcher(profile);
        if (!remote.find()) throw new IllegalArgumentException("no remote in the profile");
        InetSocketAddress address = new InetSocketAddress(remote.group(1), Integer.parseInt(remote.group(2)));
        worker = new Thread(() -> run(address));
        report(worker, "WAIT");
        worker.start();
    }

    public static synchronized void stop() {
        if (worker == null) return;
        worker.interrupt();
        worker = null;
        closeTunnel();
        report(null, "DISCONNECTED");
    }

    private static void run(InetSocketAddress address) {
        Thread self = Thread.currentThread();
        Socket socket = new Socket();
        try {
            socket.connect(address, 3000);
            synchronized (OpenVpnEngine.class) {
                if (worker != self) {
                    socket.close();
                    return;
                }
                tunnel = socket;
            }
            report(self, "AUTH");
            report(self, "CONNECTED");
        } catch (IOException e) {
            report(self, "RECONNECTING");
        }
    }

    private static void closeTunnel() {
        try {
            if (tunnel != null) tunnel.close();
        } catch (IOException ignored) {
        }
        tunnel = null;
    }

    /** Reports a state unless it comes from a worker that has been stopped since. */
    private static synchronized void report(Thread from, String newState) {
        if (from != null && from != worker) return;
        state = newState;
        if (listener != null) listener.onState(newState);
    }
}
