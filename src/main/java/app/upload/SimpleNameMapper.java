/*
 * A SignatureWriter that re-emits a signature with each class, inner class, type variable and type
 * parameter name passed through PackageNames.stripPackage.
 */
package app.upload;

import org.objectweb.asm.signature.SignatureWriter;

/** Writes signatures with package-qualified names reduced to simple names. */
public class SimpleNameMapper extends SignatureWriter {

    @Override
    public void visitFormalTypeParameter(final String desc) {
        super.visitFormalTypeParameter(PackageNames.stripPackage(desc));
    }

    /** {@inheritDoc} */
    @Override
    public void visitTypeVariable(final String type) {
        super.visitTypeVariable(PackageNames.stripPackage(type));
    }

    @Override
    public void visitClassType(final String owner) {
        // a/b/Foo is written as Foo, while java/ and javax/ names keep their packages.
        super.visitClassType(PackageNames.stripPackage(owner));
    }

    /** {@inheritDoc} */
    @Override
    public void visitInnerClassType(final String name) {
        super.visitInnerClassType(PackageNames.stripPackage(name));
    }
}
