/*
 * Holds a debug switch and the image and movie share-type codes.
 */
package org.vellenor.blogpost.utils;

public class Consts {

	public static final boolean DEBUG = false;

    public static final int SHARE_IMAGE = 0;
    public static final int SHARE_MOVIE = 1;
}
