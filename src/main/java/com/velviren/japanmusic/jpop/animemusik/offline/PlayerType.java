/*
 * It has one constant, so every comparison on it sees only STREAM.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

/**
 * The kind of player the screens ask for. STREAM (constant 0) is the value every PLAYER_TYPE
 * extra carries.
 */
public enum PlayerType {
    STREAM
}
