package com.zalvolin.debug.server.jdwp;

import com.zalvolin.debug.server.jdwp.packet.PacketReader;
import com.zalvolin.debug.server.jdwp.packet.PacketWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// A DebugHost with no target behind it: it records each call with its arguments and answers with the
// error code the test sets (0 by default).
class RecordingHost extends DebugHost {
    final List<String> calls = new ArrayList<>();
    volatile short error;

    private short hit(String name, Object... args) {
        synchronized (calls) {
            calls.add(name + Arrays.deepToString(args));
        }
        return error;
    }

    @Override public short writeVersion(PacketWriter w) { w.writeString("test vm"); w.writeInt(1); w.writeInt(5); w.writeString("1.0"); w.writeString("name"); return hit("writeVersion"); }
    @Override public short writeSizes(PacketWriter w) { for (int i = 0; i < 5; i++) w.writeInt(8); return hit("writeSizes"); }
    @Override public short writeCapabilities(PacketWriter w) { return hit("writeCapabilities"); }
    @Override public short writeExtendedCapabilities(PacketWriter w) { return hit("writeExtendedCapabilities"); }
    @Override public short writeClassInfoBySignature(String s, PacketWriter w) { return hit("writeClassInfoBySignature", s); }
    @Override public short writeAllThreads(PacketWriter w) { return hit("writeAllThreads"); }
    @Override public short writeTopLevelThreadGroups(PacketWriter w) { return hit("writeTopLevelThreadGroups"); }
    @Override public short returnNotImplemented() { return hit("returnNotImplemented"); }
    @Override public short suspendAllThreads() { return hit("suspendAllThreads"); }
    @Override public short resumeAllThreads() { return hit("resumeAllThreads"); }
    @Override public short doNothing() { return hit("doNothing"); }
    @Override public short createString(String s, PacketWriter w) { return hit("createString", s); }
    @Override public short writeClassPaths(PacketWriter w) { return hit("writeClassPaths"); }
    @Override public short returnUnsupported() { return hit("returnUnsupported"); }
    @Override public short writeAllClassesWithGenerics(PacketWriter w) { return hit("writeAllClassesWithGenerics"); }
    @Override public short writeAllClasses(PacketWriter w) { return hit("writeAllClasses"); }
    @Override public short writeClassSignature(long c, PacketWriter w) { w.writeString("Lx;"); return hit("writeClassSignature", c); }
    @Override public short writeClassSignatureWithGeneric(long c, PacketWriter w) { return hit("writeClassSignatureWithGeneric", c); }
    @Override public short writeClassLoader(long c, PacketWriter w) { return hit("writeClassLoader", c); }
    @Override public short writeClassModifiers(long c, PacketWriter w) { return hit("writeClassModifiers", c); }
    @Override public short writeClassFields(long c, PacketWriter w) { return hit("writeClassFields", c); }
    @Override public short writeClassFieldsWithGeneric(long c, PacketWriter w) { return hit("writeClassFieldsWithGeneric", c); }
    @Override public short writeClassMethods(long c, PacketWriter w) { return hit("writeClassMethods", c); }
    @Override public short writeClassMethodsWithGeneric(long c, PacketWriter w) { return hit("writeClassMethodsWithGeneric", c); }
    @Override public short writeStaticFieldValues(long c, long[] f, PacketWriter w) { return hit("writeStaticFieldValues", c, f); }
    @Override public short writeSourceFile(long c, PacketWriter w) { return hit("writeSourceFile", c); }
    @Override public short writeClassStatus(long c, PacketWriter w) { return hit("writeClassStatus", c); }
    @Override public short writeInterfaces(long c, PacketWriter w) { return hit("writeInterfaces", c); }
    @Override public short writeClassObject(long c, PacketWriter w) { return hit("writeClassObject", c); }
    @Override public short writeSuperclass(long c, PacketWriter w) { return hit("writeSuperclass", c); }
    @Override public short setFieldValues(long c, PacketReader r) { return hit("setFieldValues", c); }
    @Override public short invokeStaticMethod(long c, long t, long m, byte[] tags, Object[] v, int o, PacketWriter w) { return hit("invokeStaticMethod", c, t, m, tags, v, o); }
    @Override public short newInstance(long c, long t, long m, byte[] tags, Object[] v, int o, PacketWriter w) { return hit("newInstance", c, t, m, tags, v, o); }
    @Override public short writeNewArray(long t, int n, PacketWriter w) { return hit("writeNewArray", t, n); }
    @Override public short writeMethodLineTable(long c, long m, PacketWriter w) { return hit("writeMethodLineTable", c, m); }
    @Override public short writeVariableTable(long c, long m, PacketWriter w) { return hit("writeVariableTable", c, m); }
    @Override public short writeVariableTableWithGeneric(long c, long m, PacketWriter w) { return hit("writeVariableTableWithGeneric", c, m); }
    @Override public short writeObjectReferenceType(long o, PacketWriter w) { return hit("writeObjectReferenceType", o); }
    @Override public short writeFieldValues(long o, long[] f, PacketWriter w) { return hit("writeFieldValues", o, f); }
    @Override public short setObjectFieldValues(long o, PacketReader r) { return hit("setObjectFieldValues", o); }
    @Override public short invokeMethodOnObject(long o, long t, long c, long m, byte[] tags, Object[] v, int opt, PacketWriter w) { return hit("invokeMethodOnObject", o, t, c, m, tags, v, opt); }
    @Override public short returnZero() { return hit("returnZero"); }
    @Override public short returnZeroAlt() { return hit("returnZeroAlt"); }
    @Override public short unsupportedEvent() { return hit("unsupportedEvent"); }
    @Override public short writeFalseFlag(PacketWriter w) { return hit("writeFalseFlag"); }
    @Override public short writeStringValue(long o, PacketWriter w) { return hit("writeStringValue", o); }
    @Override public short writeThreadName(long t, PacketWriter w) { return hit("writeThreadName", t); }
    @Override public short suspendThread(long t) { return hit("suspendThread", t); }
    @Override public short resumeThread(long t) { return hit("resumeThread", t); }
    @Override public short writeThreadStatus(long t, PacketWriter w) { return hit("writeThreadStatus", t); }
    @Override public short writeThreadGroupId(long t, PacketWriter w) { return hit("writeThreadGroupId", t); }
    @Override public short writeThreadFrames(long t, int start, int len, PacketWriter w) { return hit("writeThreadFrames", t, start, len); }
    @Override public short writeFrameCountOfThread(long t, PacketWriter w) { return hit("writeFrameCountOfThread", t); }
    @Override public short writeThreadOwnedMonitors(long t, PacketWriter w) { return hit("writeThreadOwnedMonitors", t); }
    @Override public short writeThreadCurrentContendedMonitor(long t, PacketWriter w) { return hit("writeThreadCurrentContendedMonitor", t); }
    @Override public short writeThreadSuspendCount(long t, PacketWriter w) { return hit("writeThreadSuspendCount", t); }
    @Override public short writeThreadGroupName(long g, PacketWriter w) { return hit("writeThreadGroupName", g); }
    @Override public short writeThreadGroupParent(long g, PacketWriter w) { return hit("writeThreadGroupParent", g); }
    @Override public short writeThreadGroupChildren(long g, PacketWriter w) { return hit("writeThreadGroupChildren", g); }
    @Override public short writeArrayLength(long a, PacketWriter w) { return hit("writeArrayLength", a); }
    @Override public short writeArrayElements(long a, int first, int len, PacketWriter w) { return hit("writeArrayElements", a, first, len); }
    @Override public short setArrayElements(long a, int first, int len, PacketReader r) { return hit("setArrayElements", a, first, len); }
    @Override public short writeAllClassesWithLoaders(PacketWriter w) { return hit("writeAllClassesWithLoaders"); }
    @Override public short setEventRequest(EventRequest f) { return hit("setEventRequest", f); }
    @Override public short clearEventRequest(int o) { return hit("clearEventRequest", o); }
    @Override public short writeStackValues(long f, int[] slots, PacketWriter w) { return hit("writeStackValues", f, slots); }
    @Override public short setStackValues(long f, int[] slots, Object[] v) { return hit("setStackValues", f, slots, v); }
    @Override public short writeThisObject(long f, PacketWriter w) { return hit("writeThisObject", f); }
    @Override public short writeReflectedType(long o, PacketWriter w) { return hit("writeReflectedType", o); }
    @Override public void noOp() { hit("noOp"); }
}
