/*
 * Pure checks for when a short has reached its end, whether segment bounds are valid, and which
 * page origin NativeProfile accepts.
 */
package app.obtedex.personal;

final class PlaybackRules {
    static boolean shortReached(
            double time, double duration, boolean isShort, boolean bridged) {
        return isShort
                && !bridged
                && Double.isFinite(duration)
                && duration >= 1d
                && time >= duration;
    }

    /**
     * Needs a non-negative start and a length of at least 1; for example, start 2 and end 3
     * passes, but end 2.9 fails.
     */
    static boolean segmentValid(double start, double end) {
        return Double.isFinite(start)
                && Double.isFinite(end)
                && start >= 0d
                && end - start >= 1d;
    }

    static boolean trustedOrigin(
            String scheme, String host, int port, boolean mainFrame) {
        // Port -1 means the URL names no port, so both the default and an explicit 443 pass.
        return mainFrame
                && "https".equals(scheme)
                && "app-host.example".equals(host)
                && (port == -1 || port == 443);
    }
}
