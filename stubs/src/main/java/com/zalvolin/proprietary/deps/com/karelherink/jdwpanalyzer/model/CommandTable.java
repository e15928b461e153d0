// Stand-in for the JDWP analyzer library's analyzer lookup (not served): (command set, command) -> name and decoders.
package com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model;

import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.parsers.*;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps each JDWP command set and command number to a readable name and to decoders, all filled
 * once by the static initializer and keyed as set << 8 | cmd, so (1,7) becomes 263. name gives
 * "Unknown" for a set, number or empty slot it lacks; set 64 holds a 100-slot array with only slot
 * 100 named, giving "Event.Composite (64,100)". The lookups return null for any key without a
 * decoder, and the only reply decoder is the one for VirtualMachine.IDSizes, whose decode stores
 * the five id widths in Decoder's shared statics, so that reply must be decoded before other
 * decodes use the VM's widths rather than 8.
 */
public final class CommandTable {
    private static final Map<Integer, String> SETS = new HashMap<>();
    private static final Map<Integer, String[]> COMMANDS = new HashMap<>();
    private static final Map<Integer, Decoder> COMMAND_DECODERS = new HashMap<>();
    private static final Map<Integer, Decoder> REPLY_DECODERS = new HashMap<>();

    static {
        // JDWP command names, by command set; a name's index + 1 is its command number ("" = unused).
        names(1, "VirtualMachine", "Version,ClassesBySignature,AllClasses,AllThreads,TopLevelThreadGroups,Dispose,IDSizes,"
                + "Suspend,Resume,Exit,CreateString,Capabilities,ClassPaths,DisposeObjects,HoldEvents,ReleaseEvents,"
                + "CapabilitiesNew,RedefineClasses,SetDefaultStratum,AllClassesWithGeneric,InstanceCounts,AllModules");
        names(2, "ReferenceType", "Signature,ClassLoader,Modifiers,Fields,Methods,GetValues,SourceFile,NestedTypes,Status,"
                + "Interfaces,ClassObject,SourceDebugExtension,SignatureWithGeneric,FieldsWithGeneric,MethodsWithGeneric,"
                + "Instances,ClassFileVersion,ConstantPool,Module");
        names(3, "ClassType", "Superclass,SetValues,InvokeMethod,NewInstance");
        names(4, "ArrayType", "NewInstance");
        names(5, "InterfaceType", "InvokeMethod");
        names(6, "Method", "LineTable,VariableTable,Bytecodes,IsObsolete,VariableTableWithGeneric");
        names(9, "ObjectReference", "ReferenceType,GetValues,SetValues,,MonitorInfo,InvokeMethod,DisableCollection,"
                + "EnableCollection,IsCollected,ReferringObjects");
        names(10, "StringReference", "Value");
        names(11, "ThreadReference", "Name,Suspend,Resume,Status,ThreadGroup,Frames,FrameCount,OwnedMonitors,"
                + "CurrentContendedMonitor,Stop,Interrupt,SuspendCount,OwnedMonitorsStackDepthInfo,ForceEarlyReturn,IsVirtual");
        names(12, "ThreadGroupReference", "Name,Parent,Children");
        names(13, "ArrayReference", "Length,GetValues,SetValues");
        names(14, "ClassLoaderReference", "VisibleClasses");
        names(15, "EventRequest", "Set,Clear,ClearAllBreakpoints");
        names(16, "StackFrame", "GetValues,SetValues,ThisObject,PopFrames");
        names(17, "ClassObjectReference", "ReflectedType");
        names(18, "ModuleReference", "Name,ClassLoader");
        SETS.put(64, "Event");
        COMMANDS.put(64, new String[100]);
        COMMANDS.get(64)[99] = "Composite";

        // Command decoders: commands of one layout share a decoder class, one instance each.
        command(2, new RefTypeSignatureDecoder(), 1, 2);
        command(2, new RefTypeModifiersDecoder(), 3, 4);
        command(2, new RefTypeMethodsDecoder(), 5, 7);
        command(2, new RefTypeNestedTypesDecoder(), 8, 9);
        command(2, new RefTypeInterfacesDecoder(), 10, 11);
        command(2, new RefTypeSourceDebugExtensionDecoder(), 12, 13);
        command(2, new RefTypeFieldsWithGenericDecoder(), 14, 15, 16, 17, 18, 19);
        command(3, new RefTypeFieldsWithGenericDecoder(), 1);
        command(2, new RefTypeGetValuesDecoder(), 6);
        command(3, new ClassSetValuesDecoder(), 2);
        command(3, new StaticInvokeMethodDecoder(), 3);
        command(5, new StaticInvokeMethodDecoder(), 1);
        command(3, new ClassNewInstanceDecoder(), 4);
        command(4, new ArrayNewInstanceDecoder(), 1);
        command(6, new MethodLineTableDecoder(), 1);
        command(6, new MethodVariableTableDecoder(), 2);
        command(6, new MethodBytecodesDecoder(), 3);
        command(6, new MethodIsObsoleteDecoder(), 4);
        command(6, new MethodVariableTableWithGenericDecoder(), 5);
        command(9, new ObjectReferenceTypeDecoder(), 1);
        command(9, new ObjectFieldsDecoder(), 2);
        command(9, new ObjectValuesDecoder(), 3);
        command(9, new ObjectMonitorInfoDecoder(), 5);
        command(9, new InvokeMethodDecoder(), 6);
        command(9, new ObjectDisableCollectionDecoder(), 7);
        command(9, new ObjectEnableCollectionDecoder(), 8);
        command(9, new ObjectIsCollectedDecoder(), 9, 10);
        command(17, new ObjectIsCollectedDecoder(), 1);
        command(10, new StringValueDecoder(), 1);
        command(11, new ThreadNameDecoder(), 1);
        command(11, new ThreadSuspendDecoder(), 2);
        command(11, new ThreadResumeDecoder(), 3);
        command(11, new ThreadStatusDecoder(), 4);
        command(11, new ThreadGroupDecoder(), 5);
        command(11, new ThreadFrameDecoder(), 6);
        command(11, new ThreadFrameCountDecoder(), 7);
        command(11, new ThreadOwnedMonitorsDecoder(), 8);
        command(11, new ThreadCurrentContendedMonitorDecoder(), 9);
        command(11, new ThreadExceptionDecoder(), 10);
        command(11, new ThreadInterruptDecoder(), 11);
        command(11, new ThreadSuspendCountDecoder(), 12, 13, 14, 15);
        command(12, new ThreadGroupNameDecoder(), 1);
        command(12, new ThreadGroupParentDecoder(), 2);
        command(12, new ThreadGroupChildrenDecoder(), 3);
        command(13, new ArrayIdDecoder(), 1);
        command(13, new ArrayRegionDecoder(), 2);
        command(13, new ArrayRegionCopyDecoder(), 3);
        command(14, new ClassLoaderIdDecoder(), 1);
        command(64, new CompositeEventParser(), 100);

        REPLY_DECODERS.put(key(1, 7), new IdSizesReply());
    }

    private CommandTable() {
    }

    static int key(int set, int cmd) {
        return set << 8 | cmd;
    }

    private static void names(int set, String setName, String commands) {
        SETS.put(set, setName);
        COMMANDS.put(set, commands.split(",", -1));
    }

    private static void command(int set, Decoder decoder, int... cmds) {
        for (int cmd : cmds) {
            COMMAND_DECODERS.put(key(set, cmd), decoder);
        }
    }

    /** e.g. "VirtualMachine.IDSizes (1,7)" */
    public static String name(int set, int cmd) {
        String[] cmds = COMMANDS.get(set);
        String name = cmds != null && cmd >= 1 && cmd <= cmds.length && cmds[cmd - 1] != null && !cmds[cmd - 1].isEmpty()
                ? SETS.get(set) + "." + cmds[cmd - 1] : "Unknown";
        return name + " (" + set + "," + cmd + ")";
    }

    public static Decoder commandDecoder(int set, int cmd) {
        return COMMAND_DECODERS.get(key(set, cmd));
    }

    public static Decoder replyDecoder(int set, int cmd) {
        return REPLY_DECODERS.get(key(set, cmd));
    }

    /** VirtualMachine.IDSizes reply: the five id widths, which every later decode uses. */
    static final class IdSizesReply extends Decoder {
        private static final String[] NAMES = {"FieldIDSize:", "MethodIDSize:", "ObjectIDSize:", "ReferenceTypeIDSize:", "FrameIDSize:"};

        @Override
        public Node decode(Buffer buffer) {
            Node root = new Node(null, null);
            int[] sizes = new int[5];
            for (int i = 0; i < 5; i++) {
                sizes[i] = (int) readNumber(buffer, i * 4, 4);
                root.addChild(new Node(new Label(NAMES[i]), new NodeValue(sizes[i])));
            }
            setIdSizes(sizes[0], sizes[1], sizes[2], sizes[3], sizes[4]);
            return root;
        }
    }
}
