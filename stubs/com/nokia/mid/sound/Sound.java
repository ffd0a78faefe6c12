package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's tone player, which no package registry serves. The phone's
 * sound device is not rebuilt here: a sound keeps its data and playing it makes no noise.
 */
public class Sound {

    private final byte[] data;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loop) {
    }
}
