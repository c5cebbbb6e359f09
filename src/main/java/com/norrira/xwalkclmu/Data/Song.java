package com.norrira.xwalkclmu.Data;

/**
 * A track of the player, as MainActivity.updateUI names it.
 */
public class Song {
}
