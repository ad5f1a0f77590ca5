// Stand-in for the application framework's database adapter: the properties of
// database_params.conf, and the bundled PostgreSQL server under db.home.
package com.adventnet.db.adapter;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class DBAdapter {

    private final Properties dbProps;
    private final DBInitializer dbInitializer = new DBInitializer();

    public DBAdapter(Properties dbProps) {
        this.dbProps = dbProps;
    }

    public Properties getDBProps() {
        return dbProps;
    }

    /** "postgres" for a jdbc:postgresql: url, else the url's subprotocol. */
    public String getDBType() {
        String subprotocol = dbProps.getProperty("url").split(":")[1];
        return subprotocol.equals("postgresql") ? "postgres" : subprotocol;
    }

    /** The database is bundled when db.home holds the server's data folder. */
    public boolean isBundledDB() {
        String dbHome = System.getProperty("db.home");
        return dbHome != null && new File(dbHome, "data").isDirectory();
    }

    public DBInitializer getDBInitializer() {
        return dbInitializer;
    }

    public void startDB(String url, String userName, String password) throws IOException {
        DBInitializer.runPgCtl("start", "-l", "server.log");
    }

    public void stopDB(String url, String userName, String password) throws IOException {
        DBInitializer.runPgCtl("stop");
    }
}
