/*
 * Has one constant, so any valid ordinal is 0.
 */
package com.quavanor.dangdutkoplo;

/**
 * How tracks reach the player. The PLAYER_TYPE extra carries the ordinal, so STREAM is 0.
 */
public enum PlayerType {
    STREAM
}
