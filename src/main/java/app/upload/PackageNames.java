/*
 * Removes package prefixes from slash-separated internal type names and from descriptors and
 * generic signatures, leaving names under java/ and javax/ untouched. stripSignature parses the
 * text with ASM's SignatureReader and rebuilds it through a SignatureWriter subclass that passes
 * each visited name through stripPackage.
 */
package app.upload;

import org.objectweb.asm.signature.SignatureReader;
import org.objectweb.asm.signature.SignatureWriter;

/**   Provides utility methods for removing package names from various string formats. */
public class PackageNames {


    /**  Strips the package from the fully qualified typename.*/
    public static String stripPackage(final String typeName) {
        // Everything up to the last slash is dropped, so a/b/Outer$Inner becomes Outer$Inner.
        String toReturn = typeName;
        // Null and blank names come back unchanged, as do JDK names such as java/util/List.
        if (typeName == null || "".equals(typeName.trim()) || typeName.startsWith("java/") || typeName.startsWith("javax/")) {
            return toReturn;
        }
        final int slashIndex = typeName.lastIndexOf('/');
        // A name with no slash, or with only a leading slash at index 0 such as /Foo, is returned
        // unchanged.
        if (slashIndex > 0) {
            toReturn = typeName.substring(slashIndex + 1);
        }
        return toReturn;
    }

    /**   Strips the package(s) from each of the typeNames. */
    public static String[] stripPackages(final String[] typeNames) {
        if (typeNames == null || typeNames.length == 0) {
            // Null or empty input is returned as the same object; any other input gets a new
            // array.
            return typeNames;
        }
        final String[] toReturn = new String[typeNames.length];
        for (int i = 0; i < typeNames.length; i++) {
            toReturn[i] = PackageNames.stripPackage(typeNames[i]);
        }
        return toReturn;
    }

    /**   Removes any package name from the specified typeSignature.*/
    public static String stripSignature(final String typeSignature) {
        if (typeSignature == null || "".equals(typeSignature.trim())) {
            return typeSignature;
        }
        // A method descriptor such as (La/b/Foo;)V comes back as (LFoo;)V.
        final SignatureReader reader = new SignatureReader(typeSignature);
        StrippingVisitor visitor = new StrippingVisitor();
        reader.accept(visitor);
        return visitor.toString();
    }

    /**
     * Names that contain no slash, such as type variable names like T, pass through stripPackage
     * unchanged.
     */
    private static class StrippingVisitor extends SignatureWriter {

        /** {@inheritDoc} */
        @Override
        public void visitFormalTypeParameter(final String desc) {
            super.visitFormalTypeParameter(PackageNames.stripPackage(desc));
        }

        /** {@inheritDoc} */
        @Override
        public void visitTypeVariable(final String type) {
            super.visitTypeVariable(PackageNames.stripPackage(type));
        }

        /** {@inheritDoc} */
        @Override
        public void visitClassType(final String owner) {
            super.visitClassType(PackageNames.stripPackage(owner));
        }

        /** {@inheritDoc} */
        @Override
        public void visitInnerClassType(final String name) {
            super.visitInnerClassType(PackageNames.stripPackage(name));
        }

    }

}
