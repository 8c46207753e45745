/*
 * Gives this package a SplashScreen class that inherits all behaviour from its imported parent and
 * adds none.
 */
package com.orange.owtves;

import com.orange.otvp.OrangeTVPlayer;

public class SplashScreen extends OrangeTVPlayer {
}
