package com.brivanex.activation.jinterpreter;

/** Types of events used to identify the event code used in the Java processor.
 */

public interface EventType {
    // a sent command went OK
    public final static String SRQ_INFO_EVENT = "INFO";

    // a sent command caused an error
    public final static String SRQ_ERROR_EVENT = "ERROR";

    // send command event
    public final static String NE_CMD_EVENT = "NE_CMD";

    // received response event
    public final static String NE_RESP_EVENT = "NE_RESP";
}
