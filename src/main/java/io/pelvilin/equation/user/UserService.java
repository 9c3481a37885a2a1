/*
 * Looks users up in SQLite storage by service id, user key or recipient key, and turns each stored
 * row into a UserRecord joined with its recipient row.
 */
package io.pelvilin.equation.user;

import io.pelvilin.clientdata.*;
import io.pelvilin.clientdata.recipient.*;
import io.pelvilin.clientdata.user.*;
import java.util.*;
import org.signal.libsignal.protocol.ServiceId.*;
import org.signal.libsignal.protocol.*;

public class UserService {

    private final SqliteStorageBean storage;

    public UserService(SqliteStorageBean storage) {
        this.storage = storage;
    }

    public UserRecord getUserByServiceId(ServiceId serviceId) {
        String id = serviceId.toServiceIdString();
        // An unknown ACI gets a user row created first. getOptionalUserByServiceId instead returns
        // empty in that case.
        return toUser(storage.getUserData().findByAci(id).orElseGet(() -> storage.getUserData().createUser(id, null)));
    }

    public Optional<UserRecord> getOptionalUserByServiceId(ServiceId serviceId) {
        return storage.getUserData().findByAci(serviceId.toServiceIdString()).map(this::toUser);
    }

    public UserRecord getUserByUserKey(UserKey key) {
        return toUser(storage.getUserData().findByKey(key));
    }

    public UserRecord getUserByRecipientKey(RecipientKey key) {
        return toUser(storage.getUserData().findByRecipientKey(key));
    }

    private UserRecord toUser(UserDbRecord db) {
        // A null row maps to null. A service id that is not an ACI, or no service id at all,
        // leaves aci null.
        return db == null ? null : new UserRecord(db.key(), storage.getRecipientData().findByKey(db.recipientKey()),
                db.getServiceId().orElse(null) instanceof Aci aci ? aci : null, db.sealedSenderMode(), db.profileKey());
    }
}
