package fr.lorvetix.shadowlod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Background threads lowered, the render thread raised. */
class ThreadGovernorTest {

    private static Thread sleeper(String name) {
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(60_000);
            } catch (InterruptedException ignored) {
            }
        }, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    @Test
    void lowersMatchingThreadsAndRaisesTheRenderThread() throws Exception {
        Host host = Host.start("threads.threadGovernor = false");
        Thread worker = sleeper("Chunk Render Task Executor #1");
        Thread render = Thread.currentThread();
        host.frames(1);
        Thread.sleep(4000);
        assertEquals(Thread.NORM_PRIORITY, worker.getPriority());
        assertEquals(Thread.NORM_PRIORITY, render.getPriority());

        host.config("threads.threadGovernor = true");
        host.frames(1);
        for (int i = 0; i < 80 && worker.getPriority() != Thread.MIN_PRIORITY; i++) Thread.sleep(100);
        assertEquals(Thread.MIN_PRIORITY, worker.getPriority());
        assertEquals(Thread.MAX_PRIORITY, render.getPriority());

        // More live threads than the governor's 512 slots: the next poll, 3 s after the last one,
        // still lowers a new worker (checked before the poll after it, 6 s after the last one).
        Thread second = sleeper("Chunk Render Task Executor #2");
        for (int i = 0; i < 600; i++) sleeper("Filler " + i);
        Thread.sleep(4500);
        assertEquals(Thread.MIN_PRIORITY, second.getPriority());
    }
}
