/*
 * Tests ClassDigester on a class compiled at run time with the system Java compiler, and tests the
 * two helpers that strip package names from generic signatures. The compile helper writes one
 * source file with a field, a private method and a lambda, so the class file also holds the
 * lambda's synthetic method. The digest helper fills an EnumMap with every default kind mapped to
 * null and lets computeDigests replace the values. Compiling the same source into two packages
 * shows which kinds ignore the package.
 */
package app.upload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.signature.SignatureReader;

class ClassDigesterTest {

    /**
     * These are the kinds expected to give one hash for the whole class; every other default kind
     * is expected to give per-member digests.
     */
    private static final Set<DigestKind> CLASS_KINDS = EnumSet.of(DigestKind.BYTECODE, DigestKind.SIGNATURE,
        DigestKind.TYPE, DigestKind.NOPKG_BYTECODE, DigestKind.NOPKG_SIGNATURE, DigestKind.NOPKG_TYPE);

    private static final String SIGNATURE = "<T:Lcom/acme/Base;>(Ljava/util/List<Lcom/acme/Item;>;)TT;";

    /**
     * This is SIGNATURE with each class name cut to its simple name, except java/util/List, which
     * keeps its package.
     */
    private static final String STRIPPED = "<T:LBase;>(Ljava/util/List<LItem;>;)TT;";

    @TempDir
    Path dir;

    /** Compiles one small class into the given package and gives its class file. */
    private byte[] compile(final String pkg) throws Exception {
        final Path source = dir.resolve(pkg).resolve("Sample.java");
        Files.createDirectories(source.getParent());
        Files.writeString(source, "package " + pkg + ";\n"
            + "public class Sample {\n"
            + "    private int count;\n"
            + "    public int next() { return bump() + count; }\n"
            + "    private int bump() { return ++count; }\n"
            + "    public Runnable task() { return () -> bump(); }\n"
            + "}\n");
        // run gives 0 on success, and the null streams make it use the standard input, output and
        // error.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, source.toString()));
        // With no output directory given, javac writes the class file next to its source.
        return Files.readAllBytes(source.resolveSibling("Sample.class"));
    }

    private Map<DigestKind, Digest> digest(final byte[] bytes, final int offset, final int length)
        throws Exception {
        final Map<DigestKind, Digest> digests = new EnumMap<>(DigestKind.class);
        for (final DigestKind kind : ClassDigester.DEFAULT_KINDS) {
            // The keys name the kinds to compute, and computeDigests replaces each null with a
            // digest, as the first test checks for every default kind.
            digests.put(kind, null);
        }
        new ClassDigester().computeDigests(digests, bytes, offset, length);
        return digests;
    }

    @Test
    void computesEveryDefaultKindAndStripsPackages() throws Exception {
        final byte[] one = compile("one.pkg");
        final Map<DigestKind, Digest> first = digest(one, 0, one.length);
        final byte[] two = compile("two");
        final Map<DigestKind, Digest> second = digest(two, 0, two.length);

        for (final DigestKind kind : ClassDigester.DEFAULT_KINDS) {
            // The whole-class kinds must give a HashDigest and all the others a MemberDigests.
            assertEquals(CLASS_KINDS.contains(kind) ? HashDigest.class : MemberDigests.class, first.get(kind).getClass());
            // Only the NOPKG_ kinds must match across the two packages; BYTECODE must differ,
            // which shows that the package does reach the plain digest.
            if (kind.name().startsWith("NOPKG_")) {
                assertEquals(first.get(kind), second.get(kind), kind.name());
            }
        }
        assertNotEquals(first.get(DigestKind.BYTECODE), second.get(DigestKind.BYTECODE));
    }

    @Test
    void readsTheClassAtItsOffset() throws Exception {
        final byte[] bytes = compile("one");
        final byte[] padded = new byte[bytes.length + 20];
        // The class bytes sit at offset 7, with 7 zero bytes before them and 13 after, so a digest
        // that read from 0 or past the given length would differ.
        System.arraycopy(bytes, 0, padded, 7, bytes.length);

        assertEquals(digest(bytes, 0, bytes.length), digest(padded, 7, bytes.length));
    }

    @Test
    void packageNamesStripAllButJavaNames() {
        assertEquals(STRIPPED, PackageNames.stripSignature(SIGNATURE));
    }

    @Test
    void simpleNameMapperStripsAllButJavaNames() {
        final SimpleNameMapper mapper = new SimpleNameMapper();
        // SimpleNameMapper, a signature visitor fed by ASM's SignatureReader, must give the same
        // text as PackageNames.
        new SignatureReader(SIGNATURE).accept(mapper);
        assertEquals(STRIPPED, mapper.toString());
    }

}
