/*
 * Represents a Kotlin class when reflection is absent. Equality and hashing go through
 * KotlinSupport.kotlinClassOf of the instance, and toString appends a note. The static block pairs
 * each of 23 interface classes with its position and copies the pairs into a map.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Заглушка: класс Kotlin недоступен без рефлексии. */
public final class ReflectionUnavailable implements KClassProvider {
    static {
        Iterable types = ListFactory.listOf(new Class[]{
                ResultProducer.class, Transformer.class, MethodInvoker.class, Reducer.class,
                Selector.class, Sorter.class, Merger.class, Joiner.class, Splitter.class,
                Grouper.class, Flattener.class, Counter.class, Indexer.class, Stacker.class,
                Filler.class, Sampler.class, Mapper.class, Chunker.class, Binder.class,
                Folder.class, Pruner.class, Scanner.class, Tracer.class});

        // The initial capacity comes from the iterable's size when one is known.
        java.util.ArrayList list = new java.util.ArrayList(IterableUtils.collectionSizeOrDefault(types));
        int i = 0;
        for (Object next : types) {
            int index = i + 1;
            // i goes negative only after an int overflow past Integer.MAX_VALUE elements, and the
            // check runs before the add.
            if (i < 0) {
                throw new ArithmeticException("Index overflow has happened.");
            }
            // Indexes start at 0, so ResultProducer maps to 0, Transformer to 1 and Tracer to 22.
            list.add(new NodePair((Class) next, Integer.valueOf(i)));
            i = index;
        }

        // An empty list builds nothing and one pair builds a singleton map. Larger lists fill a
        // LinkedHashMap, which keeps the list order.
        switch (list.size()) {
            case 0:
                break;

            case 1:
                NodePair first = (NodePair) list.get(0);
                Collections.singletonMap(first.first, first.second);
                break;

            default:
                Map map = new LinkedHashMap(KotlinSupport.mapCapacity(list.size()));
                int size = list.size();
                for (int j = 0; j < size; j++) {
                    Object item = list.get(j);
                    NodePair pair = (NodePair) item;
                    map.put(pair.first, pair.second);
                }
                break;
        }
    }

    @Override
    public boolean equals(Object other) {
        // Two instances are equal only when both are ReflectionUnavailable and their Kotlin class
        // objects are equal.
        return other instanceof ReflectionUnavailable
            && KotlinSupport.kotlinClassOf(this).equals(KotlinSupport.kotlinClassOf((ReflectionUnavailable) other));
    }

    @Override
    public int hashCode() {
        return KotlinSupport.kotlinClassOf(this).hashCode();
    }

    @Override
    public String toString() {
        // Produces, for example, "class unnamed.ReflectionUnavailable (Kotlin reflection is not
        // available)".
        return getClass().toString() + " (Kotlin reflection is not available)";
    }
}
