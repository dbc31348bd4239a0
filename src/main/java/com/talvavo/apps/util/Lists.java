/*
 * Short factory methods for typed ArrayLists.
 */
package com.talvavo.apps.util;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Shorthand for creating {@link ArrayList}s.
 */
public class Lists {

    public static <E> ArrayList<E> newArrayList() {
        return new ArrayList<E>();
    }

    public static <E> ArrayList<E> newArrayList(E... elements) {
        // Sized to the element count before copying; the elements may include nulls.
        ArrayList<E> list = new ArrayList<E>(elements.length);
        Collections.addAll(list, elements);
        return list;
    }
}
