/*
 * Reads and writes boolean settings by name in the preference table, one row per name.
 */
package io.pelvilin.clientdata.preference;

import io.pelvilin.clientdata.*;
import java.sql.*;

public class PreferenceData extends TableData {

    public PreferenceData(Connection connection) {
        super(connection);
    }

    /**
     * Returns dflt only when no row exists for the key; a NULL value reads as false.
     */
    public boolean getBoolean(String key, boolean dflt) {
        Boolean value = one("SELECT value FROM preference WHERE name = ?", rs -> rs.getBoolean(1), key);
        return value == null ? dflt : value;
    }

    public void putBoolean(String key, boolean value) {
        update("INSERT OR REPLACE INTO preference (name, value) VALUES (?, ?)", key, value);
    }
}
