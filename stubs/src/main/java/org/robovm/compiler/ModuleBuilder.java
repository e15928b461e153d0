// Stand-in for the compiler host's API (not the real host): only what the project calls, extends or overrides.
package org.robovm.compiler;

import java.util.ArrayList;
import java.util.List;

import org.robovm.compiler.llvm.Function;
import org.robovm.compiler.llvm.FunctionDeclaration;
import org.robovm.compiler.llvm.Global;
import org.robovm.compiler.llvm.Metadata;
import org.robovm.compiler.llvm.NamedMetadata;
import org.robovm.compiler.llvm.UnnamedMetadata;

/** One class's LLVM module; toString() gives its text. */
public class ModuleBuilder {
    private final List<Global> globals = new ArrayList<>();
    private final List<FunctionDeclaration> declarations = new ArrayList<>();
    private final List<Function> functions = new ArrayList<>();
    private final List<NamedMetadata> namedMetadata = new ArrayList<>();
    private final List<UnnamedMetadata> unnamedMetadata = new ArrayList<>();

    public UnnamedMetadata newUnnamedMetadata() {
        return newUnnamedMetadata(null);
    }

    public UnnamedMetadata newUnnamedMetadata(Metadata value) {
        UnnamedMetadata md = new UnnamedMetadata(unnamedMetadata.size(), value);
        unnamedMetadata.add(md);
        return md;
    }

    public void addNamedMetadata(NamedMetadata md) {
        namedMetadata.add(md);
    }

    public void addFunctionDeclaration(FunctionDeclaration fd) {
        declarations.add(fd);
    }

    public void addGlobal(Global global) {
        globals.add(global);
    }

    public void addFunction(Function function) {
        functions.add(function);
    }

    public List<Function> getFunctions() {
        return functions;
    }

    /** The named and numbered metadata, one per line. */
    public String metadataText() {
        StringBuilder sb = new StringBuilder();
        for (NamedMetadata md : namedMetadata) {
            sb.append(md).append("\n");
        }
        for (UnnamedMetadata md : unnamedMetadata) {
            sb.append(md).append("\n");
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Global g : globals) {
            sb.append(g).append("\n");
        }
        for (FunctionDeclaration d : declarations) {
            sb.append(d).append("\n");
        }
        for (Function f : functions) {
            sb.append("\n").append(f);
        }
        return sb.append("\n").append(metadataText()).toString();
    }
}
