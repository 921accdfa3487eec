/*
 * Shared constants for the SonicStream API: string keys with a common prefix, notification kinds
 * numbered 1 to 4, and error codes 1 to 9 whose values are positions in a list of error names, so
 * a code is turned into its name by indexing that list.
 */
package com.bradetec.stream;

import java.util.Arrays;
import java.util.List;

/**
 * This class is used internally by the SonicStream API
 */

public final class SonicStreamConstants {
    public final static String STR_ID = "SonicStream_streamId";
    public final static String STR_NOTIFY_TYPE = "SonicSteam_notifyType";
    public final static String STR_RECEIVER_NAME = "SonicStream_receiverName";
    public final static String STR_RECEIVER_ERRORCODE = "SonicStream_receiverErrorCode";
    public final static String STR_RECEIVER_ERRORMSG = "SonicStream_receiverErrorMsg";


    /**
     * Notification kinds start at 1, so 0 is not a valid kind.
     */
    public final static int NOTIFY_REC_STARTED = 1;
    public final static int NOTIFY_REC_COMPLETED = 2;
    public final static int NOTIFY_REC_ERROR = 3;
    public final static int NOTIFY_REC_RETRY_REQ = 4;


    //error codes; match indexes of STREAM_ERRORS

    public static final int STRERROR_USAGE = 1;
    public static final int STRERROR_TIMEOUT = 2; //timeout error
    public static final int STRERROR_NO_INITCONTENT = 3;  //first segment not received by runtime
    public static final int STRERROR_INCOMPLETE_STREAM = 4; //some segems were not received by runtime
    public static final int STRERROR_DUPLICATE_STREAMID = 5;
    public static final int STRERROR_JMS_EXCEPTION = 6;
    public static final int STRERROR_CONNECTION_LOST = 7;
    public static final int STRERROR_ERROR = 8;
    public static final int STRERROR_INTERRUPTED = 9; //thread interrupted

    /**
     * Position 0 holds UNKNOWN, which no code constant uses; for example, get(STRERROR_TIMEOUT) is
     * get(2) and returns "TIMEOUT". Arrays.asList gives a fixed-size list, so adding a code means
     * adding both a constant and a name at the matching position.
     */
    public final static List<String> STREAM_ERRORS = Arrays.asList(new String[] {
        "UNKNOWN",
        "USAGE_ERROR",
        "TIMEOUT",
        "NO_INITCONTENT",
        "INCOMPLETE_STREAM",
        "DUPLICATE_STREAMID",
        "JMS_EXCEPTION",
        "CONNECTION_LOST",
        "ERROR",
        "INTERRUPTED",
    });
}
