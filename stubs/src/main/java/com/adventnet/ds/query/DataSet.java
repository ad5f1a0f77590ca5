// Stand-in for the application framework's query result: a JDBC result, closed with its statement.
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Closing closes the result set first, then the statement, even when the first close throws.
 */
public class DataSet implements AutoCloseable {

    private final Statement statement;
    private final ResultSet resultSet;

    public DataSet(Statement statement, ResultSet resultSet) {
        this.statement = statement;
        this.resultSet = resultSet;
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    public boolean getAsBoolean(int column) throws SQLException {
        return resultSet.getBoolean(column);
    }

    public String getAsString(int column) throws SQLException {
        return resultSet.getString(column);
    }

    @Override
    public void close() throws SQLException {
        try (statement) {
            resultSet.close();
        }
    }
}
