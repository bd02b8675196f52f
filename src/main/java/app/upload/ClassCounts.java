package app.upload;

import java.nio.ByteBuffer;

/**
 * The counts taken of a class beside its hash.
 */
public final class ClassCounts {

    private final int supertypes;

    private final int fields;

    private final int methods;

    private final int instructions;

    /**
     * Creates new class counts.
     */
    public ClassCounts(final int supertypes, final int fields, final int methods, final int instructions) {
        this.supertypes = supertypes;
        this.fields = fields;
        this.methods = methods;
        this.instructions = instructions;
    }

    /**
     * Gives each count as 4 big-endian bytes, in constructor order.
     *
     * @return 16 bytes.
     */
    public byte[] toBytes() {
        return ByteBuffer.allocate(16).putInt(supertypes).putInt(fields).putInt(methods).putInt(instructions)
            .array();
    }

}
