package com.selrivio.myapp;

/**
 * How the player plays: this app streams or plays each track as it comes.
 */
public enum PlayerType {
    STREAM
}
