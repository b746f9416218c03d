/*
 * Small stand-in for the Android Support Library's ArraySet: a plain hash set.
 */
package android.support.v4.util;

import java.util.HashSet;

public class ArraySet<E> extends HashSet<E> {
}
