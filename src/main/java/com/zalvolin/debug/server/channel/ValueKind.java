package com.zalvolin.debug.server.channel;

/**
 * The return kind of an invoked method as sent on the wire; the codes are the
 * runtime's type codes (as in the class infos), 10 for objects.
 */
public enum ValueKind {
    Byte(1),
    Char(2),
    Double(3),
    Float(4),
    Integer(5),
    Long(6),
    Short(7),
    Boolean(8),
    Void(9),
    Object(10);

    private final byte code;

    ValueKind(int code) {
        this.code = (byte) code;
    }

    public byte getCode() {
        return code;
    }
}
