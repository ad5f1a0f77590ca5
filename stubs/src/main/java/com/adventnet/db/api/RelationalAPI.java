// Stand-in for the application framework's database API: plain JDBC on the connection handed in.
package com.adventnet.db.api;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.ds.query.DataSet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * getInstance returns null until initialize runs; each query's PreparedStatement stays open inside
 * the returned DataSet until the caller closes it, and is closed here only when binding or
 * execution fails.
 */
public final class RelationalAPI {

    private static RelationalAPI instance;

    private final DBAdapter dbAdapter;

    private RelationalAPI(DBAdapter dbAdapter) {
        this.dbAdapter = dbAdapter;
    }

    public static void initialize(DBAdapter dbAdapter) {
        instance = new RelationalAPI(dbAdapter);
    }

    public static RelationalAPI getInstance() {
        return instance;
    }

    public DBAdapter getDBAdapter() {
        return dbAdapter;
    }

    public DataSet executeQuery(Connection connection, String query, Object[] values) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(query);
        try {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            return new DataSet(statement, statement.executeQuery());
        } catch (SQLException e) {
            statement.close();
            throw e;
        }
    }

    public DataSet executeQuery(String query, Connection connection) throws SQLException {
        return executeQuery(connection, query, new Object[0]);
    }

    public void execute(Connection connection, String query) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute(query);
        }
    }
}
