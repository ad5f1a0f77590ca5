/*
 * Rehashes the stored passwords of PostgreSQL roles into md5 or scram-sha-256 form on a bundled
 * database, then brings the server and framework configuration in line with the new hash. As a
 * standalone command, runStandAlone parses flag/value pairs and starts the database if needed. It
 * validates every listed role, then rehashes each one through modifyAlgorithmForUser, and stops
 * the database in a finally block. modifyAlgorithmForSystemUsers does the same for the superuser,
 * the configured default user and any replication user read from the DB properties. Each rehash
 * runs validateDetails, isVersionValid, validatePassword and modifyPassword in that order, all
 * sharing state through the RelationalAPI singleton and its adapter properties.
 */
package com.zoho.mickey.tools.postgres;

import com.adventnet.db.adapter.postgres.PostgresConfUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.Starter;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.StandAlone;
import com.adventnet.persistence.internal.AppResources;
import com.zoho.framework.utils.FileUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * Changes the password hashing algorithm of the Postgres users mentioned
 */
public class ModifyPostgresAlgorithm implements StandAlone {

    private static final Logger LOGGER = Logger.getLogger(ModifyPostgresAlgorithm.class.getName());
    /**
     * Key in the DB params file that holds the default auth mode; updateAuthInDataBaseParams reads
     * and rewrites it.
     */
    private static final String DB_DEFAULT_AUTH_MODE = "db.default.authmode";

    @Override
    public void runStandAlone(String... args) {
        try {

            // Arguments are flag/value pairs, e.g. "-sU postgres -sp secret -a scram-sha-256 alice
            // pw1"; every key other than the three flags is taken as a role name followed by its
            // password.
            if(args == null || args.length == 0) {
                throw new IllegalArgumentException("Arguments not supplied");
            }

            // An odd count means the last flag has no value; without this check args[i+1] would
            // run past the array.
            if(args.length % 2 != 0){
                throw new IllegalArgumentException("Arguments not supplied properly");
            }

            // The capacity of 2 is only a starting size. A repeated key keeps the last value, so a
            // role listed twice is processed once with its last password.
            Map<String, String> credentials = new HashMap<>(2);

            for(int i = 0 ; i < args.length ; i+=2){
                credentials.put(args[i], args[i+1]);
            }

            String superUser = credentials.get("-sU");
            String superUserPassword = credentials.get("-sp");
            // The -a flag is optional; a null algorithm passes validateDetails and becomes md5
            // inside modifyAlgorithmForUser.
            String algorithm = credentials.get("-a");

            if(StringUtils.isEmpty(superUser) || StringUtils.isEmpty(superUserPassword)){
                throw new IllegalArgumentException("Super User credential should be supplied");
            }

            // Removing the three flags leaves exactly the role-to-password pairs that both loops
            // below iterate.
            credentials.remove("-sU");
            credentials.remove("-sp");
            credentials.remove("-a");

            Starter.loadSystemProperties();
            // The relational API must be initialised here because it supplies the DB props whose
            // url is used to start, query and stop the server.
            PersistenceInitializer.initializeRelationalAPI(AppResources.SERVER_HOME+ File.separator + "conf");
            Properties properties = RelationalAPI.getInstance().getDBAdapter().getDBProps();
            String url = properties.getProperty("url");
            try {
                // Starts the server only if the adapter's initializer reports it is not already
                // running.
                startDB(url, "postgresUser");
                //validate the users and passwords
                try (Connection connection = DriverManager.getConnection(url, superUser, superUserPassword)) {
                    for(Map.Entry<String, String> credential : credentials.entrySet()) {
                        validatePassword(url, connection, credential.getKey(), credential.getValue());
                    }
                }
                //now, modify
                for(Map.Entry<String, String> credential: credentials.entrySet()) {
                    // Each call opens its own superuser connection and repeats the detail, version
                    // and password checks for that role.
                    modifyAlgorithmForUser(superUser, superUserPassword, credential.getKey(), credential.getValue(), algorithm);
                }
            } finally {
                // Runs even when validation or rehashing throws; the server is stopped whether or
                // not startDB started it.
                stopDB(url,"postgresUser");
            }
            // Exit code 0 is reached only after every role is processed; any Throwable prints its
            // message and stack trace and exits with 1.
            System.exit(0);
        } catch (Throwable exception) {
            ConsoleOut.println(exception.getMessage());
            exception.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Initialises the relational API lazily when called outside runStandAlone. Rejects
     * non-Postgres and non-bundled databases and any algorithm other than the two PgAlgorithm
     * constants; a null or empty algorithm is accepted because callers default it to md5
     * afterwards.
     */
    private static void validateDetails(String superUser, String superUserPassword, String algorithm) throws Exception {
        if (RelationalAPI.getInstance() == null) {
            Starter.loadSystemProperties();
            PersistenceInitializer.initializeRelationalAPI(System.getProperty("server.home") + File.separator + "conf");
        }

        if (!RelationalAPI.getInstance().getDBAdapter().getDBType().equalsIgnoreCase("postgres")) {
            throw new UnsupportedOperationException("ModifyPostgresAlgorithm is applicable only for PostgreSQL databases");
        }

        if (! RelationalAPI.getInstance().getDBAdapter().isBundledDB()) {
            throw new UnsupportedOperationException("ModifyPostgresAlgorithm is supported for bundled DB only");
        }

        if(!StringUtils.isEmpty(algorithm) && !(algorithm.equals(PgAlgorithm.MD5) || algorithm.equals(PgAlgorithm.SCRAM))) {
            throw new IllegalArgumentException("Invalid algorithm specified");
        }
    }

    /**
     * Only SCRAM is version-gated; md5 always returns true. Callers return quietly on false, so no
     * role is changed and no exception is raised.
     */
    private static boolean isVersionValid(String superUser, String superUserPassword, String algorithm) throws SQLException {
        Properties properties = RelationalAPI.getInstance().getDBAdapter().getDBProps();
        final String url = properties.getProperty("url");
        try (Connection connection = DriverManager.getConnection(url, superUser, superUserPassword)) {
            DatabaseMetaData dbm = connection.getMetaData();
            // Major 9 and minor 6 become "9.6", i.e. 9.6f, which is below 10 and blocks SCRAM;
            // major 12 and minor 0 give 12.0 and pass.
            float version = Float.parseFloat(dbm.getDatabaseMajorVersion() + "." + dbm.getDatabaseMinorVersion());
            if (version < 10 && Objects.equals(algorithm, PgAlgorithm.SCRAM)) {
                LOGGER.log(Level.INFO, "Modifying algorithm to SCRAM is not supported as postgres version is less than 10");
                return false;
            }
            return true;
        }
    }

    /**
     * Modify algorithm for system users, namely the super user, username, repl.username
     * @param superUser super user of the postgres
     * @param superUserPassword superuser password of the postgres mentioned above
     * @param algorithm algorithm
     * @throws Throwable any exception
     */
    public static void modifyAlgorithmForSystemUsers(String superUser, String superUserPassword, String algorithm) throws Throwable {
        // Local copy so the md5 default can be applied without reassigning the parameter.
        String algorithmToUpgrade = algorithm;
        Map<String, String> credentials = new HashMap<>();
        //validate all details before doing any other actions
        validateDetails(superUser, superUserPassword, algorithmToUpgrade);

        if(StringUtils.isEmpty(algorithmToUpgrade)){
            algorithmToUpgrade = PgAlgorithm.MD5;
        }

        if (!isVersionValid(superUser, superUserPassword, algorithmToUpgrade)) {
            return;
        }

        Objects.requireNonNull(credentials, "user credentials are not supplied");

        Properties properties = RelationalAPI.getInstance().getDBAdapter().getDBProps();
        String databaseURL = properties.getProperty("url");

        try (Connection connection = DriverManager.getConnection(databaseURL, superUser, superUserPassword)) {

            // The map is keyed by role name, so if the configured username equals the superuser,
            // the next put replaces the superuser password with the configured one.
            credentials.put(superUser, superUserPassword);

            String defaultUser = properties.getProperty("username");
            // The password property is passed through the postgres password provider before use,
            // rather than sent as stored.
            String password = PersistenceUtil.getDBPasswordProvider("postgres").getPassword(properties.getProperty("password"));
            credentials.put(defaultUser, password);

            String replUserInDBHA = properties.getProperty("repl.username");

            // The replication role is added only when repl.username is set.
            if (StringUtils.isNotEmpty(replUserInDBHA)) {
                credentials.put(replUserInDBHA, PersistenceUtil.getDBPasswordProvider("postgres").getPassword(properties.getProperty("repl.password")));
            }
            //valid all users
            for(Map.Entry<String, String> credential: credentials.entrySet()) {
                // All roles are validated first, so a failure on any one leaves every role
                // unchanged.
                validatePassword(databaseURL, connection, credential.getKey(), credential.getValue());
            }
            //upgrade all users
            for(Map.Entry<String, String> credential: credentials.entrySet()) {
                // The single superuser connection is reused; modifyPassword skips roles already
                // stored in the target hash.
                modifyPassword(databaseURL, connection, superUser, superUserPassword, credential.getKey(), credential.getValue(), algorithmToUpgrade);
            }
        }
    }

    /*
     * @param superUser super user of the postgres
     * @param superUserPassword superuser password of the postgres mentioned above
     * @param userName username
     * @param password password of the user
     * @throws Throwable any exception
     */
    public static void modifyAlgorithmForUser(String superUser, String superUserPassword, String userName, String password, String algorithm) throws Throwable {
        String algorithmToUpgrade = algorithm;
        validateDetails(superUser, superUserPassword, algorithmToUpgrade);

        if(StringUtils.isEmpty(algorithmToUpgrade)){
            algorithmToUpgrade = PgAlgorithm.MD5;
        }

        // This check comes before the credential check, so on a server older than 10 a SCRAM
        // request returns silently even with empty credentials.
        if (!isVersionValid(superUser, superUserPassword, algorithmToUpgrade)) {
            return;
        }

        if(StringUtils.isEmpty(userName) || StringUtils.isEmpty(password)){
            throw new IllegalArgumentException("credentials cannot be null/empty");
        }

        Properties properties = RelationalAPI.getInstance().getDBAdapter().getDBProps();
        String databaseURL = properties.getProperty("url");

        try (Connection connection = DriverManager.getConnection(databaseURL, superUser, superUserPassword)) {
            //validate the user
            validatePassword(databaseURL, connection, userName, password);
            //upgrade the user
            modifyPassword(databaseURL, connection, superUser, superUserPassword, userName, password, algorithmToUpgrade);
        }
    }

    /**
     * Confirms the role exists in pg_authid through the superuser connection, since that catalog
     * is readable only by superusers, then proves the password with a fresh login as the role
     * itself.
     */
    private static void validatePassword(String databaseURL, Connection connection, String userName, String password) throws Exception {
        //first check user exists
        String queryToCheckUserExists = "SELECT rolname, rolpassword FROM pg_authid where rolname::text = ?::text";
        // Both sides are cast to text so the bound string compares against the name-typed rolname
        // column.
        try (DataSet ds = RelationalAPI.getInstance().executeQuery(connection, queryToCheckUserExists, new Object[]{userName})) {
            if(!ds.next()) {
                throw new Exception("User :: " +userName+ " :: does not exist");
            }
        }
        checkConnection(databaseURL, userName, password);
    }

    private static void modifyPassword(String url, Connection connection, String superUser, String superUserPassword, String userName, String password, String algorithm) throws Exception {
        // Tests the stored hash prefix: md5 hashes start with "md5", SCRAM ones with
        // "SCRAM-SHA-256$"; the Java "\\$" yields a regex \$ matching a literal dollar. If no row
        // comes back, the role is rehashed anyway.
        String algoCheck = "SELECT rolpassword ~ '" + (algorithm.equals(PgAlgorithm.MD5) ? "^md5" : "^SCRAM-SHA-256\\$") + "' AS has_upgraded FROM pg_authid where rolname::text = ?::text";
        try (DataSet ds = RelationalAPI.getInstance().executeQuery(connection, algoCheck, new Object[]{userName})) {
            if (ds.next()) {
                // A role already in the target form returns here, so neither the role nor the
                // configuration is touched.
                if(ds.getAsBoolean(1)) {
                    LOGGER.log(Level.INFO,"password algorithm of user {0} is already in {1} hash", new Object[]{userName, algorithm});
                    return;
                }
            }
        }
        LOGGER.log(Level.INFO, "Modifying password algorithm of user :: {0}",  userName);
        // role name is a quoted identifier, so embedded double quotes are doubled
        String queryToModifyPassword = "ALTER ROLE \""+userName.replace("\"", "\"\"")+"\" PASSWORD '"+(algorithm.equals(PgAlgorithm.SCRAM) ? PgAlgorithm.getScramPassword(password) : PgAlgorithm.getMD5Password(userName, password))+"'";
        RelationalAPI.getInstance().execute(connection, queryToModifyPassword);
        //update algorithm in configurations
        updateAlgorithmInConfigurations(connection, algorithm);
        checkConnection(url, userName, password);
        LOGGER.log(Level.INFO, "password algorithm modified for user :: {0}", userName);
    }

    /**
     * Opens a separate connection as the given role and runs SELECT 1; bad credentials fail in
     * getConnection, and an empty result throws the validation exception.
     */
    private static void checkConnection(String url, String userName, String password) throws Exception {
        try (Connection conn = DriverManager.getConnection(url, userName, password)) {
            try (DataSet ds = RelationalAPI.getInstance().executeQuery("SELECT 1", conn)) {
                if (!ds.next()) {
                    throw new Exception("Password validation failed for user :: " + userName);
                }
            }
        }
    }

    /**
     * Passes null as the adapter's third argument; this is the private url-based variant, distinct
     * from the no-argument lifecycle method below.
     */
    private void stopDB(final String url, String userName) throws Exception {
        RelationalAPI.getInstance().getDBAdapter().stopDB(url, userName, null);
    }

    private void startDB(final String url, String userName) throws Exception {
        if (!RelationalAPI.getInstance().getDBAdapter().getDBInitializer().isServerStarted()) {
            RelationalAPI.getInstance().getDBAdapter().startDB(url, userName, null);
        }
    }

    /**
     * For SCRAM, configuration changes only once every role with rolcanlogin has a SCRAM hash. For
     * example, with three login roles and one still in md5, nothing is written until that last
     * role is rehashed. The md5 path updates the configuration unconditionally.
     */
    private static void updateAlgorithmInConfigurations(Connection connection, String algorithm) throws SQLException, QueryConstructionException, IOException {
        if (algorithm.equals(PgAlgorithm.SCRAM)) {
            String queryToCheckAllUpgraded = "SELECT rolpassword ~ '^SCRAM-SHA-256\\$' AS has_upgraded FROM pg_authid WHERE rolcanlogin";
            boolean updated = true;
            try (DataSet ds = RelationalAPI.getInstance().executeQuery(queryToCheckAllUpgraded, connection)) {
                while (ds.next()) {
                    // The first role not yet in SCRAM form ends the scan.
                    if (ds.getAsBoolean(1) == false) {
                        updated = false;
                        break;
                    }
                }
            }
            if (updated) {
                updateAuthInPGConf(connection, algorithm);
                PostgresConfUtil.changeAuthMode(algorithm, true);
                updateAuthInDataBaseParams(algorithm);
            }
        } else {
            updateAuthInPGConf(connection, algorithm);
            PostgresConfUtil.changeAuthMode(algorithm, true);
            updateAuthInDataBaseParams(algorithm);
        }

    }

    /**
     * Reads the server's current password_encryption via SHOW and leaves the file alone if it
     * already matches. Otherwise it rewrites ext_conf/zzframework_ext.conf under db.home so that
     * it holds exactly one password_encryption entry, set to the new algorithm.
     */
    private static void updateAuthInPGConf(Connection connection, String algorithm) throws SQLException, QueryConstructionException, IOException {
        String defaultAlgoInDB = null;
        try (DataSet ds = RelationalAPI.getInstance().executeQuery("show password_encryption", connection)) {
            if (ds.next()) {
                defaultAlgoInDB = ds.getAsString(1);
            }
        }
        if (Objects.equals(defaultAlgoInDB, algorithm)) {
            return;
        }
        File pgExtConfFile = Paths.get(System.getProperty("db.home"), "ext_conf", "zzframework_ext.conf").toFile();

        LOGGER.log(Level.INFO, "Going to update password_encryption param in ext_conf file :: {0} ::  with algorithm :: {1}",
                new Object[]{pgExtConfFile, algorithm});
        StringBuilder buffer = new StringBuilder();
        if (pgExtConfFile.exists()) {
            try (BufferedReader br = new BufferedReader(new FileReader(pgExtConfFile))) {
                String str = br.readLine();
                while (str != null) {
                    // Any line mentioning password_encryption is dropped, including commented
                    // ones, so repeated runs never accumulate entries.
                    if (str.contains("password_encryption")) {
                        str = br.readLine();
                        continue;
                    }
                    buffer.append(str).append("\n");
                    str = br.readLine();
                }
            }
        } else {
            // A missing file is created empty; the single setting is then appended below.
            LOGGER.log(Level.INFO, "Creating new file {0}, isCreated :: {1}", new Object[]{pgExtConfFile, pgExtConfFile.createNewFile()});
        }
        buffer.append("password_encryption = ").append(algorithm).append("\n");
        // FileWriter truncates, so the whole file is replaced with the kept lines plus the new
        // setting.
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(pgExtConfFile))) {
            bw.write(buffer.toString());
        }

    }

    /**
     * An absent key is treated as md5. Key absent with scram: authMode becomes md5, which differs,
     * so scram is added. Key md5 with md5: nothing is written. Key scram with md5: the key is
     * removed, then md5 is added. Key absent with md5: nothing is written.
     */
    private static void updateAuthInDataBaseParams(String algorithm) throws IOException {
        String fileNameWithAbsolutePath = PersistenceInitializer.getDBParamsFilePath();
        Properties props = FileUtils.readPropertyFile(new File(fileNameWithAbsolutePath));
        String authMode = props.getProperty(DB_DEFAULT_AUTH_MODE);
        if (authMode != null && !authMode.equals(algorithm)) {
            PersistenceUtil.removeKeyInDBConf(DB_DEFAULT_AUTH_MODE);
        } else {
            authMode = PgAlgorithm.MD5;
        }
        if (!authMode.equals(algorithm)) {
            PersistenceUtil.addKeyInDBConf(DB_DEFAULT_AUTH_MODE, algorithm);
            // The in-memory DB props are updated too, so later reads in the same JVM see the new
            // mode without reloading the file.
            RelationalAPI.getInstance().getDBAdapter().getDBProps().setProperty(DB_DEFAULT_AUTH_MODE, algorithm);
        }
    }

    /**
     * The StandAlone lifecycle methods from here to the end are empty; runStandAlone does all the
     * work and calls the private url-based startDB and stopDB instead of the no-argument ones.
     */
    public void prePopulation() {
    }

    public void postPopulation() {
    }

    public void startDB() {
    }

    public void loadModule(String moduleName) {
    }

    public void populateServerStatus() {
    }

    public void stopDB() {
    }

    public void startServer() {
    }

}
