package com.tm.config;

/**
 * Adds no fields beyond the base. The type is SECOND, written as 1 under "t".
 */
public final class BasicRecord extends ReportRecord {


    /**
     * Defines an anonymous mode.
     */
    public BasicRecord() {
        // RecordParser maps a stored "t" of 1 back to this class.
        this.type = RecordType.SECOND;
    }


    /**
     * Appends all fields related to this instance to the given string buffer.
     *
     * @param buffer The string buffer
     */
    @Override
    protected final void appendFields(StringBuilder buffer) {
    }
}
