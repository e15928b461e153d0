/*
 * Defines the operations a debug back end supplies to the command handlers. Each method takes ids
 * decoded from a packet; write methods put the reply body into the given PacketWriter, and set
 * methods read further data from a PacketReader. Every method except noOp and setWriter returns a
 * short error code, which CommandHandler uses as the reply's error code, with 0 meaning success.
 * The writer field holds a CommandWriter installed through setWriter.
 */
package com.zalvolin.debug.server.jdwp;

import com.zalvolin.debug.server.jdwp.io.CommandWriter;
import com.zalvolin.debug.server.jdwp.packet.PacketReader;
import com.zalvolin.debug.server.jdwp.packet.PacketWriter;

public abstract class DebugHost {

    /**
     * Being volatile, a CommandWriter stored by setWriter on one thread is seen by other threads
     * without further locking; being public, it can also be assigned directly.
     */
    public volatile CommandWriter writer;

    public abstract short writeVersion(final PacketWriter writer);

    public abstract short writeSizes(final PacketWriter writer);

    public abstract short writeCapabilities(final PacketWriter writer);

    public abstract short writeExtendedCapabilities(final PacketWriter writer);

    public abstract short writeClassInfoBySignature(final String classSignature, final PacketWriter writer);

    public abstract short writeAllThreads(final PacketWriter writer);

    public abstract short writeTopLevelThreadGroups(final PacketWriter writer);

    public abstract short returnNotImplemented();

    public abstract short suspendAllThreads();

    public abstract short resumeAllThreads();

    public abstract short doNothing();

    public abstract short createString(final String value, final PacketWriter writer);

    public abstract short writeClassPaths(final PacketWriter writer);

    public abstract short returnUnsupported();

    public abstract short writeAllClassesWithGenerics(final PacketWriter writer);

    public abstract short writeAllClasses(final PacketWriter writer);

    public abstract short writeClassSignature(final long classId, final PacketWriter writer);

    public abstract short writeClassSignatureWithGeneric(final long classId, final PacketWriter writer);

    public abstract short writeClassLoader(final long classId, final PacketWriter writer);

    public abstract short writeClassModifiers(final long classId, final PacketWriter writer);

    public abstract short writeClassFields(final long classId, final PacketWriter writer);

    public abstract short writeClassFieldsWithGeneric(final long classId, final PacketWriter writer);

    public abstract short writeClassMethods(final long classId, final PacketWriter writer);

    public abstract short writeClassMethodsWithGeneric(final long classId, final PacketWriter writer);

    /**
     * fieldRefs is read straight from the packet, its length set by the count preceding it; a
     * count of zero gives an empty array.
     */
    public abstract short writeStaticFieldValues(final long classId, final long[] fieldRefs, final PacketWriter writer);

    public abstract short writeSourceFile(final long classId, final PacketWriter writer);

    public abstract short writeClassStatus(final long classId, final PacketWriter writer);

    public abstract short writeInterfaces(final long classId, final PacketWriter writer);

    public abstract short writeClassObject(final long klass, final PacketWriter writer);

    public abstract short writeSuperclass(final long classId, final PacketWriter writer);

    public abstract short setFieldValues(final long classId, final PacketReader reader);

    public abstract short invokeStaticMethod(final long classId, final long threadId, final long methodId, final byte[] argumentTypes, final Object[] argumentValues, final int invokeOptions, final PacketWriter writer);

    public abstract short newInstance(final long classId, final long threadId, final long methodId, final byte[] argumentTypes, final Object[] argumentValues, final int invokeParams, final PacketWriter writer);

    public abstract short writeNewArray(final long arrayTypeId, final int length, final PacketWriter writer);

    public abstract short writeMethodLineTable(final long classId, final long methodId, final PacketWriter writer);

    public abstract short writeVariableTable(final long classId, final long methodId, final PacketWriter writer);

    public abstract short writeVariableTableWithGeneric(final long classId, final long methodId, final PacketWriter writer);

    public abstract short writeObjectReferenceType(final long objectId, final PacketWriter writer);

    public abstract short writeFieldValues(final long objectId, final long[] fieldRefs, final PacketWriter writer);

    /**
     * Called with the reader just past the object id, so the implementation itself reads the field
     * values that follow.
     */
    public abstract short setObjectFieldValues(final long objectId, final PacketReader reader);

    /**
     * argumentTypes and argumentValues are parallel arrays of equal length; each value is boxed as
     * its tag dictates, null for the tag that carries no bytes, and invokeParams is the int read
     * after them.
     */
    public abstract short invokeMethodOnObject(final long objectId, final long threadId, final long classId, final long methodId, final byte[] argumentTypes, final Object[] argumentValues, final int invokeParams, final PacketWriter writer);

    public abstract short returnZero();

    public abstract short returnZeroAlt();

    public abstract short unsupportedEvent();

    /**
     * The is-collected handler relies on this for its entire reply body after discarding the
     * object id.
     */
    public abstract short writeFalseFlag(final PacketWriter writer);

    public abstract short writeStringValue(final long objectId, final PacketWriter writer);

    public abstract short writeThreadName(final long threadId, final PacketWriter writer);

    public abstract short suspendThread(final long threadObject);

    public abstract short resumeThread(final long threadObject);

    public abstract short writeThreadStatus(final long threadObject, final PacketWriter writer);

    public abstract short writeThreadGroupId(final long threadObject, final PacketWriter writer);

    public abstract short writeThreadFrames(final long threadObject, final int startFrame, final int length, final PacketWriter writer);

    public abstract short writeFrameCountOfThread(final long threadObject, final PacketWriter writer);

    public abstract short writeThreadOwnedMonitors(final long threadObject, final PacketWriter writer);

    public abstract short writeThreadCurrentContendedMonitor(final long threadObject, final PacketWriter writer);

    public abstract short writeThreadSuspendCount(final long threadObject, final PacketWriter writer);

    public abstract short writeThreadGroupName(final long threadGroupObject, final PacketWriter writer);

    public abstract short writeThreadGroupParent(final long threadGroupObject, final PacketWriter writer);

    public abstract short writeThreadGroupChildren(final long threadGroupObject, final PacketWriter writer);

    public abstract short writeArrayLength(final long objectId, final PacketWriter writer);

    public abstract short writeArrayElements(final long objectId, final int firstIndex, final int length, final PacketWriter writer);

    /**
     * Receives the reader after the object id, first index and length; the element values that
     * follow are left for the implementation to read.
     */
    public abstract short setArrayElements(final long objectId, final int firstIndex, final int length, final PacketReader reader);

    public abstract short writeAllClassesWithLoaders(final PacketWriter writer);

    /**
     * The request arrives with its id already assigned, and the caller has written that id to the
     * reply before this call.
     */
    public abstract short setEventRequest(final EventRequest request);

    public abstract short clearEventRequest(final int requestId);

    public abstract short writeStackValues(final long framePointer, final int[] slots, final PacketWriter writer);

    /**
     * slots and values are parallel; the tag bytes read with them are not passed, so the
     * implementation sees only boxed values, null for the void tag and Long for object ids.
     */
    public abstract short setStackValues(final long framePointer, final int[] slots, final Object[] values);

    public abstract short writeThisObject(final long framePointer, final PacketWriter writer);

    public abstract short writeReflectedType(final long objectId, final PacketWriter writer);

    /**
     * Returns nothing, unlike the other operations, so it cannot report an error code.
     */
    public abstract void noOp();

    /**
     * Replaces the writer in one volatile write.
     */
    public final void setWriter(final CommandWriter writer) {
        this.writer = writer;
    }
}
