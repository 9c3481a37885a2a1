/*
 * Inserts proxy rows. A null key leaves the id to SQLite, which assigns the next rowid, while an
 * id already in use makes the insert throw.
 */
package io.pelvilin.clientdata.proxy;

import io.pelvilin.clientdata.*;
import java.sql.*;

public class ProxyData extends TableData {

    public ProxyData(Connection connection) {
        super(connection);
    }

    public void createProxy(ProxyRecord proxy) {
        insert("INSERT INTO proxy (id, host, port, identifier, remote_id) VALUES (?, ?, ?, ?, ?)", proxy.key(),
                proxy.host(), proxy.port(), proxy.identifier(), proxy.remoteId());
    }
}
