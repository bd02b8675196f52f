package app.upload;

import java.util.Arrays;
import java.util.Objects;

/**
 * A hash of a class or of one of its members, with the counts taken beside it.
 */
public final class HashDigest implements Digest {

    private final DigestKind kind;

    private final byte[] hash;

    private final byte[] counts;

    /**
     * Creates a new digest.
     *
     * @param kind The kind of the digest.
     * @param hash The hash bytes.
     * @param counts The count bytes, may be {@code null} when nothing was counted.
     */
    public HashDigest(final DigestKind kind, final byte[] hash, final byte[] counts) {
        this.kind = kind;
        this.hash = hash;
        this.counts = counts;
    }

    /** {@inheritDoc} */
    @Override
    public DigestKind getKind() {
        return kind;
    }

    /**
     * Gets the hash bytes.
     *
     * @return The hash.
     */
    public byte[] getHash() {
        return hash;
    }

    /**
     * Gets the count bytes.
     *
     * @return The counts or {@code null} when nothing was counted.
     */
    public byte[] getCounts() {
        return counts;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof HashDigest)) {
            return false;
        }
        final HashDigest other = (HashDigest)obj;
        return (kind == other.kind) && Arrays.equals(hash, other.hash) && Arrays.equals(counts, other.counts);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        return Objects.hash(kind, Arrays.hashCode(hash), Arrays.hashCode(counts));
    }

}
