package com.pelvoza.J2MEShared.engine;

import java.util.Random;

/**
 * Geometry and chance for the game rules. Angles run in frame units, frameSize() of them to a
 * half turn; lengths are in the units of cellSize(), y up.
 */
public class Engine {

    /**
     * 128 units make a half turn, so 64 is a quarter turn and 256 a full one.
     */
    private static final int FRAME_SIZE = 128;

    private int    cellSize;
    private Random random;

    public Engine(int cellSize, long seed) {
        this.cellSize = cellSize;
        // A fixed seed repeats the same draws, which the rule tests rely on.
        this.random = new Random(seed);
    }

    public int cellSize() {
        return this.cellSize;
    }

    public int frameSize() {
        return FRAME_SIZE;
    }

    /* The x offset of a point one cell from the centre at this angle; 0 gives +cellSize. */
    public int pixelX(int angle) {
        // The cast truncates toward zero: at angle 64 and cell 400 the cosine gives about 2e-14,
        // so 0.
        return (int)(Math.cos(angle * Math.PI / FRAME_SIZE) * this.cellSize);
    }

    /* The y offset of a point one cell from the centre at this angle; a quarter turn gives +cellSize. */
    public int pixelY(int angle) {
        return (int)(Math.sin(angle * Math.PI / FRAME_SIZE) * this.cellSize);
    }

    /* 0 to n - 1. */
    public int randomInt(int n) {
        // n must be positive, or Random.nextInt throws.
        return this.random.nextInt(n);
    }

    /* The number of steps in a turn of either sign. */
    public int rotationSteps(int steps) {
        return Math.abs(steps);
    }
}
