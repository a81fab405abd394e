// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class ByteArrayTag extends CollectionTag<ByteTag> {
    private byte[] data;

    public ByteArrayTag(byte[] data) { this.data = data; }

    public byte[] getAsByteArray() { return data; }

    @Override public byte getId() { return TAG_BYTE_ARRAY; }
    @Override public byte getElementType() { return TAG_BYTE; }
    @Override public ByteArrayTag copy() { return new ByteArrayTag(data.clone()); }
    @Override public int sizeInBytes() { return 24 + 1 * data.length; }

    @Override public void write(DataOutput output) throws IOException {
        output.writeInt(data.length);
        for (byte v : data) output.writeByte(v);
    }

    @Override public int size() { return data.length; }
    @Override public ByteTag get(int index) { return ByteTag.valueOf(data[index]); }

    @Override public ByteTag set(int index, ByteTag tag) {
        byte old = data[index];
        data[index] = tag.getAsByte();
        return ByteTag.valueOf(old);
    }

    @Override public void add(int index, ByteTag tag) {
        byte[] next = new byte[data.length + 1];
        System.arraycopy(data, 0, next, 0, index);
        next[index] = tag.getAsByte();
        System.arraycopy(data, index, next, index + 1, data.length - index);
        data = next;
    }

    @Override public ByteTag remove(int index) {
        byte old = data[index];
        byte[] next = new byte[data.length - 1];
        System.arraycopy(data, 0, next, 0, index);
        System.arraycopy(data, index + 1, next, index, data.length - index - 1);
        data = next;
        return ByteTag.valueOf(old);
    }

    @Override public boolean setTag(int index, Tag tag) {
        if (!(tag instanceof NumericTag n)) return false;
        data[index] = n.getAsByte();
        return true;
    }

    @Override public boolean addTag(int index, Tag tag) {
        if (!(tag instanceof NumericTag n)) return false;
        add(index, ByteTag.valueOf(n.getAsByte()));
        return true;
    }

    @Override public void clear() { data = new byte[0]; }

    @Override public String getAsString() {
        StringBuilder b = new StringBuilder("[B;");
        // Each byte gets a lowercase b suffix in this stub, so the bytes 1 and 2 print as
        // [B;1b,2b]. Minecraft writes an uppercase B after each element of a byte array, giving
        // [B;1B,2B], so text compared against game output will differ.
        for (int i = 0; i < data.length; i++) b.append(i == 0 ? "" : ",").append(data[i]).append("b");
        return b.append(']').toString();
    }

    @Override public boolean equals(Object o) { return this == o || o instanceof ByteArrayTag other && Arrays.equals(data, other.data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
}
