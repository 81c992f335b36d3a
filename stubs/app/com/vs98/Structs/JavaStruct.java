// Stands in for the vendor's struct library (com.vs98.Structs): packs and unpacks the @StructField
// fields of an object in order, superclass fields first, with no padding.
package com.vs98.Structs;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JavaStruct {

    public static StructPacker getPacker(OutputStream os, ByteOrder order) {
        return new StructPacker(os, order);
    }

    public static StructUnpacker getUnpacker(InputStream is, ByteOrder order) {
        return new StructUnpacker(is, order);
    }

    /**
     * The non-static @StructField fields of c's class chain, root class first; within one class
     * sorted by order, equal orders keeping declaration order (the sort is stable).
     */
    static List<Field> fields(Class<?> c) {
        List<Field> all = new ArrayList<>();
        for (; c != null; c = c.getSuperclass()) {
            List<Field> own = new ArrayList<>();
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(StructField.class) && !Modifier.isStatic(f.getModifiers())) {
                    own.add(f);
                }
            }
            Collections.sort(own, (a, b) -> Integer.compare(
                    a.getAnnotation(StructField.class).order(), b.getAnnotation(StructField.class).order()));
            all.addAll(0, own);
        }
        return all;
    }

    /** The nested struct held by f, or a new one from its type's no-arg constructor when null. */
    static Object nested(Field f, Object obj) throws ReflectiveOperationException {
        Object v = f.get(obj);
        return v != null ? v : f.getType().getDeclaredConstructor().newInstance();
    }
}
