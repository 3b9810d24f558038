package com.zallador.cloudstreams.client.common.util;

/**
 * Enumeration for wrapper type
 *
 */
public enum WrapperType {

    /**
     * Codes equal the declaration order, starting from 0 for UNKNOWN; getType(int) and
     * getCode(String) rely on them being unique.
     */
    UNKNOWN("UNKNOWN", 0),
    BOOLEAN("java.lang.Boolean", 1),
    BYTE("java.lang.Byte", 2),
    CHARACTER("java.lang.Character", 3),
    DOUBLE("java.lang.Double", 4),
    FLOAT("java.lang.Float", 5),
    INTEGER("java.lang.Integer", 6),
    LONG("java.lang.Long", 7),
    SHORT("java.lang.Short", 8),
    DATE("java.util.Date", 9),
    /**
     * The type text for arrays is literally "byte []", so lookups must pass that exact string.
     */
    BYTE_ARRAY("byte []", 10),
    BIG_DECIMAL("java.math.BigDecimal", 11),
    BIG_INTEGER("java.math.BigInteger", 12);

    private final String type;
    private final int code;

    private WrapperType(String type, int code) {
        this.type = type;
        this.code = code;
    }

    /**
     * Returns the string representation for enum value
     *
     * @return the type name
     */
    public String getType() {
        return type;
    }

    /**
     * Returns the integer code for specific enum value
     *
     * @return the code
     */
    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        // Returns the type text, not the constant name, so valueOf(toString()) only succeeds for
        // UNKNOWN.
        return type;
    }

    /**
     * Returns the enum value for specific string representation
     *
     * @param type
     * @return the matching value, or UNKNOWN
     */
    public static WrapperType getType(String type) {
        WrapperType[] values;
        if (type != null) {
            values = WrapperType.values();
            for (WrapperType value : values) {
                if (value.getType().equals(type)) {
                    return value;
                }
            }
        }
        return WrapperType.UNKNOWN;
    }

    /**
     * Returns the enum value for specific integer code
     *
     * @param code
     * @return the matching value, or UNKNOWN
     */
    public static WrapperType getType(int code) {
        WrapperType[] values;
        // Zero or negative codes go straight to UNKNOWN, whose code is 0 anyway.
        if (code > 0) {
            values = WrapperType.values();
            for (WrapperType value : values) {
                if (value.getCode() == code) {
                    return value;
                }
            }
        }
        return WrapperType.UNKNOWN;
    }

    /**
     * Returns the code for specific string representation
     *
     * @param type
     * @return the code of the matching value
     */
    public static int getCode(String type) {
        WrapperType wt = WrapperType.getType(type);
        // An unmatched or null type gives 0, the UNKNOWN code.
        return wt.getCode();
    }

}
