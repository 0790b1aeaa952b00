package com.garlevel.matrood;

/**
 * How the audio screens play their tracks: through AudioService, which streams or plays each item.
 */
public enum PlayerType {
    /**
     * The only constant, so every audio screen plays through AudioService.
     */
    STREAM
}
