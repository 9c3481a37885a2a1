/*
 * Treats a data message as group traffic only when it carries a group V2 context with a master
 * key.
 */
package io.pelvilin.equation.util;

import org.whispersystems.signalservice.internal.SignalServiceProtos.*;

public class SignalServiceProtoUtil {

    public static boolean hasGroupContext(DataMessage message) {
        return message.hasGroupV2() && message.getGroupV2().hasMasterKey();
    }
}
