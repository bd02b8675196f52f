package app.upload;

/**
 * The kinds of digest that ClassDigester computes. The NOPKG_ kinds are taken with package names
 * stripped from the class.
 */
public enum DigestKind {
    BYTECODE,
    SIGNATURE,
    TYPE,
    FIELD,
    METHOD,
    METHOD_SIGNATURE,
    NOPKG_BYTECODE,
    NOPKG_SIGNATURE,
    NOPKG_TYPE,
    NOPKG_FIELD,
    NOPKG_METHOD,
    NOPKG_METHOD_SIGNATURE
}
