// Stands in for the vendor's struct library (com.vs98.Structs): reads structs from a stream;
// successive readObject calls consume consecutive structs.
package com.vs98.Structs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class StructUnpacker {
    private final DataInputStream in;
    private final ByteOrder order;

    StructUnpacker(InputStream is, ByteOrder order) {
        this.in = new DataInputStream(is);
        this.order = order;
    }

    /** Fills obj's fields from the stream; a stream ending early throws StructException. */
    public void readObject(Object obj) throws StructException {
        try {
            for (Field f : JavaStruct.fields(obj.getClass())) {
                Class<?> t = f.getType();
                if (t == byte.class) f.setByte(obj, read(1).get());
                else if (t == short.class) f.setShort(obj, read(2).getShort());
                else if (t == int.class) f.setInt(obj, read(4).getInt());
                else if (t == long.class) f.setLong(obj, read(8).getLong());
                else if (t == byte[].class) in.readFully((byte[]) f.get(obj));
                else {
                    Object v = JavaStruct.nested(f, obj);
                    readObject(v);
                    f.set(obj, v);
                }
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new StructException(e);
        }
    }

    private ByteBuffer read(int n) throws IOException {
        byte[] b = new byte[n];
        in.readFully(b);
        return ByteBuffer.wrap(b).order(order);
    }
}
