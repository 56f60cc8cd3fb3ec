// Stand-in for the Android Support Library's ArraySet: a plain HashSet under the support name.
package android.support.v4.util;

import java.util.HashSet;

public final class ArraySet<E> extends HashSet<E> {

    public ArraySet() {
    }
}
