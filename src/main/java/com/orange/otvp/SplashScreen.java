/*
 * Declares SplashScreen as a subclass of OrangeTVPlayer with no members of its own.
 */
package com.orange.otvp;

public class SplashScreen extends OrangeTVPlayer
{

}
