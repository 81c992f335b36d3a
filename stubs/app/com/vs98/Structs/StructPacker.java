// Stands in for the vendor's struct library (com.vs98.Structs): writes structs to a stream.
package com.vs98.Structs;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class StructPacker {
    private final OutputStream os;
    private final ByteOrder order;

    StructPacker(OutputStream os, ByteOrder order) {
        this.os = os;
        this.order = order;
    }

    /** Writes obj's fields; a null nested struct is written as a fresh (zeroed) one. */
    public void writeObject(Object obj) throws StructException {
        try {
            for (Field f : JavaStruct.fields(obj.getClass())) {
                Class<?> t = f.getType();
                ByteBuffer b = ByteBuffer.allocate(8).order(order);
                if (t == byte.class) b.put(f.getByte(obj));
                else if (t == short.class) b.putShort(f.getShort(obj));
                else if (t == int.class) b.putInt(f.getInt(obj));
                else if (t == long.class) b.putLong(f.getLong(obj));
                else if (t == byte[].class) os.write((byte[]) f.get(obj));
                else writeObject(JavaStruct.nested(f, obj));
                os.write(b.array(), 0, b.position());
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new StructException(e);
        }
    }
}
