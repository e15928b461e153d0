// Stand-in for the compiler host: a short example that does the host's part for one plug-in, nothing more.
package org.robovm.compiler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robovm.compiler.clazz.Clazz;
import org.robovm.compiler.clazz.Path;
import org.robovm.compiler.config.Arch;
import org.robovm.compiler.config.Config;
import org.robovm.compiler.config.OS;
import org.robovm.compiler.llvm.Alloca;
import org.robovm.compiler.llvm.BasicBlock;
import org.robovm.compiler.llvm.Call;
import org.robovm.compiler.llvm.Function;
import org.robovm.compiler.llvm.FunctionRef;
import org.robovm.compiler.llvm.FunctionType;
import org.robovm.compiler.llvm.Instruction;
import org.robovm.compiler.llvm.IntegerConstant;
import org.robovm.compiler.llvm.PointerType;
import org.robovm.compiler.llvm.Ret;
import org.robovm.compiler.llvm.Store;
import org.robovm.compiler.llvm.VariableRef;
import org.robovm.compiler.log.ConsoleLogger;
import org.robovm.compiler.plugin.CompilerPlugin;
import org.robovm.compiler.plugin.LaunchPlugin;
import org.robovm.compiler.plugin.Plugin;
import org.robovm.compiler.plugin.TargetPlugin;
import org.robovm.compiler.target.AbstractTarget;
import org.robovm.compiler.target.ConsoleTarget;
import org.robovm.compiler.target.LaunchParameters;
import org.robovm.compiler.target.Target;
import org.robovm.compiler.target.ios.IOSDeviceLaunchParameters;
import org.robovm.compiler.target.ios.IOSTarget;
import org.robovm.compiler.target.ios.InfoPList;
import org.robovm.libimobiledevice.IDevice;
import org.robovm.libimobiledevice.util.AppLauncherCallback;

import soot.Body;
import soot.IntType;
import soot.Local;
import soot.LocalVariable;
import soot.Modifier;
import soot.RefType;
import soot.SootClass;
import soot.SootMethod;
import soot.Type;
import soot.Unit;
import soot.VoidType;
import soot.jimple.IdentityStmt;
import soot.jimple.ParameterRef;
import soot.jimple.ThisRef;
import soot.tagkit.LineNumberTag;
import soot.tagkit.SourceFileTag;

/**
 * Builds a Config from its arguments, creates the plug-in by class name and calls its hooks in the host's order:
 * a compiler plug-in for one small class, a target plug-in for the build's init and install step, a launch plug-in
 * around starting the program (the installed executable, or the command given after --).
 */
public class HostExample {

    private static final String USAGE = "usage: HostExample [-os macosx|ios|linux] [-arch x86|x86_64|thumbv7|arm64]"
            + " [-debug|-release] [-verbose] [-tmp dir] [-cache dir] [-d installdir] [-o executable] [-main class]"
            + " [-forcelinkclasses class] [-infoplist file] [-sdk version] [-skipinstall]"
            + " [-pluginArgs prefix:name=value]... <plug-in class> [-- command...]";

    public static void main(String[] args) throws Exception {
        Config config = new Config();
        boolean verbose = false;
        String pluginClass = null;
        List<String> command = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
            case "-os": config.setOs(OS.valueOf(args[++i])); break;
            case "-arch": config.setArch(Arch.valueOf(args[++i])); break;
            case "-debug": config.setDebug(true); break;
            case "-release": config.setDebug(false); break;
            case "-verbose": verbose = true; break;
            case "-tmp": config.setTmpDir(new File(args[++i])); break;
            case "-cache": config.setCacheDir(new File(args[++i])); break;
            case "-d": config.setInstallDir(new File(args[++i])); break;
            case "-o": config.setExecutableName(args[++i]); break;
            case "-main": config.setMainClass(args[++i]); break;
            case "-forcelinkclasses": config.getForceLinkClasses().add(args[++i]); break;
            case "-infoplist": config.setInfoPList(new InfoPList(new File(args[++i]))); break;
            case "-sdk": config.setIosSdkVersion(args[++i]); break;
            case "-skipinstall": config.setSkipInstall(true); break;
            case "-pluginArgs": config.getPluginArguments().add(args[++i]); break;
            case "--": command.addAll(Arrays.asList(args).subList(i + 1, args.length)); i = args.length; break;
            default:
                if (args[i].startsWith("-") || pluginClass != null) {
                    System.err.println(USAGE);
                    System.exit(1);
                }
                pluginClass = args[i];
            }
        }
        if (pluginClass == null) {
            System.err.println(USAGE);
            System.exit(1);
        }
        config.setLogger(new ConsoleLogger(verbose));
        if (config.getTmpDir() == null) {
            config.setTmpDir(Files.createTempDirectory("host").toFile());
        }
        if (config.getCacheDir() == null) {
            config.setCacheDir(new File(config.getTmpDir(), "cache"));
        }
        if (config.getInstallDir() == null) {
            config.setInstallDir(config.getTmpDir());
        }
        if (config.getExecutableName() == null) {
            config.setExecutableName("Main");
        }

        Plugin plugin = (Plugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
        if (plugin instanceof CompilerPlugin) {
            compile(config, (CompilerPlugin) plugin);
        } else if (plugin instanceof TargetPlugin) {
            build(config, (TargetPlugin) plugin);
        } else {
            launch(config, (LaunchPlugin) plugin, command);
        }
    }

    /** beforeClass, afterMethod for each method, afterClass, then afterObjectFile in debug builds. */
    static void compile(Config config, CompilerPlugin plugin) throws IOException {
        Clazz clazz = exampleClass(new Path(new File(config.getTmpDir(), "classes")));
        config.getClazzes().add(clazz);
        ModuleBuilder mb = new ModuleBuilder();
        plugin.beforeClass(config, clazz, mb);
        for (SootMethod method : clazz.getSootClass().getMethods()) {
            Function function = compile(method);
            mb.addFunction(function);
            plugin.afterMethod(config, clazz, method, mb, function);
        }
        plugin.afterClass(config, clazz, mb);
        File llFile = config.getLlFile(clazz);
        llFile.getParentFile().mkdirs();
        Files.write(llFile.toPath(), mb.toString().getBytes(StandardCharsets.UTF_8));
        config.getLogger().info("Wrote %s", llFile);
        System.out.print(mb.metadataText());
        if (config.isDebug()) {
            // The host compiles the .ll into this .o in between; this example has no such compiler
            // and hands on the path (an .o put there beforehand is used).
            plugin.afterObjectFile(config, clazz, config.getOFile(clazz));
        }
    }

    /** The target's init, then the install step: the link's cc args, and the linked tmpDir/executable installed. */
    static void build(Config config, TargetPlugin plugin) throws IOException {
        Target target = plugin.getTarget();
        config.setTarget(target);
        target.init(config);
        AbstractTarget t = (AbstractTarget) target;
        System.out.println("cc args: " + String.join(" ", t.getCcArgs()));
        if (!config.isSkipInstall()) {
            t.install();
        }
    }

    /** beforeLaunch, start the process with the launch arguments, afterLaunch, wait for it to end. */
    static void launch(Config config, LaunchPlugin plugin, List<String> command) throws Exception {
        Target target = config.getOs() == OS.ios ? new IOSTarget() : new ConsoleTarget();
        config.setTarget(target);
        target.init(config);
        boolean device = target instanceof IOSTarget && IOSTarget.isDeviceArch(target.getArch());
        LaunchParameters params = device ? new IOSDeviceLaunchParameters() : new LaunchParameters();
        List<String> cmd = new ArrayList<>(command);
        if (cmd.isEmpty()) {
            cmd.add(new File(config.getInstallDir(), config.getExecutableName()).getAbsolutePath());
        }
        Process process;
        try {
            plugin.beforeLaunch(config, params);
            cmd.addAll(params.getArguments());
            config.getLogger().info("Launching %s", cmd);
            process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        } catch (Exception e) {
            plugin.launchFailed(config, params);
            throw e;
        }
        AppLauncherCallback callback = device ? ((IOSDeviceLaunchParameters) params).getAppLauncherCallback() : null;
        if (callback != null) {
            callback.setAppLaunchInfo(new AppLauncherCallback.AppLauncherInfo(new IDevice("stand-in")));
        }
        plugin.afterLaunch(config, params, process);
        // The program's output, through the device callback's filter when there is one.
        byte[] buf = new byte[4096];
        InputStream in = process.getInputStream();
        for (int n; (n = in.read(buf)) > 0;) {
            byte[] data = Arrays.copyOf(buf, n);
            System.out.write(callback != null ? callback.filterOutput(data) : data);
            System.out.flush();
        }
        int exit = process.waitFor();
        plugin.cleanup();
        config.getLogger().info("Exit value %d", exit);
        System.exit(exit);
    }

    /**
     * The class the example compiles, as the host's soot would give it for:
     * <pre>
     * package example;                           // 1
     * public class Hello {                       // 2
     *     public Hello() {                       // 3
     *         super();                           // 4
     *     }                                      // 5
     *     static int id(int n) {                 // 6
     *         return n;                          // 7
     *     }                                      // 8
     *     public static void main(String[] args) {// 9
     *         id(2);                             // 10
     *     }                                      // 11
     * }
     * </pre>
     */
    public static Clazz exampleClass(Path path) {
        SootClass c = new SootClass("example.Hello");
        c.addTag(new SourceFileTag("Hello.java"));
        RefType hello = new RefType("example/Hello");

        SootMethod init = method(c, "<init>", Modifier.PUBLIC, VoidType.v());
        Local r0 = new Local("r0", hello, 0);
        body(init, r0, "this",
                3, new IdentityStmt(r0, new ThisRef(hello)),
                4, new Unit("specialinvoke r0.<java.lang.Object: void <init>()>()", r0),
                5, new Unit("return"));

        SootMethod id = method(c, "id", Modifier.STATIC, IntType.v(), IntType.v());
        Local i0 = new Local("i0", IntType.v(), 0);
        body(id, i0, "n",
                7, new IdentityStmt(i0, new ParameterRef(IntType.v(), 0)),
                7, new Unit("return i0", i0));

        RefType strings = new RefType("[Ljava/lang/String;");
        SootMethod main = method(c, "main", Modifier.PUBLIC | Modifier.STATIC, VoidType.v(), strings);
        Local args = new Local("r0", strings, 0);
        body(main, args, "args",
                10, new IdentityStmt(args, new ParameterRef(strings, 0)),
                10, new Unit("staticinvoke <example.Hello: int id(int)>(2)"),
                11, new Unit("return"));
        return new Clazz(path, c);
    }

    private static SootMethod method(SootClass c, String name, int modifiers, Type ret, Type... params) {
        SootMethod m = new SootMethod(name, Arrays.asList(params), ret, modifiers);
        c.addMethod(m);
        return m;
    }

    /** A body of one local (named in the local variable table) and the units, each after its line. */
    private static void body(SootMethod m, Local local, String varName, Object... linesAndUnits) {
        Body b = new Body(m);
        b.getLocals().add(local);
        for (int i = 0; i < linesAndUnits.length; i += 2) {
            Unit u = (Unit) linesAndUnits[i + 1];
            u.addTag(new LineNumberTag((Integer) linesAndUnits[i]));
            b.getUnits().add(u);
        }
        b.getLocalVariables().add(new LocalVariable(varName, local.getType().getDescriptor(), local.getIndex(),
                b.getUnits().getFirst(), b.getUnits().getLast()));
        m.setActiveBody(b);
    }

    /** The method's function: env, then this and the parameters; an alloca per local, one instruction per unit. */
    public static Function compile(SootMethod m) {
        List<org.robovm.compiler.llvm.Type> paramTypes = new ArrayList<>(Collections.singletonList(Types.ENV_PTR));
        List<String> paramNames = new ArrayList<>(Collections.singletonList("env"));
        if (!m.isStatic()) {
            paramTypes.add(Types.OBJECT_PTR);
            paramNames.add("this");
        }
        for (int i = 0; i < m.getParameterCount(); i++) {
            paramTypes.add(llvmType(m.getParameterType(i)));
            paramNames.add("p" + i);
        }
        FunctionType type = new FunctionType(llvmType(m.getReturnType()),
                paramTypes.toArray(new org.robovm.compiler.llvm.Type[0]));
        String symbol = Symbols.methodSymbol(m.getDeclaringClass().getName(), m.getName(), Types.getDescriptor(m));
        Function f = new Function(symbol, type, paramNames.toArray(new String[0]));
        BasicBlock block = f.newBasicBlock("label0");
        VariableRef[] params = f.getParameterRefs();
        for (Local l : m.getActiveBody().getLocals()) {
            Alloca a = new Alloca(f.newVariable(l.getName(), llvmType(l.getType())), llvmType(l.getType()));
            a.attach(l);
            block.add(a);
        }
        for (Unit u : m.getActiveBody().getUnits()) {
            Instruction inst;
            if (u instanceof IdentityStmt) {
                IdentityStmt s = (IdentityStmt) u;
                Local l = (Local) s.getLeftOp();
                int p = s.getRightOp() instanceof ParameterRef
                        ? ((ParameterRef) s.getRightOp()).getIndex() + (m.isStatic() ? 1 : 2) : 1;
                inst = new Store(params[p], new VariableRef(l.getName(), new PointerType(llvmType(l.getType()))));
            } else if (u.toString().startsWith("return")) {
                inst = new Ret(u.getUseAndDefBoxes().isEmpty() ? null : params[params.length - 1]);
            } else if (u.toString().startsWith("specialinvoke")) {
                inst = new Call(new FunctionRef(Symbols.methodSymbol("java/lang/Object", "<init>", "()V"),
                        new FunctionType(org.robovm.compiler.llvm.Type.VOID,
                                new org.robovm.compiler.llvm.Type[] {Types.ENV_PTR, Types.OBJECT_PTR})),
                        params[0], params[1]);
            } else {
                // Any unit that is not an identity, a return or a specialinvoke is emitted as the
                // call id(2) from main, whatever its text says, unlike RoboVM's own method
                // compiler, which translates each Jimple statement from its kind and operands.
                inst = new Call(new FunctionRef(Symbols.methodSymbol("example/Hello", "id", "(I)I"),
                        new FunctionType(org.robovm.compiler.llvm.Type.I32,
                                new org.robovm.compiler.llvm.Type[] {Types.ENV_PTR, org.robovm.compiler.llvm.Type.I32})),
                        params[0], new IntegerConstant(2));
            }
            inst.attach(u);
            block.add(inst);
        }
        return f;
    }

    private static org.robovm.compiler.llvm.Type llvmType(Type t) {
        return t == VoidType.v() ? org.robovm.compiler.llvm.Type.VOID
                : t == IntType.v() ? org.robovm.compiler.llvm.Type.I32 : Types.OBJECT_PTR;
    }
}
