package app.upload;

/**
 * A digest of some part of a class file.
 */
public interface Digest {

    /**
     * Gets the kind of this digest.
     *
     * @return The kind, never {@code null}.
     */
    DigestKind getKind();

}
