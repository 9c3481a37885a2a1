// Stand-in for the Signal service library: only the members this library calls.
package org.whispersystems.signalservice.api.push;

import java.util.*;
import org.signal.libsignal.protocol.*;

public record SignalServiceAddress(ServiceId serviceId, String e164) {

    public SignalServiceAddress(ServiceId serviceId) {
        this(serviceId, null);
    }

    public ServiceId getServiceId() {
        return serviceId;
    }

    public UUID getUuid() {
        return serviceId.getRawUUID();
    }
}
