/*
 * Holds the shared numeric vocabulary of the jdwp package: short error codes, int event kinds,
 * step, suspend and invoke option values, status, type and priority codes, byte value tags and
 * flag bits. Every field of an interface is implicitly public static final, so these values are
 * compile-time constants inlined wherever they are used. EventRequest switches on the event kinds
 * through these names.
 */
package com.zalvolin.debug.server.jdwp;

public interface JdwpConstants {
    /**
     * Error codes are shorts, the width of a JDWP reply error code. ERR_NONE is the only zero, and
     * every other code here is positive and distinct.
     */
    short ERR_NONE = 0;

    short INVALID_THREAD = 10;

    short INVALID_THREAD_GROUP = 11;

    short INVALID_PRIORITY = 12;

    short THREAD_NOT_SUSPENDED = 13;

    short THREAD_SUSPENDED = 14;

    short INVALID_OBJECT = 15;

    short INVALID_CLASS = 20;

    short CLASS_NOT_PREPARED = 21;

    short INVALID_METHODID = 22;

    short INVALID_LOCATION = 23;

    short INVALID_FIELDID = 24;

    short INVALID_FRAMEID = 25;

    short NO_MORE_FRAMES = 30;

    short OPAQUE_FRAME = 31;

    short NOT_CURRENT_FRAME = 32;

    short TYPE_MISMATCH = 33;

    short INVALID_SLOT = 34;

    short DUPLICATE = 35;

    short NOT_FOUND = 40;

    short INVALID_MONITOR = 41;

    short NOT_IMPLEMENTED = 50;

    short NULL_POINTER = 51;

    short ABSENT_INFORMATION = 52;

    short INVALID_EVENT_TYPE = 60;

    short ILLEGAL_ARGUMENT = 61;

    short OUT_OF_MEMORY = 62;

    short ACCESS_DENIED = 63;

    short VM_DEAD = 64;

    short INTERNAL = 65;

    short UNATTACHED_THREAD = 66;

    short INVALID_TAG = 67;

    short ALREADY_INVOKING = 68;

    short INVALID_INDEX = 69;

    short INVALID_LENGTH = 70;

    short INVALID_STRING = 71;

    short INVALID_ARRAY   = 99;

    short INVALID_ARRAY_INDEX = 100;

    short INVALID_COUNT   = 101;

    short INVALID_ARGUMENT = 102;

    short INVALID_OPERATION = 103;

    short INVALID_VALUE       = 110;

    short INVALID_STATE       = 111;

    short ERROR_112           = 112;

    short INVALID_DATA        = 113;

    short INVALID_TYPE        = 115;

    short EVENT_NOT_FOUND = 500;

    short   INVALID_NAME           = 502;

    short   INVALID_SIGNATURE     = 503;

    short   INVALID_THREAD_STATE   = 504;

    short   INVALID_CONTEXT       = 506;

    short   INVALID_LAYOUT         = 507;

    short   INVALID_ENCODING       = 508;

    short   INVALID_MODE           = 509;

    short   INVALID_LOAD           = 510;

    short   INVALID_RESOURCE       = 511;

    short   INVALID_RESULT         = 512;


    //
    // Event types
    //
    int SINGLE_STEP_EVENT = 1;
    /**
     * EventRequest.eventKindName maps each of these kinds to a readable name. A kind added here
     * without a matching case there prints as "Unknown event kind: " followed by its number.
     */
    int BREAKPOINT_EVENT = 2;
    int FRAME_POP_EVENT = 3;
    int EXCEPTION_EVENT = 4;
    int USER_DEFINED_EVENT = 5;
    int THREAD_START_EVENT = 6;
    int THREAD_DEATH_EVENT = 7;
    int CLASS_PREPARE_EVENT = 8;
    int CLASS_UNLOAD_EVENT = 9;

    int CLASS_LOAD_EVENT = 10;
    int FIELD_ACCESS_EVENT = 20;
    int FIELD_MODIFICATION_EVENT = 21;
    int EXCEPTION_CATCH_EVENT = 30;
    int METHOD_ENTRY_EVENT = 40;
    int METHOD_EXIT_EVENT = 41;
    int METHOD_EXIT_WITH_RETURN_VALUE_EVENT = 42;
    int MONITOR_CONTENDED_ENTER_EVENT = 43;
    int MONITOR_CONTENDED_ENTERED_EVENT = 44;
    int MONITOR_WAIT_EVENT = 45;
    int MONITOR_WAITED_EVENT = 46;
    int VM_START_EVENT = 90;
    int VM_DEATH_EVENT = 99;

    /**
     * Values run on from one group to the next: step sizes 1 to 2, depths 3 to 5, suspend policies
     * 6 to 8, invoke options 9 to 11. So no two options across these groups share a value.
     */
    int STEP_SIZE_MIN = 1;
    int STEP_SIZE_LINE = 2;

    int STEP_DEPTH_INTO = 3;
    int STEP_DEPTH_OVER = 4;
    int STEP_DEPTH_OUT = 5;

    int SUSPEND_NONE = 6;
    int SUSPEND_EVENT_THREAD = 7;
    int SUSPEND_ALL = 8;

    int INVOKE_SINGLE_THREADED = 9;
    int INVOKE_NONBLOCKING = 10;
    int INVOKE_OPTIONS_11 = 11;

    int STATUS_OK = 0;
    int STATUS_ERROR = 1;
    int STATUS_PENDING = 2;

    int TYPE_PRIMARY = 1;
    int TYPE_INTERFACE = 2;
    int TYPE_ARRAY = 3;

    int PRIORITY_MIN = 0;
    int PRIORITY_LOW = 1;
    int PRIORITY_NORMAL = 2;
    int PRIORITY_HIGH = 3;
    int PRIORITY_MAX = 4;

    int PROPERTY_DEFAULT = 1;

    /*
     * JDWP type tags.
     */
    byte TAG_ARRAY = '[';
    /**
     * Each tag is a char literal that Java narrows to byte at compile time because it fits.
     * Primitive and void tags are upper case, as are L and the array bracket.
     */
    byte TAG_BYTE = 'B';
    byte TAG_CHAR = 'C';
    byte TAG_OBJECT = 'L';
    byte TAG_FLOAT = 'F';
    byte TAG_DOUBLE = 'D';
    byte TAG_INT = 'I';
    byte TAG_LONG = 'J';
    byte TAG_SHORT = 'S';
    byte TAG_VOID = 'V';
    byte TAG_BOOLEAN = 'Z';
    byte TAG_STRING = 's';
    byte TAG_THREAD = 't';
    byte TAG_THREAD_GROUP = 'g';
    byte TAG_CLASS_LOADER = 'l';
    byte TAG_CLASS_OBJECT = 'c';

    //
    // Generic flag bits
    //
    int FLAG_ONE = 1 << 0;
    int FLAG_TWO = 1 << 1;
    int FLAG_FOUR = 1 << 2;
    int FLAG_EIGHT = 1 << 3;

    /**
     * The modes reuse the flag bits so they can be combined. For example, MODE_READ | MODE_WRITE
     * is 1 | 2 = 3, and a single mode is tested with a bitwise AND.
     */
    int MODE_READ = FLAG_ONE;
    int MODE_WRITE = FLAG_TWO;

    /**
     * The literal 0xffffffff fits an int only as -1, so all 32 bits are set. ANDing a value with
     * this mask leaves it unchanged.
     */
    int NONE_MASK = 0xffffffff;

    int INDEX_NONE = 0;
    int INDEX_FIRST = 1;

    int SLOT_ZERO = 0;
    int SLOT_ONE = 1;
    int SLOT_TWO = 2;
}
