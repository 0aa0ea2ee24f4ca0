package com.bradetec.azzalzalah;

/**
 * How tracks are played: streamed from where they are.
 */
public enum PlayerType {
    STREAM
}
