/*
 * Declares an empty public final class with no fields or methods.
 */
package com.elmera.jpegviewer;

public final class ViewerUtils {
}
