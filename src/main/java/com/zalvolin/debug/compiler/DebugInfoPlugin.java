/*
 * Adds LLVM debug metadata to the module built for each class and, in debug mode, writes a
 * per-class .dbg file that maps Java locals to their stack locations. The compiler's hooks run in
 * order: beforeClass resets the per-class fields and creates the compile unit, file and basic-type
 * nodes. afterMethod builds a subprogram, lexical-block scopes and line locations for each method,
 * and in debug mode also dbg.declare calls for its locals. afterClass adds stub subprograms for
 * functions left out and fills the subprogram list, and afterObjectFile reads DWARF from the
 * object file to give each recorded variable its register and offset. Every hook returns at once
 * when the Debugger feature is not licensed.
 */
package com.zalvolin.debug.compiler;

import com.zalvolin.debug.compiler.debuginfo.ArgVariable;
import com.zalvolin.debug.compiler.debuginfo.AutoVariable;
import com.zalvolin.debug.compiler.debuginfo.BasicType;
import com.zalvolin.debug.compiler.debuginfo.CompileUnit;
import com.zalvolin.debug.compiler.debuginfo.DebugPointerType;
import com.zalvolin.debug.compiler.debuginfo.FileType;
import com.zalvolin.debug.compiler.debuginfo.LexicalBlock;
import com.zalvolin.debug.compiler.debuginfo.Subprogram;
import com.zalvolin.debug.compiler.debuginfo.SubroutineType;
import com.zalvolin.lm.Feature;
import com.zalvolin.lm.LicenseManager;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.robovm.compiler.CompilerException;
import org.robovm.compiler.ModuleBuilder;
import org.robovm.compiler.Types;
import org.robovm.compiler.Version;
import org.robovm.compiler.clazz.Clazz;
import org.robovm.compiler.config.Config;
import org.robovm.compiler.llvm.Alloca;
import org.robovm.compiler.llvm.BasicBlock;
import org.robovm.compiler.llvm.Call;
import org.robovm.compiler.llvm.DebugMetadata;
import org.robovm.compiler.llvm.Function;
import org.robovm.compiler.llvm.FunctionDeclaration;
import org.robovm.compiler.llvm.FunctionRef;
import org.robovm.compiler.llvm.FunctionType;
import org.robovm.compiler.llvm.Global;
import org.robovm.compiler.llvm.Instruction;
import org.robovm.compiler.llvm.IntegerConstant;
import org.robovm.compiler.llvm.Metadata;
import org.robovm.compiler.llvm.MetadataNode;
import org.robovm.compiler.llvm.MetadataString;
import org.robovm.compiler.llvm.MetadataValue;
import org.robovm.compiler.llvm.NamedMetadata;
import org.robovm.compiler.llvm.NullConstant;
import org.robovm.compiler.llvm.PointerType;
import org.robovm.compiler.llvm.Store;
import org.robovm.compiler.llvm.Type;
import org.robovm.compiler.llvm.UnnamedMetadata;
import org.robovm.compiler.llvm.UnnamedMetadataRef;
import org.robovm.compiler.llvm.VariableRef;
import org.robovm.compiler.plugin.AbstractCompilerPlugin;
import org.robovm.compiler.plugin.PluginArgument;
import org.robovm.compiler.plugin.PluginArguments;

import soot.BooleanType;
import soot.ByteType;
import soot.CharType;
import soot.DoubleType;
import soot.FloatType;
import soot.IntType;
import soot.Local;
import soot.LocalVariable;
import soot.LongType;
import soot.Modifier;
import soot.NullType;
import soot.PatchingChain;
import soot.ShortType;
import soot.SootMethod;
import soot.Unit;
import soot.Value;
import soot.ValueBox;
import soot.VoidType;
import soot.jimple.IdentityStmt;
import soot.jimple.ParameterRef;
import soot.tagkit.LineNumberTag;
import soot.tagkit.Tag;
import soot.toolkits.graph.ExceptionalUnitGraph;
import soot.toolkits.graph.UnitGraph;

/**
 * This class adds debug metadata to the llvm .ll files.
 */
public class DebugInfoPlugin extends AbstractCompilerPlugin {

    /**
     * Name of the alloca that holds a copy of the env pointer; insertNullStores skips allocas with
     * this name so the copy is not overwritten with null.
     */
    private static final String ENV_STACK_NAME = "__envStack";
    /**
     * Declaration of the llvm.dbg.declare intrinsic, which takes two metadata arguments: the
     * variable's address and its variable node. It is only added to the module in debug mode.
     */
    private static FunctionRef DBG_DECLARE = new FunctionRef("llvm.dbg.declare", //
            new FunctionType(Type.VOID, new Type[]{Type.METADATA, Type.METADATA}));
    /**
     * Names given to the replacement env and this arguments in the metadata;
     * licensedAfterObjectFile maps THIS_VAR_NAME back to "this" when it matches DWARF variables.
     */
    private static String ENV_VAR_NAME = "__$env";
    private static String THIS_VAR_NAME = "__$this";
    /**
     * Added to a method's index in its class's method list to make a line number for methods with
     * no line tags, which keeps such lines far above normal source lines; index 2 gives 0x100002,
     * i.e. 1048578.
     */
    private static int METHOD_LINE_OFFSET = 0x100000;

    /**
     * Metadata nodes for the Java primitive types and for pointers, created once per class in
     * licensedBeforeClass and looked up by toMetadataType and toMetadataTypes.
     */
    private UnnamedMetadataRef booleanRef;
    private UnnamedMetadataRef byteRef;

    private UnnamedMetadataRef shortRef;
    private UnnamedMetadataRef charRef;

    private UnnamedMetadataRef intRef;
    private UnnamedMetadataRef longRef;

    private UnnamedMetadataRef floatRef;
    private UnnamedMetadataRef doubleRef;

    /**
     * Pointer type with an empty name, used only as the second entry of a method's type list, in
     * the slot of the env pointer, which is the first LLVM parameter.
     */
    private UnnamedMetadataRef emptyPointerRef;
    /**
     * Pointer type named Object, used for every reference type and for the replacement this and
     * env variables.
     */
    private UnnamedMetadataRef objectPointerRef;
    private UnnamedMetadataRef unusedMetadataRef;

    /**
     * Per-class metadata: the compile unit, the file name and directory pair, the file type node,
     * and the subprogram list node, which stays empty until licensedAfterClass fills it from
     * subprograms.
     */
    private UnnamedMetadata compileUnit;
    private UnnamedMetadata fileMetadata;
    private UnnamedMetadata fileNode;
    private UnnamedMetadata subprogramsMetadata;
    /**
     * Refs to the subprogram nodes of the current class, gathered by licensedAfterMethod and
     * licensedAfterClass.
     */
    private List subprograms;
    /**
     * Names of the functions that got a full subprogram in licensedAfterMethod; in debug mode
     * licensedAfterClass gives every other function of the module a stub one.
     */
    private Set compiledFunctionNames;

    /**
     * Id for each lexical block of the class; reset in licensedBeforeClass and increased once per
     * block by buildScopeMetadata, so no two blocks of a class share an id.
     */
    private int lexicalBlockCounter;

    /**
     * Exceptional control flow graph of the current method. resolveLocal builds it only when a
     * predecessor walk or a log message needs it, and licensedAfterMethod clears it at the start
     * of each method.
     */
    private UnitGraph unitGraph;

    // plugin configuration
    private Config config;
    /**
     * Finds the source file for a class; setUp chooses the implementation from the debug flag and
     * the sourcepath argument.
     */
    private DebugFileResolver sourceResolver;

    // per-class properties
    private DebugInfoFile debugInfoFile;
    /**
     * DebugInfoFile per class, kept from beforeClass until licensedAfterObjectFile removes it;
     * unlike the other per-class fields it is only accessed while holding the map's own lock.
     */
    private Map debugInfoByClass = new HashMap();

    /**
     * debug mirrors config.isDebug(). licensed stays false until configure finds the Debugger
     * feature licensed, and every hook checks it first.
     */
    private boolean debug;
    private boolean licensed = false;

    /**
     * Declares one argument, sourcepath, under the debug prefix; setUp reads it back through
     * parseArguments.
     */
    @Override
    public PluginArguments getArguments() {

        return new PluginArguments("debug", Arrays.asList(//
                new PluginArgument("sourcepath", "<list>", "A colon delimited list of paths containing the sources.")));
    }

    /**
     * Runs once per distinct Config, compared by identity, so the license check and its warning
     * happen once per configuration rather than once per class.
     */
    private void configure(Config config) {

        if (this.config == config) {
            return;
        }

        // Stored before the license check, so a later call with the same config returns early even
        // when the feature is unlicensed.
        this.config = config;

        // determine licensing status
        this.licensed = LicenseManager.isFeatureLicensed(Feature.Debugger);
        // An unlicensed debug build goes to throwUnlicensed. An unlicensed non-debug build only
        // logs a warning and leaves licensed false, so every hook skips its work.
        if (!licensed) {
            if (config.isDebug()) {
                LicenseManager.throwUnlicensed(Feature.Debugger);
                return;
            }

            String message = LicenseManager.getUnlicensedMessage(Feature.Debugger);
            config.getLogger().warn("Line numbers in stack traces will not be available in this build: %s", message);
            return;
        }
        // Only reached when the feature is licensed.
        setUp(config);
    }

    /**
     * Records the debug flag and chooses the source resolver; the rest of the per-class state is
     * set in licensedBeforeClass.
     */
    void setUp(Config config) {
        this.config = config;
        this.debug = config.isDebug();

        // outside debug mode the sources are located per class
        if (!debug) {
            // Outside debug mode ClassSourceLocator is used and the sourcepath argument is never
            // read.
            sourceResolver = new ClassSourceLocator();
            return;
        }

        // in debug mode, use the specified sourcepath if there is one
        Map arguments = parseArguments(config);
        String sourcePath = (String) arguments.get("sourcepath");
        // Without a sourcepath the locator is built from the config alone; otherwise the value is
        // split on colons, so "src:lib/src" gives the two entries src and lib/src.
        if (sourcePath == null) {
            sourceResolver = new SourcePathLocator(config);
        } else {
            sourceResolver = new SourcePathLocator(config, sourcePath.split(":"));
        }
    }

    /**
     * configure runs here, so beforeClass has to be the first hook called; the other hooks only
     * read the licensed flag it sets.
     */
    @Override
    public void beforeClass(Config config, Clazz clazz, ModuleBuilder moduleBuilder) {

        configure(config);
        if (!licensed) {
            return;
        }
        licensedBeforeClass(config, clazz, moduleBuilder);
    }

    /**
     * Resets the per-class fields that licensedAfterMethod and licensedAfterClass read. They are
     * plain instance fields, so the hooks for one class have to finish before beforeClass runs for
     * the next class on this instance.
     */
    void licensedBeforeClass(Config config, Clazz clazz, ModuleBuilder moduleBuilder) {
        debugInfoFile = new DebugInfoFile();
        // The map entry lets licensedAfterObjectFile, which receives only the class, find this
        // file later; the map is touched only under its own lock, here and there.
        synchronized (debugInfoByClass) {
            debugInfoByClass.put(clazz, debugInfoFile);
        }
        compiledFunctionNames = new HashSet();
        // Block ids restart at 0 for each class.
        lexicalBlockCounter = 0;

        File debugFile = sourceResolver.getDebugFile(config, clazz);

        // A class whose source can't be located gets the placeholder /Unknown source, so the file
        // node below always has a name and a parent directory.
        if (debugFile == null) {
            debugFile = new File("/", "Unknown source");
        }

        // file metadata nodes: file name and directory
        //@formatter:off
        fileMetadata = moduleBuilder.newUnnamedMetadata(
                new MetadataNode(
                        new MetadataString(debugFile.getName()),
                        new MetadataString(debugFile.getParentFile().getAbsolutePath())
                )                
        );
        //@formatter:on

        //@formatter:off
        fileNode = moduleBuilder.newUnnamedMetadata(
            new FileType(
                    fileMetadata.ref()
            )
        );
        //@formatter:on

        // filled with the subprograms in afterClass()
        subprogramsMetadata = moduleBuilder.newUnnamedMetadata();

        // metadata node for compile unit
        //@formatter:off        
        compileUnit = moduleBuilder.newUnnamedMetadata(
            new CompileUnit(
                    0xB, // DW_LANG_Java
                    "RoboVM " + Version.getVersion(), 
                    debug,
                    debug,
                    fileMetadata.ref(), 
                    subprogramsMetadata.ref()
            )
        );        
        //@formatter:on

        // actually add the compile unit to the module
        moduleBuilder.addNamedMetadata(new NamedMetadata("llvm.dbg.cu", compileUnit));

        // metadata node of subprograms
        subprograms = new ArrayList();

        // Only debug builds declare llvm.dbg.declare, since only they emit calls to it for locals;
        // they also add the robovm.emitSpFpOffsets global.
        if (debug) {
            moduleBuilder.addFunctionDeclaration(new FunctionDeclaration(DBG_DECLARE));
            moduleBuilder.addGlobal(new Global("robovm.emitSpFpOffsets", Type.I8_PTR));
        }

        // Pointer size in bits, also used as the alignment of long, double and the pointer types;
        // on a 32-bit target a long is 64 bits wide but 32-bit aligned.
        int addressSize = config.getArch().is32Bit() ? 32 : 64;

        // metadata nodes for basic types
        booleanRef = moduleBuilder.newUnnamedMetadata(new BasicType("boolean", 8, 8, 0x02)).ref();
        byteRef = moduleBuilder.newUnnamedMetadata(new BasicType("byte", 8, 8, 0x06)).ref();
        shortRef = moduleBuilder.newUnnamedMetadata(new BasicType("short", 16, 16, 0x05)).ref();
        charRef = moduleBuilder.newUnnamedMetadata(new BasicType("char", 16, 16, 0x07)).ref();
        intRef = moduleBuilder.newUnnamedMetadata(new BasicType("int", 32, 32, 0x05)).ref();
        longRef = moduleBuilder.newUnnamedMetadata(new BasicType("long", 64, addressSize, 0x05)).ref();
        floatRef = moduleBuilder.newUnnamedMetadata(new BasicType("float", 32, 32, 0x04)).ref();
        doubleRef = moduleBuilder.newUnnamedMetadata(new BasicType("double", 64, addressSize, 0x04)).ref();
        emptyPointerRef = moduleBuilder.newUnnamedMetadata(new DebugPointerType("", addressSize, addressSize)).ref();
        objectPointerRef = moduleBuilder.newUnnamedMetadata(new DebugPointerType("Object", addressSize, addressSize)).ref();
    }

    /**
     * Maps a Soot type to its basic-type node by identity with the Soot singletons. void yields
     * null, and any other type, including arrays, classes and the null type, yields
     * objectPointerRef.
     */
    private UnnamedMetadataRef toMetadataType(soot.Type type) {
        if (type == VoidType.v()) {
            return null;
        }
        if (type == BooleanType.v()) {
            return booleanRef;
        }
        if (type == ByteType.v()) {
            return byteRef;
        }
        if (type == ShortType.v()) {
            return shortRef;
        }
        if (type == CharType.v()) {
            return charRef;
        }
        if (type == IntType.v()) {
            return intRef;
        }
        if (type == LongType.v()) {
            return longRef;
        }
        if (type == FloatType.v()) {
            return floatRef;
        }
        if (type == DoubleType.v()) {
            return doubleRef;
        }
        return objectPointerRef;
    }

    /**
     * Returns early when unlicensed; the licensed path relies on the per-class fields set by
     * licensedBeforeClass.
     */
    @Override
    public void afterMethod(Config config, Clazz clazz, SootMethod sootMethod, ModuleBuilder moduleBuilder, Function function) {

        if (!licensed) {
            return;
        }
        licensedAfterMethod(config, clazz, sootMethod, moduleBuilder, function);
    }

    /**
     * Emits subprogram, type, scope and location metadata for one method. Without debug mode it
     * stops after the line locations; in debug mode it also declares locals through dbg.declare,
     * records them in debugInfoFile and null-initialises object allocas.
     */
    void licensedAfterMethod(Config config, Clazz clazz, SootMethod sootMethod, ModuleBuilder moduleBuilder, Function function) {

        // Methods without a body get no subprogram here. In debug mode native ones are still
        // recorded, and because they are not added to compiledFunctionNames, any function of
        // theirs in the module gets a stub subprogram in licensedAfterClass.
        if (sootMethod.isNative() || sootMethod.isAbstract() || !sootMethod.hasActiveBody()) {
            // in debug mode write out a declaration for native methods
            if (debug && sootMethod.isNative()) {
                debugInfoFile.addMethod(sootMethod.getName(), Types.getDescriptor(sootMethod), function.getName(),
                        sootMethod.getModifiers());
            }
            return;
        }

        // Makes resolveLocal build a fresh unit graph for this method's body.
        unitGraph = null;

        // Marks the function as handled so licensedAfterClass will not add a second subprogram for
        // it.
        compiledFunctionNames.add(function.getName());
        debugInfoFile.addMethod(sootMethod.getName(), Types.getDescriptor(sootMethod), function.getName(),
                sootMethod.getModifiers());

        // the method llvm metadata
        UnnamedMetadata sp = moduleBuilder.newUnnamedMetadata();
        // The nodes are created empty first so the subprogram can refer to its type and variable
        // list before their contents exist; each one is filled with setValue below.
        UnnamedMetadata type = moduleBuilder.newUnnamedMetadata();
        UnnamedMetadata typeTypes = moduleBuilder.newUnnamedMetadata();
        UnnamedMetadata variables = moduleBuilder.newUnnamedMetadata();

        // First pass over the units: collects positive line numbers, their minimum and maximum,
        // and a unit-to-line map.
        PatchingChain units = sootMethod.getActiveBody().getUnits();
        boolean hasLines = false;
        int minLine = Integer.MAX_VALUE;
        int maxLine = Integer.MIN_VALUE;
        Map<Unit, Integer> unitToLine = new HashMap<Unit, Integer>();
        for (Object u : units) {
            Unit unit = (Unit) u;
            LineNumberTag lineTag = (LineNumberTag) unit.getTag("LineNumberTag");
            if (lineTag != null) {
                int line = lineTag.getLineNumber();
                if (line > 0) {
                    debugInfoFile.addLine(line);
                    minLine = Math.min(minLine, line);
                    maxLine = Math.max(maxLine, line);
                    unitToLine.put(unit, line);
                    hasLines = true;
                } else {
                    // clear line info that is not positive
                    List tags = unit.getTags();
                    // The tag list is rebuilt without its LineNumberTag entries and put back on
                    // the unit.
                    for (Iterator i = tags.iterator(); i.hasNext();) {
                        Tag tag = (Tag) i.next();
                        if (tag instanceof LineNumberTag) {
                            i.remove();
                        }
                    }
                    unit.removeAllTags();
                    for (Tag tag : (List<Tag>) tags) {
                        unit.addTag(tag);
                    }
                }
            }
        }

        // With no usable line tags the method gets one synthetic line from its index in the
        // class's method list; the fourth method, at index 3, gets 0x100003.
        if (!hasLines) {
            // had no line numbers, assign one
            minLine = maxLine = clazz.getSootClass().getMethods().indexOf(sootMethod) + METHOD_LINE_OFFSET;
            // The synthetic line is recorded in debugInfoFile the same way as a real line.
            debugInfoFile.addLine(minLine);
        }

        // Assign the last seen line number to any statement that doesn't 
        // have one.
        int lastSeenLineNumber = minLine;
        // Second pass: each unit without a line inherits the last line seen before it, or minLine
        // if no line came earlier; lines [-, 10, -, 12, -] become [10, 10, 10, 12, 12]. Afterwards
        // every unit is in unitToLine, which attachLocations and buildScopeMetadata rely on.
        for (Object o : units) {
            Unit u = (Unit) o;
            Integer lineNumber = unitToLine.get(u);
            if (lineNumber == null) {
                unitToLine.put(u, lastSeenLineNumber);
                u.addTag(new LineNumberTag(lastSeenLineNumber));
            } else {
                lastSeenLineNumber = lineNumber;
            }
        }

        // set up the subprogram object
            Subprogram subprogram =
                new Subprogram(
                        function.ref(), 
                        minLine,
                        fileMetadata.ref(), 
                        fileNode.ref(),
                        type.ref(), 
                        variables.ref());
                
                // The subprogram starts at minLine. Its ref goes into subprograms, which
                // licensedAfterClass writes into the compile unit's list node.
                sp.setValue(subprogram);
                
                // add the subprogram to the module's metadata. 
                subprograms.add(sp.ref());
                
                // set up the type of the method
                type.setValue(new SubroutineType(
                   typeTypes.ref()
                ));
                
                // return type followed by the parameter types
                typeTypes.setValue(new MetadataNode(
                    toMetadataTypes(sootMethod)));
                
                // set up local variables metadata
                
                // 1. build the scope tree
                ScopeNode rootScope = debug ? ScopeNode.buildScopeTree(sootMethod) : new ScopeNode(units, units.getFirst(), null);                
                
                // Debug mode builds nested scopes from the method's local variable table;
                // otherwise one scope spans all units, so every location refers to the same
                // lexical block. scopeMetaRefs maps each scope to its LexicalBlock node.
                Map<ScopeNode, UnnamedMetadataRef> scopeMetaRefs = new HashMap<ScopeNode, UnnamedMetadataRef>();

                // build scope metadata and record refs for them
                buildScopeMetadata(moduleBuilder, sp.ref(), rootScope, unitToLine, scopeMetaRefs);
                
                // attach code locations to instructions of this method
                attachLocations(function, unitToLine, scopeMetaRefs, rootScope);
                
                // Without debug mode the method ends with line tables only: an empty variable list
                // and no dbg.declare calls.
                if (!debug) {
                    variables.setValue(new MetadataNode());
                    // we are done here                    
                    return;
                }
                
                // Indexes the generated code: for each Soot unit its instructions in block order,
                // and for each instruction its block, which the dbg.declare insertion below needs.
                Map<Unit, LinkedList<Instruction>> unitToInstructions = new HashMap();
                Map<Instruction, BasicBlock> instToBlock = new HashMap();
                for(BasicBlock block: function.getBasicBlocks()) {
                    List<Instruction> instructions = block.getInstructions();
                    for(int i = 0; i < instructions.size(); i++) {
                        Instruction inst = instructions.get(i); 
                        Unit unit = inst.getAttachment(Unit.class);
                        if(unit != null) {
                            LinkedList<Instruction> insts = unitToInstructions.get(unit);
                            if(insts == null) {
                                insts = new LinkedList();
                                unitToInstructions.put(unit, insts);
                            }
                            insts.add(inst);
                        }
                        instToBlock.put(inst, block);
                    }
                }
                                
                // 2. populate local and parameter list, dropping indices 
                // shared by more than one local
                Map<Integer, List<Local>> indexToLocals = new HashMap();
                // Groups the body's locals by index. An index used by two or more locals is
                // dropped because it can't name one local; two locals at index 4 leave no entry
                // for 4, and resolveLocal has to walk the code instead.
                for(Local l: sootMethod.getActiveBody().getLocals()) {
                    List<Local> locals = indexToLocals.get(l.getIndex());
                    if(locals == null) {
                        locals = new ArrayList();
                        indexToLocals.put(l.getIndex(), locals);
                    }
                    locals.add(l);
                }
                for(Iterator<Integer> i = indexToLocals.keySet().iterator(); i.hasNext();) {
                    Integer index = i.next();
                    List<Local> locals = indexToLocals.get(index);
                    if(locals.size() > 1) {
                        i.remove();
                    }
                }
                
                // Metadata refs of the env, this, argument and automatic variables, in the order
                // they are emitted.
                List variablesNode = new ArrayList();

                // 3. add alloca to the function and store the env pointer into it                
                if(!sootMethod.getActiveBody().getLocalVariables().isEmpty() && hasLines) {
                                
                    // Locals are only declared for methods with a local variable table and real
                    // line numbers. dbg.declare describes an address, so the env parameter is
                    // copied into an alloca placed at the very start of the first block.
                    Alloca alloca = new Alloca(function.newVariable(ENV_STACK_NAME, Types.ENV_PTR), Types.ENV_PTR);
                    BasicBlock startBlock = function.getBasicBlocks().get(0);
                    startBlock.getInstructions().add(0, alloca);
                    
                    // manually store env ptr value in alloca'd variable
                    VariableRef envRef = function.getParameterRefs()[0]; // Types.ENV_PTR
                    // The alloca's result is retyped as a pointer to the env type to serve as the
                    // store target.
                    VariableRef envPtrRef = new VariableRef(alloca.getResult().getName(), new PointerType(envRef.getType()));                
                    // The store goes at index 1, right after the alloca, and the dbg.declare at
                    // index 2, so the alloca is defined before both of them use it.
                    startBlock.getInstructions().add(1, new Store(envRef, envPtrRef));
                    
                    // add replacement env var to metadata
                    UnnamedMetadataRef envVarRef = moduleBuilder.newUnnamedMetadata(new ArgVariable(
                        ENV_VAR_NAME, 
                        1, // position 
                        minLine,
                        sp.ref(), 
                        fileNode.ref(), 
                        objectPointerRef
                        )).ref();
                    // The env variable is argument position 1, matching the slot right after the
                    // return type in toMetadataTypes.
                    variablesNode.add(envVarRef);
                    
                    // add dbg_declare instruction to link variable and number
                    // right after the alloca of the environment pointer
                    startBlock.getInstructions().add(
                                2, // 
                                new Call(DBG_DECLARE, 
                                    new MetadataValue(new VariableRef(
                                            alloca.getResult().ref().getName(), 
                                            new PointerType(alloca.getResult().ref().getType()))
                            		), envVarRef
                            				) //
                                .addMetadata(createLocation(minLine, subprogram)));
                    
                    // 4. the constructor of java.lang.Object gets a 
                    // replacement 'this' argument
                    if(clazz.getInternalName().equals("java/lang/Object") && "<init>".equals(sootMethod.getName())) {
                        // remove all child scopes of the root scope
                        rootScope.getChildren().clear();
                        
                        // metadata nodes for replacement 'this' var
                        UnnamedMetadataRef localThisRef = 
                                moduleBuilder.newUnnamedMetadata(
                                        new ArgVariable(THIS_VAR_NAME, 2, minLine, sp.ref(), fileNode.ref(), objectPointerRef)).ref();
                        
                        // add this var to non-llvm stuff for debugger
                        debugInfoFile.addLocal("this", "Ljava/lang/Object;", minLine, maxLine, true);
                        
                        // The constructor of java.lang.Object drops its nested scopes, so only
                        // root-scope locals are processed, and gets a replacement this argument at
                        // position 2 that spans minLine to maxLine in debugInfoFile.
                        variablesNode.add(localThisRef);
                    }
                                                    
                    // go through scopes breadth-first and add the local vars for
                    // each scope to the metadata
                    LinkedList<ScopeNode> scopesToProcess = new LinkedList<ScopeNode>();
                    // Breadth-first walk of the scope tree, so a parent scope's variables are
                    // emitted before those of its children.
                    scopesToProcess.add(rootScope);
                    while(!scopesToProcess.isEmpty()) {
                        ScopeNode scope = scopesToProcess.removeFirst();
                        // add children to process list
                        scopesToProcess.addAll(scope.getChildren());
                        
                        // find scope start unit inst                    
                        Instruction startUnitInst = unitToInstructions.get(scope.getStartUnit()).getFirst();
                        
                        // Parameters are only looked up for locals of the root scope.
                        final boolean isRoot = scope == rootScope;
                        // sort the local vars of the scope
                        List<LocalVariable> locals = new ArrayList(scope.getLocalVariables());
                        // Sorted with LocalVariableIndexComparator before emitting, so the
                        // declarations come out in the comparator's order.
                        Collections.sort(locals, new LocalVariableIndexComparator(this));
                        for(LocalVariable var: locals) {  
                            // Finds the Soot local, an optional ParameterRef and the alloca
                            // address for the variable. Variables that can't be resolved are
                            // logged and left out of both the metadata and the debug file.
                            NativeToolPaths resolved = resolveLocal(sootMethod, scope, isRoot, var, indexToLocals, function);
                            if(resolved == null) {
                                config.getLogger().debug("Couldn't resolve local var %s in %s %s", var.getName(), clazz.getClassName(), sootMethod.getName() + sootMethod.getSignature());
                                continue;
                            }                                                                   
        
                            // isParameterRef marks this and argument variables when they are added
                            // to debugInfoFile.
                            boolean isParameterRef = false;
                            // Defaults to the scope's lexical block; this and argument variables
                            // switch to the subprogram itself.
                            UnnamedMetadataRef scopeRef = scopeMetaRefs.get(scope);
                            UnnamedMetadataRef varRef;
                            String descriptor;
        
                            // in a non-static method the variable with index 0 
                            // is 'this'
                            if(!sootMethod.isStatic() && var.getIndex() == 0) {
                                // Index 0 of an instance method is this. It becomes the
                                // replacement argument at position 2 with the class's descriptor,
                                // e.g. "Lcom/example/Foo;" for internal name com/example/Foo.
                                scopeRef = sp.ref();
                                // add replacement this reference
                                varRef = moduleBuilder.newUnnamedMetadata(
                                    new ArgVariable(
                                        THIS_VAR_NAME, 
                                        2, // position
                                        scope.getStartLineNumber(), 
                                        scopeRef, 
                                        fileNode.ref(), 
                                        objectPointerRef
                                    )
                                ).ref();
                                isParameterRef = true;
                                
                                // set the proper descriptor
                                descriptor = "L" + clazz.getInternalName() + ";";
                            }
                            // if this is the root scope and its a parameter assignment
                            // generate an ArgVariable instead of a LocalVariable
                            else if(resolved.parameterRef != null) {
                                // Argument positions count from 1: env is 1, then this for
                                // instance methods, then the parameters. Parameter 0 gets position
                                // 2 in a static method and 3 in an instance method.
                                scopeRef = sp.ref();
                                // add argument variable
                                varRef = moduleBuilder.newUnnamedMetadata(
                                    new ArgVariable(
                                            var.getName(), 
                                            resolved.parameterRef.getIndex() + (sootMethod.isStatic() ? 2 : 3), 
                                            scope.getStartLineNumber(), 
                                            scopeRef, 
                                            fileNode.ref(), 
                                            toMetadataType(resolved.parameterRef.getType())
                                            )
                                    ).ref();
                                isParameterRef = true;
                                
                                // set the proper descriptor
                                descriptor = Types.getDescriptor(resolved.parameterRef.getType());
                            } else {            
                                // Any other variable is an automatic variable of its scope, typed
                                // from its Soot local.
                                varRef = moduleBuilder.newUnnamedMetadata(new AutoVariable(
                                    var.getName(), 
                                    scope.getStartLineNumber(), 
                                    scopeRef, 
                                    fileNode.ref(),
                                    toMetadataType(resolved.local.getType()))).ref();
                                
                                // The null type has no Java descriptor, so the descriptor from the
                                // local variable table is used instead.
                                if(resolved.local.getType() instanceof NullType) {
                                    // for the soot NullType take the variable's descriptor
                                    descriptor = var.getDescriptor();
                                } else {
                                    descriptor = Types.getDescriptor(resolved.local.getType());
                                }
                            }
                            
                            // add to metadata list for function
                            variablesNode.add(varRef);
        
                            // insert dbg_declare instruction before scope start 
                            // unit's instruction                                                    
                            BasicBlock block = instToBlock.get(startUnitInst);
                            // Inserted right before the first instruction of the scope's start
                            // unit. With several variables in a scope, each new call lands just
                            // before that instruction and after the calls already added, so they
                            // keep the sorted order; the variable is then added to debugInfoFile
                            // with the scope's line range.
                            int insertionIndex = block.getInstructions().indexOf(startUnitInst);
                            block.getInstructions().add(
                                    insertionIndex,                                                                         
                                        new Call(DBG_DECLARE, new MetadataValue(resolved.value), varRef) //
                                        .addMetadata(createLocation(scope.getStartLineNumber(), scopeRef)));
                            
                            // add local var to debug file
                            debugInfoFile.addLocal(var.getName(), descriptor, scope.getStartLineNumber(), scope.getEndLineNumber(), isParameterRef); 
                        }
                    }
                }
                
                // initialize the object allocas of the first block with null
                insertNullStores(function);               
                    
                // build this function's local var list
                variables.setValue(new MetadataNode(
                variablesNode
                ));        
                
                return;
            }

    /**
     * Gives every instruction that came from a Soot unit a location: the unit's line from
     * unitToLine and the block of the scope rootScope.findScope returns for it. Instructions of
     * identity statements, such as the parameter and this bindings, get none.
     */
    private void attachLocations(Function function, Map<Unit, Integer> unitToLine,
            Map<ScopeNode, UnnamedMetadataRef> scopeMetaRefs, ScopeNode rootScope) {
        for (BasicBlock block : function.getBasicBlocks()) {
            List<Instruction> instructions = block.getInstructions();
            for (int i = 0; i < instructions.size(); i++) {
                Instruction inst = instructions.get(i);
                Unit unit = inst.getAttachment(Unit.class);
                if (unit != null && !(unit instanceof IdentityStmt)) {
                    inst.addMetadata(createLocation(unitToLine.get(unit).intValue(),
                            scopeMetaRefs.get(rootScope.findScope(unit))));
                }
            }
        }
    }
    
    /**
     * Adds a store of null into each object-pointer alloca of the first block except the env copy,
     * placed after the leading run of allocas. For [envAlloca, store, call, objAlloca, intAlloca,
     * load], the env alloca sets the index to 1, the store and call are passed over, objAlloca
     * sets it to 4 and starts the run, intAlloca sets it to 5, and load ends the scan, so the null
     * store lands at index 5.
     */
    private static void insertNullStores(Function function) {
        if(function.getBasicBlocks().isEmpty()) {
            return;
        }
        BasicBlock firstBlock = function.getBasicBlocks().get(0);
        boolean hitDependency = false;
        int insertIndex = 0;
        List<Store> storeInstructions = new ArrayList();
        for(int i = 0; i < firstBlock.getInstructions().size(); i++) {
            Instruction inst = firstBlock.getInstructions().get(i);
            if(inst instanceof Alloca) {
                Alloca alloca = (Alloca)inst;
                if(alloca.getType().equals(Types.OBJECT_PTR) && !ENV_STACK_NAME.equals(alloca.getResult().getName())) {
                    VariableRef ptrRef = alloca.getResult().ref();
                    VariableRef varRef = new VariableRef(ptrRef.getName(), new PointerType(ptrRef.getType()));
                    storeInstructions.add(new Store(new NullConstant(Types.OBJECT_PTR), varRef));
                }
                // Instructions before the first non-env alloca don't end the scan, so the env
                // alloca, its store and its dbg.declare at the start of the block are passed over.
                if(!hitDependency && !ENV_STACK_NAME.equals(alloca.getResult().getName())) {
                    hitDependency = true;
                }
                insertIndex = i + 1;
            } else if(hitDependency) {
                break;
            }
        }              
        // Empty when the first block has no object allocas, in which case the block stays
        // unchanged.
        firstBlock.getInstructions().addAll(insertIndex, storeInstructions);
    }
    
    /**
     * Resolves a local variable table entry to code in up to three steps, each tried only if the
     * last found nothing: the index map, a scan of the scope's units, and a backward walk over
     * predecessors from the scope start. Root-scope variables may then be rebound to a parameter.
     * The address comes from the first-block alloca carrying the local; the method returns null
     * when no local is found and throws when no alloca is.
     */
    private NativeToolPaths resolveLocal(SootMethod sootMethod, ScopeNode scope, boolean isRoot, LocalVariable var, 
            Map<Integer, List<Local>> indexToLocal, Function function) {
        NativeToolPaths resolved = new NativeToolPaths(var);
        
        // Present only when exactly one local has this index, since shared indices were removed.
        List<Local> locals = indexToLocal.get(var.getIndex());
        if(locals != null) {
            resolved.local = locals.get(0);
        }

        // if we couldn't find the local, try walking through the code
        if(resolved.local == null) {
            // Scans from the scope's start unit to its end unit; the first use or def of a local
            // with the wanted index wins.
            PatchingChain localUnits = sootMethod.getActiveBody().getUnits();                                                   
            @SuppressWarnings("unchecked")
            Iterator<Unit> iter = (Iterator<Unit>) localUnits.iterator(scope.getStartUnit(), scope.getEndUnit());
            while(iter.hasNext()) {
                Unit u = iter.next();
                resolved.local = findLocalInUnit(u, var.getIndex());
                if(resolved.local != null) {
                    break;
                }
            }
        }
        
        // if we still don't have anything, start from the scope start and walk 
        // the predecessors
        if(resolved.local == null) {
            if(unitGraph == null) {
                unitGraph = new ExceptionalUnitGraph(sootMethod.getActiveBody());
            }
            
            Set<Unit> visited = new HashSet();
            LinkedList<Unit> toVisit = new LinkedList(); 
            // Breadth-first walk from the scope start over predecessors, visiting each unit once;
            // the first unit that uses or defines a local with the index decides the local.
            toVisit.add(scope.getStartUnit());
            outer: while(!toVisit.isEmpty()) {
                Unit u = toVisit.pop();
                if(visited.contains(u)) {
                    continue;
                }
                visited.add(u);
                resolved.local = findLocalInUnit(u, var.getIndex());
                if(resolved.local != null) {
                    // Once a match is found, the remaining queue is drained while looking for a
                    // different local with the same index, and then the search stops;
                    // resolved.local keeps the first match either way.
                    while(!toVisit.isEmpty()) {
                        Unit c = toVisit.pop();
                        Local l = findLocalInUnit(c, var.getIndex());
                        if(l != null && l != resolved.local) {
                            break outer;
                        }
                        for(Unit p: unitGraph.getPredsOf(u)) {
                            if(!visited.contains(p)) {
                                toVisit.add(p);
                                visited.add(p);
                            }
                        }
                    }
                    break;
                } else {
                    for(Unit p: unitGraph.getPredsOf(u)) {
                        toVisit.add(p);
                    }
                }
            }            
        }
        
        // For root-scope variables, a parameter identity statement with the same index replaces
        // the local found above and sets parameterRef.
        if(isRoot) {
            findParameterRef(resolved, sootMethod.getActiveBody().getUnits());
        }
        
        // The log message includes a Graphviz rendering of the unit graph, so the graph is built
        // here if the walks above did not need it.
        if(resolved.local == null) {
            if(unitGraph == null) {
                unitGraph = new ExceptionalUnitGraph(sootMethod.getActiveBody());
            }
            
            config.getLogger().debug("Couldn't find unit for local "
                    + var.getName() + ":" 
                    + var.getIndex() + " in scope of " 
                    + sootMethod.getDeclaringClass().getName() + ":" + sootMethod.getName() + "\n"
                    + "search start unit: " + scope.getStartUnit() + "\n"
                    + dotGraph(unitGraph)
                    );
            return null;
        }
        
        // walk allocas in first block and find the one with the local attached
        List<Instruction> allocas = function.getBasicBlocks().get(0).getInstructions();
        // Allocas carry the Soot local they back as an attachment; the address is the alloca
        // result typed as a pointer to its own type.
        for(Object o : allocas) {
            Instruction inst = (Instruction)o;
            if(inst instanceof Alloca && inst.getAttachments().contains(resolved.local)) {
                Alloca alloca = (Alloca)inst;                    
                VariableRef ptrRef = alloca.getResult().ref();
                resolved.value = new VariableRef(ptrRef.getName(), new PointerType(ptrRef.getType()));
                break;
            }
        }
        // A resolved local without an alloca stops the compile instead of skipping the variable.
        if(resolved.value == null) {
            throw new CompilerException("Couldn't find alloca instruction for local "
                    + var.getName() + ":" 
                    + var.getIndex() + " in scope of " 
                    + sootMethod.getDeclaringClass().getName() + ":" + sootMethod.getName());
        }
        return resolved;
    }

    /**
     * Returns the first local with the given index among the unit's use and def boxes, or null;
     * entries of the list may be a Value or a ValueBox.
     */
    private static Local findLocalInUnit(Unit unit, int localIndex) {
        List boxes = unit.getUseAndDefBoxes();
        for(Object o1 : boxes) {            
            Value o = null;
            if(o1 instanceof Value) {
                o = (Value)o1;
            } else if(o1 instanceof ValueBox) {
                ValueBox b = (ValueBox)o1;
                o = b.getValue();
            }
            if(o instanceof Local) {
                Local l = (Local)o;
                if(l.getIndex() == localIndex) {
                    return l;
                }
            }
        }
        return null;
    }
    
    /**
     * Scans the identity statements at the start of the body for a parameter binding whose local
     * has the variable's index; on a match it overwrites both local and parameterRef.
     */
    private static void findParameterRef(NativeToolPaths resolved, PatchingChain units) {
        // Stops at the first unit that is not an IdentityStmt, which includes the null past the
        // last unit.
        for (Unit u = units.getFirst(); u instanceof IdentityStmt; u = units.getSuccOf(u)) {
            if(((IdentityStmt) u).getRightOp() instanceof ParameterRef) {
                IdentityStmt as = (IdentityStmt)u;
                Local l = (Local)as.getLeftOp();
                if(l.getIndex() == resolved.localVariable.getIndex()) {
                    resolved.local = l;
                    resolved.parameterRef = (ParameterRef)as.getRightOp();
                    break;
                }
            }
        }
    }

    /**
     * Renders the units one per line. Each line starts with columns showing which scopes start or
     * end at that unit and their variable names, then gives the unit and the line from its first
     * tag.
     */
    private static String dumpScopes(PatchingChain units, ScopeNode root) {
        Map<Unit, List<String>> unitToScopeStarts = new HashMap<Unit, List<String>>();
        for(Object o : units) {
            Unit unit = (Unit)o;
            unitToScopeStarts.put(unit, new ArrayList<String>());
        }                
        
        // level counts the scopes processed so far; each round pads every unit to level entries so
        // the columns line up.
        int level = 0;
        // append all scopes to lines via breadth-first search
        LinkedList<ScopeNode> scopesToProcess = new LinkedList();
        scopesToProcess.add(root);
        while(!scopesToProcess.isEmpty()) {
            level++;
            ScopeNode scope = scopesToProcess.remove();                        
            scopesToProcess.addAll(scope.getChildren());
            
            String varList = "";
            for(LocalVariable lv: (SortedSet<LocalVariable>) scope.getLocalVariables()) {
                varList += lv.getName() + ",";
            }
            varList += "|";
            
            // Both the start unit and the end unit get the variable list, e.g. "a,b,|" for locals
            // a and b.
            List scopeStarts = unitToScopeStarts.get(scope.getStartUnit());
            scopeStarts.add(varList);
            if(scope.getEndUnit() != null) {
                scopeStarts = unitToScopeStarts.get(scope.getEndUnit());
                scopeStarts.add(varList);
            }
            
            // iterate sequence of units, for every unit with fewer entries 
            // than the current level add either the var list or spaces of 
            // the same width
            boolean spaces = false;
            // Units before the scope's start get blanks of the same width, units between its start
            // and end get the variable list again, and units after its end get blanks. The flag
            // flips at each unit that already holds an entry for this level.
            for(Object o : units) {
                Unit unit = (Unit)o;
                scopeStarts = unitToScopeStarts.get(unit);
                // check if we need to insert spaces
                if(scopeStarts.size() < level) {
                    if(spaces) {
                        scopeStarts.add(varList);
                    } else {
                        String spaceVarList = "";
                        for(int i = 0; i < varList.length(); i++) {
                            spaceVarList += " ";
                        }
                        scopeStarts.add(spaceVarList);
                    }                    
                } else {
                    spaces = !spaces;
                }
            }
        }
        
        StringBuilder builder = new StringBuilder();
        for(Object o : units) {
            Unit unit = (Unit)o;
            List scopeStarts = unitToScopeStarts.get(unit);
            for(Object o2 : scopeStarts) {
                String scopeStart = (String)o2;
                builder.append(scopeStart + " ");
            }
            builder.append(unit);            
            LineNumberTag lineTag = (LineNumberTag)unit.getTags().get(0);
            if (lineTag != null) {
                builder.append("/** " + lineTag.getLineNumber() + "**/");
            }
            builder.append("\n");
        }
        return builder.toString();
    }
    
    /**
     * Builds Graphviz DOT text for the graph: one node holding the whole body, an edge from it to
     * stmt0, one node per unit named stmt0, stmt1 and so on in body order, and one edge per
     * successor. Double quotes in labels are escaped.
     */
    private static String dotGraph(UnitGraph graph) {
        StringBuilder builder = new StringBuilder();
        builder.append("digraph {\n");
        builder.append("   body [label=\"<div><pre>" + 
                graph.getBody().toString().replace("\n", "<br/>").replace("\"", "\\\"") + "</pre></div>\"]\n");
        builder.append("   body -> stmt0");
        Map<Unit, String> unitToStmt = new HashMap<Unit, String>();
        int stmtCount = 0;
        for(Object o1 : graph.getBody().getUnits()) {
            Unit u1 = (Unit)o1;
            String u1Stmt = "stmt" + (stmtCount++);
            unitToStmt.put(u1, u1Stmt);
            builder.append("   " + u1Stmt + " [label=\"" + u1.toString().replace("\"", "\\\"") + "\"];\n");
        }
        for(Object o1 : graph.getBody().getUnits()) {
            Unit u1 = (Unit)o1;
            String u1Stmt = unitToStmt.get(u1);
            for(Object o2 : graph.getSuccsOf(u1)) {
                Unit u2 = (Unit)o2;
                String u2Stmt = unitToStmt.get(u2);
                builder.append("   " + u1Stmt + " -> " + u2Stmt + ";\n");
            }
        }        
        builder.append("}\n");
        return builder.toString();
    }
    
    /**
     * Recursive function to build scope metadata from top to bottom
     */
    private void buildScopeMetadata(ModuleBuilder moduleBuilder, UnnamedMetadataRef parentScope, ScopeNode scope,
            Map<Unit, Integer> unitToLine, Map<ScopeNode, UnnamedMetadataRef> scopeMetaRefs) {
        //@formatter:off
        UnnamedMetadata scopeMeta = 
                moduleBuilder.newUnnamedMetadata(
                    new LexicalBlock(
                            unitToLine.get(scope.getStartUnit()),                            
                            fileMetadata.ref(), 
                            parentScope, 
                            lexicalBlockCounter++));
        //@formatter:on
        scopeMetaRefs.put(scope, scopeMeta.ref());
        // Preorder: each scope gets its block before its children do, and the block's parent is
        // the enclosing scope's block or, for the root, the subprogram. The block's line is its
        // start unit's line.
        for(Object o : scope.getChildren()) {
            ScopeNode childScope = (ScopeNode)o;
            buildScopeMetadata(moduleBuilder, scopeMeta.ref(), childScope, unitToLine, scopeMetaRefs);
        }
    }
    
    /**
     * Location node with line, column 0, scope and no inlined-at; it is attached to instructions
     * and to dbg.declare calls.
     */
    private static DebugMetadata createLocation(int line, Metadata scope) {
        // line number, column number, scope, inlined at
        return new DebugMetadata(
                new MetadataNode(
                        new IntegerConstant(line),
                        new IntegerConstant(0), // column
                        scope, 
                        null
                )                
            );                
    }

    /**
     * Type list for a method's SubroutineType: the return type, then emptyPointerRef for the env
     * slot, then objectPointerRef for this in instance methods, then each parameter. An instance
     * method int f(long, String) gives [intRef, emptyPointerRef, objectPointerRef, longRef,
     * objectPointerRef]; a void return puts null first.
     */
    private List toMetadataTypes(SootMethod sootMethod) {
        List list = new ArrayList();
        list.add(toMetadataType(sootMethod.getReturnType()));
        list.add(emptyPointerRef);
        if (!sootMethod.isStatic()) {
            list.add(this.objectPointerRef);
        }
        for (int i = 0; i < sootMethod.getParameterCount(); i++) {
            list.add(toMetadataType(sootMethod.getParameterType(i)));
        }
        return list;
    }
    
    @Override
    public void afterClass(Config config, Clazz clazz, ModuleBuilder moduleBuilder) {

        if (!licensed) {
            return;
        }
        licensedAfterClass(config, clazz, moduleBuilder);
    }

    void licensedAfterClass(Config config, Clazz clazz, ModuleBuilder moduleBuilder) {

        // in debug mode every function of the module gets debug info
        if(debug) {
            // set up debug info for functions that weren't handled in 
            // afterMethod()
            List<Function> functions = moduleBuilder.getFunctions();
            for (Function function : functions) {
                if (!compiledFunctionNames.contains(function.getName())) {
                    // set up the subprogram object
                    UnnamedMetadata sp = moduleBuilder.newUnnamedMetadata();
                    UnnamedMetadata type = moduleBuilder.newUnnamedMetadata();
                    UnnamedMetadata typeTypes = moduleBuilder.newUnnamedMetadata();
                    sp.setValue(new Subprogram(
                            function.ref(), 
                            1, 
                            fileMetadata.ref(),
                            fileNode.ref(), 
                            type.ref(),
                            new MetadataNode()
                            ));

                    // add the subprogram to the module's metadata. 
                    subprograms.add(sp.ref());

                    // set up the type of the method
                    type.setValue(new SubroutineType(typeTypes.ref()));

                    // A single null entry: the type list holds only a void return and no
                    // parameters.
                    typeTypes.setValue(new MetadataNode(
                        new org.robovm.compiler.llvm.Value[]{null}));

                    // attach a location to every instruction of the function
                    for(BasicBlock block: function.getBasicBlocks()) {
                        for(Instruction inst: block.getInstructions()) {
                            inst.addMetadata(createLocation(1, sp.ref()));
                        }
                    }
                }
            }
        }

        // Fills the list node that the compile unit has referred to since licensedBeforeClass.
        subprogramsMetadata.setValue(new MetadataNode(subprograms));

        // Module flags giving the DWARF version and the debug info version, each with the value 2.
        moduleBuilder.addNamedMetadata(new NamedMetadata("llvm.module.flags", //
                moduleBuilder.newUnnamedMetadata(new MetadataNode( //
                        new IntegerConstant(2), //
                        new MetadataString("Dwarf Version"), //
                        new IntegerConstant(2))), //
                moduleBuilder.newUnnamedMetadata(new MetadataNode( //
                        new IntegerConstant(2), //
                        new MetadataString("Debug Info Version"), //
                        new IntegerConstant(2)))) //
        );
    
    }

    @Override
    public void afterObjectFile(Config config, Clazz clazz, File objectFile) {

        if (!licensed) {
            return;
        }
        licensedAfterObjectFile(config, clazz, objectFile);
    }

    /**
     * Only debug builds write a .dbg file. This method takes the class's DebugInfoFile out of the
     * shared map and reads the DWARF methods from the object file. It copies stack and frame
     * pointer offsets and each variable's register and offset into the file, then writes it next
     * to the .ll file. A failed DWARF parse, or a method or variable missing from the object file,
     * deletes the object file before the CompilerException.
     */
    void licensedAfterObjectFile(Config config, Clazz clazz, File objectFile) {

        if (!debug) {
            return;
        }

        try {
            DebugInfoFile debugInfoFile = null;
            synchronized (debugInfoByClass) {
                debugInfoFile = (DebugInfoFile) debugInfoByClass.remove(clazz);
            }
            DebugPositionProvider posProvider = DebugPositionProvider.forClass(config, clazz);
            Map dwarfMethods = null;
            try {
                dwarfMethods = new DwarfMethodParser().parseMethods(config.getLogger(), objectFile);
            } catch (Throwable t) {
                objectFile.delete();
                throw new CompilerException("Couldn't parse dwarf dump for " + clazz.getClassName(), t);
            }

            for (Iterator i = debugInfoFile.getMethods().iterator(); i.hasNext();) {
                MethodDebugInfo methodInfo = (MethodDebugInfo) i.next();
                // Offsets are read only for non-native methods; native ones still need a DWARF
                // entry below.
                if (!Modifier.isNative(methodInfo.getModifiers())) {
                    SpFpOffsets offsets = posProvider.getOffsets(methodInfo.getFunctionName());
                    methodInfo.setInnerSpFpOffset(offsets.getInnerOffset());
                    methodInfo.setOuterSpFpOffset(offsets.getOuterOffset());
                }
                // DWARF entries are keyed by the LLVM function name; a recorded method missing
                // from the object file aborts the compile.
                DwarfMethod method = (DwarfMethod) dwarfMethods.get(methodInfo.getFunctionName());
                if (method == null) {
                    objectFile.delete();
                    throw new CompilerException("No DWARF info for method " + methodInfo.getFunctionName());
                }
                VariableTable list = methodInfo.getVariables();
                for (LocalVariableInfo varInfo : (List<LocalVariableInfo>) list.getVariables()) {
                    // Picks a DWARF variable with the same name, treating __$this as this, whose
                    // line falls in the variable's range; if none does, the last one with that
                    // name is used and logged. For i with range 10 to 20 and DWARF entries i at 5
                    // and i at 25, the entry at 25 is used.
                    boolean found = false;
                    DwarfVariable match = null;
                    for (DwarfVariable var : (List<DwarfVariable>) method.getVariables()) {
                        String varName = var.getName();
                        if (varName.equals(THIS_VAR_NAME)) {
                            varName = "this";
                        }
                        if (!varName.equals(varInfo.getName())) {
                            continue;
                        }
                        // Lines are compared inclusively against the variable's start and end
                        // lines.
                        if (var.getLine() >= varInfo.getStartLine() && var.getLine() <= varInfo.getEndLine()) {
                            found = true;
                            match = var;
                            break;
                        }
                        match = var;
                    }
                    if (!found && match != null) {
                        config.getLogger().debug("Using non-perfect match for " + varInfo.getName() + " in "
                                + methodInfo.getFunctionName());
                    }

                    if (match == null) {
                        objectFile.delete();
                        throw new CompilerException("Couldn't find DWARF variable for '" + varInfo.getName() + "' in "
                                + methodInfo.getFunctionName());
                    } else {
                        // The DWARF location of the match, its base register and offset, is copied
                        // into the variable's entry.
                        varInfo.setBaseRegister(match.getRegister());
                        varInfo.setOffset(match.getOffset());
                    }
                }
            }

            if (debug) {
                String ll = config.getLlFile(clazz).getAbsolutePath();
                // Drops the trailing ll and appends dbg, so a/b/Foo.ll becomes a/b/Foo.dbg.
                String f = ll.substring(0, ll.length() - 2) + "dbg";
                new File(f).getParentFile().mkdirs();
                // try-with-resources closes the writer even when writing fails.
                try (FileWriter writer = new FileWriter(new File(f))) {
                    debugInfoFile.write(writer);
                }
            }
        } catch (Throwable t) {
            // Rethrows any failure, checked or not, unchanged, although this method declares no
            // checked exceptions.
            throw sneakyThrow(t);
        }
    }

    /**
     * Rethrows the given throwable without wrapping it, checked or not.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so any Throwable passes through. Callers write throw
        // sneakyThrow(t) so the compiler sees the statement end there, although the return is
        // never reached.
        throw (T) thrown;
    }
}
