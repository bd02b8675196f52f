package app.upload;

import java.nio.ByteBuffer;

/**
 * The instruction count taken of a method beside its hash.
 */
public final class InstructionCounts {

    private final int instructions;

    /**
     * Creates a new instruction count.
     */
    public InstructionCounts(final int instructions) {
        this.instructions = instructions;
    }

    /**
     * Gives the count as 4 big-endian bytes.
     *
     * @return 4 bytes.
     */
    public byte[] toBytes() {
        return ByteBuffer.allocate(4).putInt(instructions).array();
    }

}
