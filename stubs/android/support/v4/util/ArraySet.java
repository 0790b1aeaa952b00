// Stand-in for the support library's ArraySet (not served by any registry here): used only as a
// java.util.Set.
package android.support.v4.util;

import java.util.HashSet;

/**
 * Hash-backed here, unlike the real array-backed ArraySet.
 */
public final class ArraySet<E> extends HashSet<E> {
}
