/*
 * An ASM MethodNode that strips package names from the type references visited inside a method:
 * field and method owners, type instructions, catch types, local variable descriptors,
 * annotations, multi-dimensional arrays and invokedynamic descriptors with their bootstrap
 * arguments. StrippingClassNode creates it with the descriptor, signature and exception names
 * already stripped, and ClassReader then drives these callbacks to fill the instruction list.
 */
package app.upload;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.MethodNode;

/**   Strips any 'package separators' for class and type names.*/
public class StrippingMethodNode extends MethodNode {

    /** Create a method node. */
    public StrippingMethodNode(final int access,
                               final String name,
                               final String desc,
                               final String signature,
                               final String[] exceptions) {
        // As with ClassNode, MethodNode subclasses must pass an explicit API level; ASM9 is used
        // here.
        super(Opcodes.ASM9, access, name, desc, signature, exceptions);
    }

    /** {@inheritDoc} */
    @Override
    public AnnotationVisitor visitAnnotation(final String desc, final boolean visible) {
        return super.visitAnnotation(PackageNames.stripSignature(desc), visible);
    }

    /** {@inheritDoc} */
    @Override
    public void visitFieldInsn(final int opcode, final String type, final String name, final String desc) {
        // The owner is an internal name and the descriptor a field descriptor, so each goes
        // through the matching PackageNames method.
        super.visitFieldInsn(opcode, PackageNames.stripPackage(type), name, PackageNames.stripSignature(desc));
    }

    /** {@inheritDoc} */
    @Override
    public void visitInvokeDynamicInsn(final String name,
                  final String desc,
                  final Handle bootstrapMethod,
                  final Object... bootstrapArgs) {
        // The descriptor, the bootstrap method and its handle and type arguments are stripped like
        // every other reference.
        final Object[] strippedArgs = new Object[bootstrapArgs.length];
        for (int i = 0; i < strippedArgs.length; i++) {
            // Strings, numbers and other constants come back unchanged; only handles and types are
            // rebuilt.
            strippedArgs[i] = stripConstant(bootstrapArgs[i]);
        }
        // stripConstant returns a Handle whenever it is given one, so the cast holds.
        super.visitInvokeDynamicInsn(name, PackageNames.stripSignature(desc),
            (Handle)stripConstant(bootstrapMethod), strippedArgs);
    }

    /** Strips a handle or a type; any other constant comes back unchanged. */
    private static Object stripConstant(final Object constant) {
        if (constant instanceof Handle) {
            final Handle handle = (Handle)constant;
            // Tag, method name and interface flag are kept; the owner and descriptor are stripped.
            return new Handle(handle.getTag(), PackageNames.stripPackage(handle.getOwner()), handle.getName(),
                PackageNames.stripSignature(handle.getDesc()), handle.isInterface());
        }
        // A method type such as (La/b/Foo;)V is rebuilt as (LFoo;)V.
        return (constant instanceof Type) ? Type.getType(PackageNames.stripSignature(((Type)constant).getDescriptor()))
            : constant;
    }

    /** {@inheritDoc} */
    @Override
    public void visitLocalVariable(final String name,
                            final String desc,
                            final String signature,
                            final Label start,
                            final Label end,
                            final int index) {
        // A null generic signature stays null.
        super.visitLocalVariable(name, PackageNames.stripSignature(desc), PackageNames.stripSignature(signature), start, end, index);
    }

    /** {@inheritDoc} */
    @Override
    public void visitMethodInsn(final int opcode, final String type, final String name, final String desc,
                                final boolean isInterface) {
        // The isInterface flag and method name are kept as received.
        super.visitMethodInsn(opcode, PackageNames.stripPackage(type), name, PackageNames.stripSignature(desc),
            isInterface);
    }

    /** {@inheritDoc} */
    @Override
    public void visitMultiANewArrayInsn(final String desc, final int dims) {
        super.visitMultiANewArrayInsn(PackageNames.stripSignature(desc), dims);
    }

    /** {@inheritDoc} */
    @Override
    public AnnotationVisitor visitParameterAnnotation(final int parameter,
                                final String desc,
                                final boolean visible) {
        return super.visitParameterAnnotation(parameter, PackageNames.stripSignature(desc), visible);
    }

    /** {@inheritDoc} */
    @Override
    public void visitTryCatchBlock(final Label start, final Label end, final Label handler, final String type) {
        // type is null for a handler that catches everything, and stripPackage returns null
        // unchanged.
        super.visitTryCatchBlock(start, end, handler, PackageNames.stripPackage(type));
    }

    /** {@inheritDoc} */
    @Override
    public void visitTypeInsn(final int opcode, final String type) {
        super.visitTypeInsn(opcode, PackageNames.stripPackage(type));
    }

}
