package com.zallador.cloudstreams.conn.api;

import java.io.Serializable;

/**
 * Versioning class used for the associated artefacts.
 */

public class Version implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * All three codes start at 0, so the no-argument constructor means v0.0.0.
     */
    protected int majorCode = 0;

    protected int minorCode = 0;

    protected int microCode = 0;

    public Version() {
    }

    public Version(int major, int minor, int micro) {
        this.majorCode = major;
        this.minorCode = minor;
        this.microCode = micro;
    }

    /**
     * @return Returns the minorCode.
     */
    public int getMinorCode() {
        return minorCode;
    }

    /**
     * @param minorCode The minorCode to set.
     */
    public void setMinorCode(int minorCode) {
        this.minorCode = minorCode;
    }

    /**
     * @return Returns the majorCode.
     */
    public int getMajorCode() {
        return majorCode;
    }

    /**
     * @param majorCode The majorCode to set.
     */
    public void setMajorCode(int majorCode) {
        this.majorCode = majorCode;
    }

    /**
     * @return Returns the microCode.
     */
    public int getMicroCode() {
        return microCode;
    }

    /**
     * @param microCode The microCode to set.
     */
    public void setMicroCode(int microCode) {
        this.microCode = microCode;
    }

    /**
     * Produces a version string of the form "v" followed by the dot separated major, minor and micro codes.
     */
    public String toString() {
        // Version(1, 2, 3) prints "v1.2.3". ProtocolVersion prints a different form without the
        // micro code.
        return new StringBuffer("v").append(majorCode).append('.').append(minorCode).append('.').append(microCode).toString();
    }

}
