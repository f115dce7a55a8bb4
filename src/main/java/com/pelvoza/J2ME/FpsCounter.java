/*
 * Caps a game loop's frame rate. startFrame stamps the frame's start time, and limitFrame, called
 * at the end of the frame, sleeps off whatever remains of the per-frame budget and then records a
 * frame-rate estimate that drawStats prints in red. startFrame must run before limitFrame in each
 * frame, because limitFrame measures from that timestamp.
 */
package com.pelvoza.J2ME;

import javax.microedition.lcdui.Graphics;

public class FpsCounter {

    private long   frameCount;
    private long   totalSleepMs;
    private long   lastFrameTime;
    private long   now;
    private long   elapsed;
    private long   sleepMs;
    private long   fps;
    private int    maxFps;
    private int    frameDelayMs;

    private static final int DEFAULT_SLEEP_MS = 5;
    private static final int DEFAULT_FPS      = 40;

    public FpsCounter(int maxFps) {
        if (maxFps <= 0 )
            this.maxFps = DEFAULT_FPS;
        else
            this.maxFps = maxFps;
        // Integer division: a maxFps of 40 gives 25 ms per frame, while any maxFps above 1000
        // gives 0, so every frame then takes the yield path.
        this.frameDelayMs = 1000/this.maxFps;
        sleepMs = DEFAULT_SLEEP_MS;
        frameCount = totalSleepMs = 1;
    }

    /* Returns the current time in milliseconds, once per frame. */
    public long startFrame() {
        frameCount++;
        this.lastFrameTime = System.currentTimeMillis();
        return lastFrameTime;
    }

    /* Limits the FPS to the maximum specified */
    public void limitFrame() {
        
        now = System.currentTimeMillis();
        elapsed = now - lastFrameTime;
        sleepMs = frameDelayMs - elapsed;

        // The frame already used its budget, so it yields instead of sleeping and re-reads the
        // clock, letting the rate reflect the time actually spent.
        if (sleepMs <= 0) {
            Thread.yield();
            now = System.currentTimeMillis();
            elapsed = now - lastFrameTime; // see how much it really slept
            sleepMs = 0;
        }
        else {
            try {
                Thread.sleep(sleepMs);
            }
            catch (InterruptedException e) {
                System.out.println(e);
            }
        }

        // Update stats; a frame shorter than the clock's 1 ms step counts as 1 ms
        fps = (1000 / Math.max(1, elapsed + sleepMs));
        totalSleepMs += sleepMs;
    }

    public void drawStats(Graphics g, int x, int y) {
        g.setColor(0xff0000);
        g.drawString("FPS : " + fps, x, y, 0);
        g.drawString("MAX FPS : " + maxFps, x, y+10, 0);
        g.drawString("SLEEP MS : " + sleepMs, x, y+20, 0);
    }
}
