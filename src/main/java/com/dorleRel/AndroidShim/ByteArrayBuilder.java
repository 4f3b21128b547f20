/*
 * Accumulates little-endian ints, floats and bytes in a heap ByteBuffer that grows on demand, then
 * copies the written bytes out as an array. Each push first calls ensureCapacity, so the buffer's
 * position always marks the end of the written data.
 */
package com.dorleRel.AndroidShim;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class ByteArrayBuilder {
    private ByteBuffer buffer;

    public ByteArrayBuilder(int initialCapacity) {
        buffer = ByteBuffer.allocate(initialCapacity);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    public void pushFloat(float value) {
        ensureCapacity(Float.BYTES);
        buffer.putFloat(value);
    }

    public void pushInt(int value) {
        ensureCapacity(Integer.BYTES);
        buffer.putInt(value);
    }

    public void pushByte(byte value) {
        ensureCapacity(Byte.BYTES);
        buffer.put(value);
    }

    public byte[] toByteArray() {
        // Rewind followed by get reads bytes 0 to position and leaves the position where it was,
        // so later pushes still append.
        byte[] byteArray = new byte[buffer.position()];
        buffer.rewind();
        buffer.get(byteArray);
        return byteArray;
    }

    private void ensureCapacity(int bytesToAdd) {
        if (buffer.remaining() < bytesToAdd) {
            // Grows to the larger of double the capacity or just enough; e.g. with 16 bytes full,
            // pushing an int gives max(32, 20) = 32, and a zero capacity gives 0 + 4 = 4.
            ByteBuffer newBuffer = ByteBuffer.allocate(Math.max(buffer.capacity() * 2,
                    buffer.capacity() + bytesToAdd));
            newBuffer.order(ByteOrder.LITTLE_ENDIAN);
            // Flip limits the old buffer to the written bytes, so put copies only those and leaves
            // the new buffer's position right after them.
            buffer.flip(); 
            newBuffer.put(buffer); 
            buffer = newBuffer; 
        }
    }
}
