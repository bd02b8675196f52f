/*
 * Computes SHA-1 fingerprints of one class file at several levels of detail, choosing which to
 * compute from the keys already present in the caller's map. The bytes are parsed twice with ASM,
 * once as they are and once through StrippingClassNode, which removes package names. Each tree is
 * normalized and then reduced in place: first the whole class is hashed, then bridge methods are
 * dropped and method bodies emptied, then all fields and methods are cleared, with a class-level
 * hash taken at each stage. Per-field and per-method hashes gathered along the way are stored as
 * MemberDigests at the end. Because the reductions mutate the node, the order of steps decides
 * what each digest covers.
 */
package app.upload;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Named;
import javax.inject.Singleton;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InnerClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodNode;

/**
 * Class file digestor/visitor.
 */
@Named
@Singleton
public class ClassDigester {

    /**
     * Compute digests and add them to appropriate places on digests.
     * Only digests whose kinds are present as keys in the digests map are computed.
     * 
     * @param digests map of digests to compute. Key presence determines if digest is computed or not.
     * @param bytes the bytecode of the class.
     * @param offset the offset in <code>bytes</code> from which the parseable bytecode starts.
     * @param length the length of the bytecode in <code>bytes</code>.
     * @throws Exception any exception is a sign of a problem processing the bytecode.
     */
    public void computeDigests(final Map<DigestKind, Digest> digests,
        final byte[] bytes, final int offset, final int length) throws Exception {
        // Collects member hashes from both passes; the EnumMap yields its kinds in enum order for
        // the final loop, and each set keeps insertion order.
        final Map<DigestKind, Set<HashDigest>> intermediateMemberDigests =
            new EnumMap<DigestKind, Set<HashDigest>>(DigestKind.class);

        ClassReader reader = new ClassReader(bytes, offset, length);
        ClassNode cn = new ClassNode();
        // SKIP_DEBUG leaves out source names, line numbers and local variable names, and
        // SKIP_FRAMES leaves out stack map frames, so none of them affect any hash.
        reader.accept(cn, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        // Normalizing comes before every hash, so synthetic members and the class-file version
        // never reach a digest.
        normalize(cn);
        // Taken before keepNonBridgeMethods empties every body, after which hasCode would return
        // false for any class; a class whose methods are all abstract, for example, gets no
        // SIGNATURE digest.
        final boolean noMethodCode = !hasCode(cn);
        if (digests.containsKey(DigestKind.BYTECODE)) {
            // BYTECODE covers the full normalized class, method bodies included.
            store(digests, hashClass(cn, DigestKind.BYTECODE));
        }
        if (digests.containsKey(DigestKind.METHOD)) {
            // Runs before bridge methods are dropped and bodies emptied, so METHOD hashes include
            // bridges and code.
            addMethodHashes(intermediateMemberDigests, cn.methods, DigestKind.METHOD);
        }
        // From here on the node holds only non-bridge methods, each with an empty body.
        keepNonBridgeMethods(cn);
        if (!noMethodCode) {
            if (digests.containsKey(DigestKind.SIGNATURE)) {
                store(digests, hashClass(cn, DigestKind.SIGNATURE));
            }
        }

        if (digests.containsKey(DigestKind.FIELD)) {
            addFieldHashes(intermediateMemberDigests, cn.fields, DigestKind.FIELD);
        }
        if (digests.containsKey(DigestKind.METHOD_SIGNATURE)) {
            // With bodies emptied, two methods that differ only in their code get the same
            // METHOD_SIGNATURE hash.
            addMethodHashes(intermediateMemberDigests,
                cn.methods, DigestKind.METHOD_SIGNATURE);
        }
        // After this the class hash covers only the class header and class-level attributes.
        clearMembers(cn);
        if (digests.containsKey(DigestKind.TYPE)) {
            store(digests, hashClass(cn, DigestKind.TYPE));
        }
        // repeat for stripped kinds
        ClassReader nopkgReader = new ClassReader(bytes, offset, length);
        StrippingClassNode nopkgNode = new StrippingClassNode();
        nopkgReader.accept(nopkgNode, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        normalize(nopkgNode);
        // The stripped pass repeats the first pass step for step, with the same ordering
        // constraints.
        final boolean noMethodCodeStripping = !hasCode(nopkgNode);
        if (digests.containsKey(DigestKind.NOPKG_BYTECODE)) {
            store(digests, hashClass(nopkgNode, DigestKind.NOPKG_BYTECODE));
        }
        if (digests.containsKey(DigestKind.NOPKG_METHOD)) {
            addMethodHashes(intermediateMemberDigests, nopkgNode.methods, DigestKind.NOPKG_METHOD);
        }
        keepNonBridgeMethods(nopkgNode);
        if (!noMethodCodeStripping) {
            if (digests.containsKey(DigestKind.NOPKG_SIGNATURE)) {
                store(digests, hashClass(nopkgNode, DigestKind.NOPKG_SIGNATURE));
            }
        }
        if (digests.containsKey(DigestKind.NOPKG_FIELD)) {
            addFieldHashes(intermediateMemberDigests, nopkgNode.fields, DigestKind.NOPKG_FIELD);
        }
        if (digests.containsKey(DigestKind.NOPKG_METHOD_SIGNATURE)) {
            addMethodHashes(intermediateMemberDigests,
                nopkgNode.methods, DigestKind.NOPKG_METHOD_SIGNATURE);
        }
        clearMembers(nopkgNode);
        if (digests.containsKey(DigestKind.NOPKG_TYPE)) {
            store(digests, hashClass(nopkgNode, DigestKind.NOPKG_TYPE));
        }
        // translate the computed digests for fields and methods into member digests
        for (final Map.Entry<DigestKind, Set<HashDigest>> memberDigests : intermediateMemberDigests.entrySet()) {
            // A requested member kind is stored even when its set is empty, for example FIELD for
            // a class without fields, since the set is created whenever the list is non-null.
            store(digests, new MemberDigests(memberDigests.getKey(), memberDigests.getValue()));
        }
    }

    /**
     * Immutable empty lists make the next hashClass write a class with no members.
     */
    private void clearMembers(final ClassNode cn) {
        // Empty cn methods and fields to use cn itself as class-only digest
        cn.methods = Collections.emptyList();
        cn.fields = Collections.emptyList();
    }

    private void addFieldHashes(final Map<DigestKind, Set<HashDigest>> memberHashes,
        final List<FieldNode> fields, final DigestKind kind) throws NoSuchAlgorithmException {
        // A null list creates no entry, so no MemberDigests is stored for that kind.
        if (fields != null) {
            Set<HashDigest> fieldHashes = memberHashes.get(kind);
            if (fieldHashes == null) {
                fieldHashes = new LinkedHashSet<HashDigest>();
                memberHashes.put(kind, fieldHashes);
            }
            for (final FieldNode field : fields) {
                // Hashes are added in the order the fields appear in the node.
                fieldHashes.add(hashField(field, kind));
            }
        }
    }

    private void addMethodHashes(final Map<DigestKind, Set<HashDigest>> memberHashes,
        final List<MethodNode> methods, final DigestKind kind) throws NoSuchAlgorithmException {
        if (methods != null) {
            Set<HashDigest> methodHashes = memberHashes.get(kind);
            if (methodHashes == null) {
                methodHashes = new LinkedHashSet<HashDigest>();
                memberHashes.put(kind, methodHashes);
            }
            for (final MethodNode method : methods) {
                methodHashes.add(hashMethod(method, kind));
            }
        }
    }

    /**
     * True only when at least one method has an instruction; a null or empty method list gives
     * false.
     */
    private boolean hasCode(final ClassNode cn) {
        if (cn.methods == null || cn.methods.isEmpty()) {
            return false;
        }
        for (MethodNode method : cn.methods) {
            if (method.instructions != null && method.instructions.getFirst() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Bodies of the kept methods are emptied in place, which is why every hash that needs code is
     * taken before this call.
     */
    private void keepNonBridgeMethods(final ClassNode cn) {
        // drop bridge methods and reset the bodies of the remaining ones
        if (cn.methods != null) {
            List<MethodNode> nonBridges = new ArrayList<MethodNode>();
            for (MethodNode method : cn.methods) {
                // A zero ACC_BRIDGE bit marks a method to keep.
                if ((method.access & Opcodes.ACC_BRIDGE) == 0) {
                    method.instructions = new InsnList();
                    method.tryCatchBlocks = new ArrayList<>();
                    method.localVariables = new ArrayList<>();
                    nonBridges.add(method);
                }
            }
            cn.methods = nonBridges;
        }
    }

    /**
     * True when either of the two flag bits is set on the class itself.
     */
    private boolean hasSyntheticFlags(final ClassNode cn) {
        return (cn.access & Opcodes.ACC_SYNTHETIC) != 0 || (cn.access & 0x40000) != 0;
    }

    /**
     * Edits the node in place so that class files differing only in the details removed here
     * produce identical hashes.
     */
    private void normalize(final ClassNode cn) {

        // 1. clear synthetic flags
        if (hasSyntheticFlags(cn)) {
            cn.access &= ~Opcodes.ACC_SYNTHETIC;
            cn.access &= ~0x40000;
            // Clearing outerClass here also makes step 4 skip these classes.
            cn.outerClass = null;
        }

        // Zeroing the version makes the same class compiled to different class-file versions hash
        // alike.
        cn.version = 0;

        // 2. sort inner classes alphabetically by name
        if (cn.innerClasses != null) {
            // Sorts a copy by name; inner classes listed as B then A become A, B, so their
            // declaration order does not affect the hash.
            final ArrayList<InnerClassNode> sortedInnerClasses = new ArrayList<InnerClassNode>(cn.innerClasses);
            Collections.sort(sortedInnerClasses, new Comparator<InnerClassNode>() {
                @Override
                public int compare(final InnerClassNode one, final InnerClassNode two) {
                    return one.name.compareTo(two.name);
                }
            });
            cn.innerClasses = sortedInnerClasses;
            for (InnerClassNode inner : cn.innerClasses) {
                inner.access &= ~Opcodes.ACC_SYNTHETIC;
                inner.access &= ~0x40000;
            }
        }

        // 3. for enums, clear the final flag on the values method
        if ((cn.access & Opcodes.ACC_ENUM) != 0) {
            if (cn.methods != null) {
                for (MethodNode method : cn.methods) {
                    // Matches any method named values, whatever its descriptor.
                    if ("values".equals(method.name)) {
                        method.access &= ~Opcodes.ACC_FINAL;
                    }
                }
            }
        }

        // 4. when an outer class is set, reset the exception lists of constructors
        if (cn.outerClass != null && cn.methods != null) {
            // Only classes with an outer class recorded get their constructors' exception lists
            // emptied; every constructor of such a class is affected.
            for (MethodNode method : cn.methods) {
                if ("<init>".equals(method.name)) {
                    method.exceptions = new ArrayList<>();
                }
            }
        }

        // 5. remove synthetic fields and methods
        if (cn.fields != null && cn.fields.size() > 0) {
            // Iterator.remove deletes entries while walking the list without skipping the next
            // element.
            final Iterator<FieldNode> i = cn.fields.iterator();
            while (i.hasNext()) {
                if ((i.next().access & Opcodes.ACC_SYNTHETIC) != 0) {
                    i.remove();
                }
            }
        }
        if (cn.methods != null && cn.methods.size() > 0) {
            final Iterator<MethodNode> i = cn.methods.iterator();
            while (i.hasNext()) {
                if ((i.next().access & Opcodes.ACC_SYNTHETIC) != 0) {
                    i.remove();
                }
            }
        }
    }

    private HashDigest hashClass(final ClassNode classNode,
        final DigestKind kind) throws NoSuchAlgorithmException {
        // getInstance throws NoSuchAlgorithmException if the platform has no SHA-1 provider, which
        // computeDigests passes on.
        final MessageDigest digest = MessageDigest.getInstance("SHA-1");
        // Flag 0 makes ClassWriter compute neither frames nor maximums, so the bytes reflect the
        // node exactly as it stands.
        final ClassWriter sink = new ClassWriter(0);
        classNode.accept(sink);
        digest.update(sink.toByteArray());

        // Counts come from the same node state that was hashed; after clearMembers, for example,
        // the field, method and instruction counts are all 0.
        return new HashDigest(kind, digest.digest(), computeCounts(classNode).toBytes());
    }

    private HashDigest hashMethod(final MethodNode method,
        final DigestKind kind) throws NoSuchAlgorithmException {
        final MessageDigest digest = MessageDigest.getInstance("SHA-1");
        final ClassWriter sink = new ClassWriter(0);
        // The method is written into an otherwise empty ClassWriter, so the hash covers a minimal
        // class holding just this method.
        method.accept(sink);
        digest.update(sink.toByteArray());

        byte[] counts = null;
        // counts stays null for a method without instructions, which covers every method once
        // bodies are reset.
        if (method.instructions.size() > 0) {
            // InsnList.size counts every node in the list, labels included, not only real opcodes.
            counts = new InstructionCounts(method.instructions.size()).toBytes();
        }

        return new HashDigest(kind, digest.digest(), counts);
    }

    private HashDigest hashField(final FieldNode field,
        final DigestKind kind) throws NoSuchAlgorithmException {
        final MessageDigest digest = MessageDigest.getInstance("SHA-1");
        final ClassWriter sink = new ClassWriter(0);
        // As with methods, the field is written alone into an empty class; fields carry no counts.
        field.accept(sink);
        digest.update(sink.toByteArray());
        return new HashDigest(kind, digest.digest(), null);
    }

    private void store(final Map<DigestKind, Digest> digests,
        final Digest digest) {
        // Replaces whatever value the caller put under this kind, since the caller's value served
        // only to request the digest.
        digests.put(digest.getKind(), digest);
    }

    /**
     * For a class extending java/lang/Object that implements two interfaces the supertype count is
     * 2; with java/lang/Class as superclass it would be 3.
     */
    private ClassCounts computeCounts(final ClassNode classNode) {
        int supertypesCount = 0;
        if (classNode.interfaces != null) {
            supertypesCount += classNode.interfaces.size();
        }
        if (isJavaLangClass(classNode)) {
            supertypesCount += 1;
        }

        int fieldsCount = sizeOf(classNode.fields);
        int methodsCount = sizeOf(classNode.methods);

        int instructionsCount = 0;
        if (classNode.methods != null) {
            for (MethodNode methodNode : classNode.methods) {
                if (methodNode.instructions != null) {
                    instructionsCount += methodNode.instructions.size();
                }
            }
        }

        return new ClassCounts(supertypesCount, fieldsCount, methodsCount, instructionsCount);
    }

    private boolean isJavaLangClass(final ClassNode classNode) {
        return classNode.superName != null && "java/lang/Class".equals(classNode.superName);
    }

    private int sizeOf(final Collection<?> collection) {
        return collection != null ? collection.size() : 0;
    }

    /** The default digest kinds. */
    public static final Set<DigestKind> DEFAULT_KINDS =
        Collections.unmodifiableSet(EnumSet.of(
            DigestKind.BYTECODE, DigestKind.SIGNATURE,DigestKind.NOPKG_BYTECODE,DigestKind.NOPKG_SIGNATURE,DigestKind.TYPE,DigestKind.FIELD,DigestKind.METHOD,DigestKind.METHOD_SIGNATURE,DigestKind.NOPKG_TYPE,DigestKind.NOPKG_FIELD,DigestKind.NOPKG_METHOD,DigestKind.NOPKG_METHOD_SIGNATURE));

    private static final int BUFFER_SIZE = 0x40000;
}
