/*
 * Stores one request: its id, event kind, suspend policy and a list of Constraint objects, plus a
 * data slot that can be set later. findConstraint picks a constraint out by type. toString renders
 * the kind and policy through the two private name helpers.
 */
package com.zalvolin.debug.server.jdwp;

// an event request
public final class EventRequest
{
    private final int id;
    private final int eventKind;
    private final int suspendPolicy;
    /**
     * This is a raw List that findConstraint casts to Constraint elements, and the caller's list
     * is kept as is. A null list or a non-Constraint element makes findConstraint throw.
     */
    private final java.util.List constraints;

    /**
     * This is the only mutable field. It stays null until setData is called.
     */
    private Object data;

    public EventRequest(int id, int eventKind, int suspendPolicy, java.util.List constraints) {
        this.id = id;
        this.eventKind = eventKind;
        this.suspendPolicy = suspendPolicy;
        this.constraints = constraints;
    }

    public final void setData(Object data) {
        this.data = data;
    }

    public final Object getData() {
        return data;
    }

    public final int getEventKind() {
        return eventKind;
    }

    public final int getSuspendPolicy() {
        return suspendPolicy;
    }

    public final java.util.List getConstraints() {
        return constraints;
    }

    /**
     * Returns the first constraint in list order whose class is clazz or a subclass of it, and
     * null if none matches or the list is empty. For example, passing Constraint.class returns the
     * first element of any kind.
     */
    public final Constraint findConstraint(Class clazz) {
        for (Constraint co : (java.util.List<Constraint>)constraints) {
            Class c = co.getClass();
            if (clazz.isAssignableFrom(c)) {
                return co;
            }
        }
        return null;
    }

    public final int getId() {
        return id;
    }

    /**
     * The case 100 has no constant in JdwpConstants and prints as VM_DISCONNECTED. For any other
     * unmatched value, such as 11, the method returns the fallback text with the number appended.
     */
    public static String eventKindName(int evt) {
        switch (evt) {
            case JdwpConstants.EXCEPTION_EVENT: return "EXCEPTION";
            case JdwpConstants.SINGLE_STEP_EVENT: return "SINGLE_STEP";
            case JdwpConstants.BREAKPOINT_EVENT: return "BREAKPOINT";
            case JdwpConstants.FRAME_POP_EVENT: return "FRAME_POP";
            case JdwpConstants.USER_DEFINED_EVENT: return "USER_DEFINED";
            case JdwpConstants.THREAD_START_EVENT: return "THREAD_START";
            case JdwpConstants.THREAD_DEATH_EVENT: return "THREAD_DEATH";
            case JdwpConstants.CLASS_PREPARE_EVENT: return "CLASS_PREPARE";
            case JdwpConstants.CLASS_UNLOAD_EVENT: return "CLASS_UNLOAD";
            case JdwpConstants.CLASS_LOAD_EVENT: return "CLASS_LOAD";
            case JdwpConstants.FIELD_ACCESS_EVENT: return "FIELD_CASSED";
            case JdwpConstants.FIELD_MODIFICATION_EVENT: return "FIELD_MODIFICATION";
            case JdwpConstants.EXCEPTION_CATCH_EVENT: return "EXCEPTION_CATCH";
            case JdwpConstants.METHOD_ENTRY_EVENT: return "METHOD_ENTRY";
            case JdwpConstants.METHOD_EXIT_EVENT: return "METHOD_EXIT";
            case JdwpConstants.METHOD_EXIT_WITH_RETURN_VALUE_EVENT: return "METHOD_EXIT_WITH_RETURN_VALUE";
            case JdwpConstants.MONITOR_CONTENDED_ENTER_EVENT: return "MONITOR_CONTENDED_ENTER";
            case JdwpConstants.MONITOR_CONTENDED_ENTERED_EVENT: return "MONITOR_CONTENDED_ENTERED";
            case JdwpConstants.MONITOR_WAIT_EVENT: return "MONITOR_WAIT";
            case JdwpConstants.MONITOR_WAITED_EVENT: return "MONITOR_WAITED";
            case JdwpConstants.VM_START_EVENT: return "VM_START";
            case JdwpConstants.VM_DEATH_EVENT: return "VM_DEATH";
            case 100: return "VM_DISCONNECTED";
        }
        return "Unknown event kind: " + evt;
    }

    /**
     * Maps the raw values 0, 1 and 2 to NONE, EVENT_THREAD and ALL. Any other value yields the
     * fallback text with the number appended.
     */
    private static String suspendPolicyName(int p) {
        switch (p) {
            case 2: return "ALL";
            case 0: return "NONE";
            case 1: return "EVENT_THREAD";
        }
        return "Unkown suspend policy: " + p;
    }

    /**
     * The constraints part comes from List.toString, which prints each element's own toString
     * label.
     */
    @Override
    public final String toString() {
        return "EventRequest ["
                + "id=" + id
                + ", eventKind=" + eventKindName(eventKind)
                + ", suspendPolicy=" + suspendPolicyName(suspendPolicy)
                + ", constraints=" + constraints
                + "]";
    }


}
