package com.tech.applications.coretools;

import java.util.Random;

public class RandomTools {

    /**
     * A uniform value in [min, max).
     */
    public static float getRandomBetween(Random random, float min, float max) {
        return min + random.nextFloat() * (max - min);
    }
}
