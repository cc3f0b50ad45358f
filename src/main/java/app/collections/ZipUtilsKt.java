/*
 * Pairs two iterables element by element into a list of pairs and stops at the end of the shorter
 * input, so the longer input's extra elements are dropped.
 */
package app.collections;

import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

abstract class ZipUtilsKt extends CollectionsBase {
    public static List zip(Iterable iterable, Iterable other) {
        Iterator it = iterable.iterator();
        Iterator it2 = other.iterator();
        // Capacity is the smaller size, with 10 assumed for an input that is not a collection.
        List arrayList = new ArrayList(Math.min(CollectionsKt.collectionSizeOrDefault(iterable, 10), CollectionsKt.collectionSizeOrDefault(other, 10)));
        while (it.hasNext() && it2.hasNext()) {
            arrayList.add(TuplesKt.to(it.next(), it2.next()));
        }
        return arrayList;
    }
}
