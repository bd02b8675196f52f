/*
 * An ASM ClassNode that rewrites type names and descriptors through PackageNames as a ClassReader
 * feeds it, so the finished tree holds package-less names; ClassDigester uses it for its stripped
 * digests. Methods are created as StrippingMethodNode, so references inside method bodies are
 * stripped too. Member names stay as they are, and visit passes the class's generic signature
 * through unchanged.
 */
package app.upload;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;

/** Strips any 'package separators' for class and type names. */
public class StrippingClassNode extends ClassNode {

    /** Create a class node for the ASM 9 API. */
    public StrippingClassNode() {
        // ASM throws IllegalStateException when a ClassNode subclass uses the no-argument
        // constructor, so subclasses must pass an API level.
        super(Opcodes.ASM9);
    }

    /** {@inheritDoc} */
    @Override
    public void visit(final int version,
                      final int access,
                      final String name,
                      final String signature,
                      final String superName,
                      final String[] interfaces) {
        // The superclass and every interface are stripped along with the class name; a null
        // superclass stays null.
        super.visit(version, access, PackageNames.stripPackage(name), signature, PackageNames.stripPackage(superName), PackageNames
                .stripPackages(interfaces));
    }

    /** {@inheritDoc} */
    @Override
    public void visitOuterClass(final String owner, final String name, final String desc) {
        // desc is the enclosing method's descriptor and may be null, which stripSignature returns
        // unchanged.
        super.visitOuterClass(PackageNames.stripPackage(owner), name, PackageNames.stripSignature(desc));
    }

    /** {@inheritDoc} */
    @Override
    public AnnotationVisitor visitAnnotation(final String desc, final boolean visible) {
        return super.visitAnnotation(PackageNames.stripSignature(desc), visible);
    }

    /** {@inheritDoc} */
    @Override
    public void visitInnerClass(final String name, final String outerName, final String innerName, final int access) {
        // outerName may be null, which stripPackage returns unchanged; innerName is already a
        // simple name.
        super.visitInnerClass(PackageNames.stripPackage(name), PackageNames.stripPackage(outerName), innerName, access);
    }

    /** {@inheritDoc} */
    @Override
    public FieldVisitor visitField(final int access, final String name, final String desc, final String signature, final Object value) {
        // A constant initial value is kept as given.
        return super.visitField(access, name, PackageNames.stripSignature(desc), PackageNames.stripSignature(signature), value);
    }

    /** {@inheritDoc} */
    @Override
    public MethodVisitor visitMethod(final int access,
                          final String name,
                          final String desc,
                          final String signature,
                          final String[] exceptions) {
        // super.visitMethod is bypassed so that body instructions reach the stripping subclass
        // instead of a plain MethodNode.
        final StrippingMethodNode toReturn =
            new StrippingMethodNode(access, name, PackageNames.stripSignature(desc), PackageNames
                .stripSignature(signature), PackageNames.stripPackages(exceptions));
        // Adding the node by hand is required because super.visitMethod, which would add it, is
        // not called.
        methods.add(toReturn);
        return toReturn;
    }

}
