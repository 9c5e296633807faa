/*
 * Declares an empty class with no fields or methods.
 */
package com.quasano.pictwitter.instance;

public class IndexNameUtil {
	
}
