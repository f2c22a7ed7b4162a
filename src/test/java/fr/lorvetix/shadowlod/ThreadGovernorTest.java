package fr.lorvetix.shadowlod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Job 11: background threads lowered, the render thread raised. */
class ThreadGovernorTest {

    @Test
    void lowersMatchingThreadsAndRaisesTheRenderThread() throws Exception {
        Host host = Host.start("threads.threadGovernor = false");
        Thread worker = new Thread(() -> {
            try {
                Thread.sleep(60_000);
            } catch (InterruptedException ignored) {
            }
        }, "Chunk Render Task Executor #1");
        worker.setDaemon(true);
        worker.start();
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
    }
}
