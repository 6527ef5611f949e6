/*
 * Serializable holder for the player's game state and preference flags, starting from the defaults
 * declared below. Only level, sound, hit counter and the rated flag have setters, so the remaining
 * values can change only through serialization or package access. Because the class is
 * serializable, instances can be written whole and read back with their state.
 */
package com.ralrodex.riddler.pro;

import java.io.Serializable;

public class GameSettings implements Serializable {

    private int lives = 3;
    private int level = 1;
    private int score = 0;
    private boolean soundEnabled = false;
    private int hitCounter = 0;
    private int interval = 5;
    /**
     * False until setRated(true) is called; read back through isRated.
     */
    private boolean rated = false;

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public GameSettings() {
    }

    public void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public int getLives() {
        return lives;
    }

    public int getHitCounter() {
        return hitCounter;
    }

    public void setHitCounter(int hitCounter) {
        this.hitCounter = hitCounter;
    }

    public int getInterval() {
        return interval;
    }

    public boolean isRated() {
        return rated;
    }

    public void setRated(boolean rated) {
        this.rated = rated;
    }



}
