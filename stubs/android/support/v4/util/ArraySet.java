/* Stand-in for the support library's ArraySet (not obtainable here): a plain Set; the framework's
   android.util.ArraySet is final, so this is a java.util.HashSet. */
package android.support.v4.util;

import java.util.HashSet;

public class ArraySet<E> extends HashSet<E> {
}
