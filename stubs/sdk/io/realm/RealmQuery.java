// Stand-in for Realm's query (native database, not served); see Realm.java. Matches fields by reflection.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Offers only a String equalTo and findFirst, while Realm's query also matches numbers, booleans
 * and dates and has findAll.
 */
public class RealmQuery<E extends RealmObject> {

    private final List<E> candidates;

    RealmQuery(List<E> candidates) {
        this.candidates = candidates;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        List<E> kept = new ArrayList<>();
        for (E o : candidates) {
            Object fieldValue = read(o, fieldName);
            if (value == null ? fieldValue == null : value.equals(fieldValue)) {
                kept.add(o);
            }
        }
        candidates.clear();
        candidates.addAll(kept);
        return this;
    }

    public E findFirst() {
        return candidates.isEmpty() ? null : candidates.get(0);
    }

    private static Object read(Object o, String fieldName) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("No field " + fieldName + " in " + o.getClass().getName());
    }
}
