// Stands in for the vendor's struct library (com.vs98.Structs): a failed pack or unpack.
package com.vs98.Structs;

public class StructException extends Exception {
    public StructException(Throwable cause) {
        super(cause);
    }
}
