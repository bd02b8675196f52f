package app.upload;

import java.util.Set;

/**
 * The digests of all fields or methods of a class, of one kind.
 */
public final class MemberDigests implements Digest {

    private final DigestKind kind;

    private final Set<HashDigest> digests;

    /**
     * Creates a new set of member digests.
     *
     * @param kind The kind of the digests.
     * @param digests One digest per member.
     */
    public MemberDigests(final DigestKind kind, final Set<HashDigest> digests) {
        this.kind = kind;
        this.digests = digests;
    }

    /** {@inheritDoc} */
    @Override
    public DigestKind getKind() {
        return kind;
    }

    /**
     * Gets the digests of the members.
     *
     * @return One digest per member.
     */
    public Set<HashDigest> getDigests() {
        return digests;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof MemberDigests)) {
            return false;
        }
        final MemberDigests other = (MemberDigests)obj;
        return (kind == other.kind) && digests.equals(other.digests);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        return 31 * kind.hashCode() + digests.hashCode();
    }

}
