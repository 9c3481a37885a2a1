/*
 * Base for the per-table data classes. Subclasses pass SQL with ? placeholders plus arguments, and
 * these helpers bind them, run the statement and turn every SQLException into an
 * IllegalStateException. Row mappers may run further queries on the same connection while the
 * outer result set is still open.
 */
package io.pelvilin.clientdata;

import java.sql.*;
import java.util.*;

public abstract class TableData {

    private final Connection connection;

    protected TableData(Connection connection) {
        this.connection = connection;
    }

    /**
     * Maps the current row of a result set; it must not advance the cursor, because query calls
     * next() itself.
     */
    protected interface Row<T> {

        T map(ResultSet rs) throws SQLException;
    }

    /**
     * Returns the first generated key of the statement, which for SQLite is the rowid of the new
     * row.
     */
    protected long insert(String sql, Object... args) {
        try (PreparedStatement ps = prepare(sql, args)) {
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                rs.next();
                return rs.getLong(1);
            }
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
    }

    protected int update(String sql, Object... args) {
        try (PreparedStatement ps = prepare(sql, args)) {
            return ps.executeUpdate();
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
    }

    protected <T> List<T> query(String sql, Row<T> row, Object... args) {
        try (PreparedStatement ps = prepare(sql, args); ResultSet rs = ps.executeQuery()) {
            List<T> answer = new ArrayList<>();
            while (rs.next()) {
                answer.add(row.map(rs));
            }
            return answer;
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Returns the first mapped row, or null when the query matches none; all matching rows are
     * still read and mapped.
     */
    protected <T> T one(String sql, Row<T> row, Object... args) {
        List<T> answer = query(sql, row, args);
        return answer.isEmpty() ? null : answer.get(0);
    }

    /**
     * Binds arguments to 1-based parameters in order and always requests generated keys, so insert
     * can read them back.
     */
    private PreparedStatement prepare(String sql, Object... args) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        for (int i = 0; i < args.length; i++) {
            ps.setObject(i + 1, args[i]);
        }
        return ps;
    }
}
