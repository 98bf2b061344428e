/*
 * Declares an empty final class that has no members or behaviour.
 */
package com.solmeto.downmanager;

public final class PlaceholderL {
}
