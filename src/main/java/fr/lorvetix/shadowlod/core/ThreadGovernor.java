package fr.lorvetix.shadowlod.core;

import fr.lorvetix.shadowlod.ShadowLOD;

import java.util.Arrays;
import java.util.Locale;

/**
 * Lowers background threads whose names match {@link Settings#lowPriorityThreads} to the lowest
 * Java priority and raises the render thread to the highest, so the OS scheduler favours the
 * render thread when the CPU is saturated.
 *
 * <p>Polls every few seconds, since matching threads may be created at any time.
 */
public final class ThreadGovernor {

    /**
     * Set only by start(); a second call after the flag is set returns without starting another
     * thread.
     */
    private static volatile boolean started = false;

    public static void start() {
        if (started) return;
        started = true;
        Thread t = new Thread(ThreadGovernor::loop, "ShadowLOD Thread Governor");
        // Daemon, so this endless loop never keeps the JVM alive at exit.
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    private static void loop() {
        Thread[] buf = new Thread[512];
        while (true) {
            try {
                // The sleep comes first, so the first pass runs about 3 s after start and the
                // toggle is rechecked on every poll.
                Thread.sleep(3000L);
                if (!Settings.threadGovernor) continue;

                ThreadGroup root = Thread.currentThread().getThreadGroup();
                while (root.getParent() != null) root = root.getParent();

                // Recursing from the root group reaches every live thread; n is how many were
                // copied, never more than buf.length.
                int n = root.enumerate(buf, true);
                if (n == buf.length) {
                    // Buffer may have been too small; grow it for the next poll, keeping this poll's
                    // threads.
                    buf = Arrays.copyOf(buf, buf.length * 2);
                }
                for (int i = 0; i < n; i++) {
                    Thread th = buf[i];
                    if (th == null) continue;
                    String name = th.getName();
                    // Exact name match, checked before the pattern list, so the render thread is
                    // raised even if a low-priority pattern also matches it.
                    if (name.equals("Render thread")) {
                        if (th.getPriority() != Thread.MAX_PRIORITY) th.setPriority(Thread.MAX_PRIORITY);
                    } else {
                        if (matches(name) && th.getPriority() != Thread.MIN_PRIORITY) {
                            th.setPriority(Thread.MIN_PRIORITY);
                        }
                        buf[i] = null; // don't keep references to threads that may die
                    }
                }
            } catch (InterruptedException ie) {
                // Interruption is the only way the loop ends; other failures are logged below and
                // polling goes on.
                return;
            } catch (Throwable t) {
                ShadowLOD.LOG.debug("[ShadowLOD] thread governor", t);
            }
        }
    }

    private static boolean matches(String name) {
        // Locale.ROOT keeps lowercasing independent of the default locale. Patterns are not
        // lowercased here, so only lowercase patterns can match. Empty patterns are skipped
        // because contains("") is always true.
        String n = name.toLowerCase(Locale.ROOT);
        for (String p : Settings.lowPriorityThreads) {
            if (!p.isEmpty() && n.contains(p)) return true;
        }
        return false;
    }

    private ThreadGovernor() {}
}
