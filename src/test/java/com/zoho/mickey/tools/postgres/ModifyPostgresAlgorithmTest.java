/*
 * Drives ModifyPostgresAlgorithm against a live PostgreSQL server home that a script builds once
 * in a temporary folder on a free port. Each test reads the stored role hashes straight from
 * pg_authid over JDBC, calls the tool in-process or as a child JVM through Starter, and then
 * checks the hashes, the three settings files and real logins. All tests share the static home and
 * url and one server that must be running between tests. Every test therefore restarts the server
 * it stopped and puts roles back to MD5, because later tests compare against a snapshot taken at
 * their start.
 */
package com.zoho.mickey.tools.postgres;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.Starter;
import com.adventnet.persistence.PersistenceInitializer;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the tool against a real PostgreSQL server home laid out by stubs/server-home.sh, with the roles
 * and passwords that the script creates.
 */
class ModifyPostgresAlgorithmTest {

    /**
     * hashes() and execute() log in as postgres with this value, so it has to match the password
     * the script gives that role.
     */
    private static final String SUPER_PASSWORD = "postgres123";
    /**
     * These three paths are relative to home and are read through read().
     */
    private static final String EXT_CONF = "pgsql/ext_conf/zzframework_ext.conf";
    private static final String PG_HBA = "pgsql/data/pg_hba.conf";
    private static final String DB_PARAMS = "conf/database_params.conf";
    /**
     * Each login role with its plain password; assertLogins connects with every pair. Map.of gives
     * an unspecified iteration order.
     */
    private static final Map<String, String> LOGINS = Map.of("postgres", SUPER_PASSWORD, "dbuser", "dbuser123", "repluser", "repluser123");

    private static Path home;
    private static String url;

    @BeforeAll
    static void startServerHome() throws Exception {
        home = Files.createTempDirectory("server-home");
        int port;
        // Binding port 0 lets the OS pick a free port; the socket is closed before the script is
        // handed the number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Process script = new ProcessBuilder("bash", "stubs/server-home.sh", home.toString(), String.valueOf(port)).inheritIO().start();
        // A non-zero exit from the script fails setup, so no test runs against a half-built home.
        assertEquals(0, script.waitFor());
        // server.home has to be set first, because loading the system properties reads a file
        // under it.
        System.setProperty("server.home", home.toString());
        Starter.loadSystemProperties();
        // This builds the adapter that adapter() returns; before this call RelationalAPI has no
        // instance.
        PersistenceInitializer.initializeRelationalAPI(home.resolve("conf").toString());
        // Every JDBC helper below connects with this url from database_params.conf.
        url = adapter().getDBProps().getProperty("url");
        // The server is started once for all tests and stays up between them.
        adapter().startDB(url, "postgres", null);
    }

    @AfterAll
    static void stopServer() throws Exception {
        adapter().stopDB(url, "postgres", null);
    }

    @Test
    void standAloneRunStartsTheServerRehashesNamedRolesAndStopsIt() throws Throwable {
        Map<String, String> before = hashes();
        // The server is stopped so that the stand-alone tool has to start it itself.
        adapter().stopDB(url, "postgres", null);
        try {
            // The three bad calls cover no arguments, -sp with no value after it, and no super
            // user; each must exit with 1.
            assertTrue(runTool(1).contains("Arguments not supplied"));
            assertTrue(runTool(1, "-sU", "postgres", "-sp").contains("Arguments not supplied properly"));
            assertTrue(runTool(1, "dbuser", "dbuser123").contains("Super User credential should be supplied"));
            // A wrong password for one role makes the whole run exit with 1 and report the
            // server's authentication error.
            assertTrue(runTool(1, "-sU", "postgres", "-sp", SUPER_PASSWORD, "-a", PgAlgorithm.SCRAM, "postgres", SUPER_PASSWORD,
                    "dbuser", "wrong", "repluser", "repluser123").contains("password authentication failed for user \"dbuser\""));
            // Even a failed run stops the server it started.
            assertFalse(adapter().getDBInitializer().isServerStarted());
            // The server is restarted only to prove that the failed run changed no hash, then
            // stopped so the next run again starts from a stopped server.
            adapter().startDB(url, "postgres", null);
            assertEquals(before, hashes());
            adapter().stopDB(url, "postgres", null);

            runTool(0, "-sU", "postgres", "-sp", SUPER_PASSWORD, "-a", PgAlgorithm.SCRAM, "postgres", SUPER_PASSWORD,
                    "dbuser", "dbuser123", "repluser", "repluser123");
            assertFalse(adapter().getDBInitializer().isServerStarted());
        } finally {
            // Runs even when an assertion fails, so later tests and the stop in @AfterAll still
            // find a running server.
            adapter().startDB(url, "postgres", null);
        }
        // SCRAM hashes carry a random salt, so only their prefix can be checked, never equality
        // with a snapshot.
        hashes().values().forEach(hash -> assertTrue(hash.startsWith("SCRAM-SHA-256$"), hash));
        assertSettings(PgAlgorithm.SCRAM);
        ModifyPostgresAlgorithm.modifyAlgorithmForSystemUsers("postgres", SUPER_PASSWORD, PgAlgorithm.MD5);
        // MD5 hashes are deterministic (md5 over password and user name), so going back to MD5
        // reproduces exactly the snapshot taken at the start.
        assertEquals(before, hashes());
    }

    @Test
    void systemUsersMoveToScramWithTheSettingsAndBackToMd5ByDefault() throws Throwable {
        Map<String, String> before = hashes();
        ModifyPostgresAlgorithm.modifyAlgorithmForSystemUsers("postgres", SUPER_PASSWORD, PgAlgorithm.SCRAM);
        hashes().values().forEach(hash -> assertTrue(hash.startsWith("SCRAM-SHA-256$"), hash));
        assertSettings(PgAlgorithm.SCRAM);
        assertLogins();

        // An empty algorithm falls back to MD5, as the settings check below confirms.
        ModifyPostgresAlgorithm.modifyAlgorithmForSystemUsers("postgres", SUPER_PASSWORD, "");
        assertEquals(before, hashes());
        assertSettings(PgAlgorithm.MD5);
        assertLogins();
    }

    @Test
    void oneUserMovesToScramWhileSettingsWaitForEveryLoginRole() throws Throwable {
        Map<String, String> before = hashes();
        List<String> settings = settingFiles();
        // Only dbuser is rehashed; the settings files stay byte-for-byte the same because postgres
        // and repluser still hold MD5 hashes.
        ModifyPostgresAlgorithm.modifyAlgorithmForUser("postgres", SUPER_PASSWORD, "dbuser", "dbuser123", PgAlgorithm.SCRAM);
        assertTrue(hashes().get("dbuser").startsWith("SCRAM-SHA-256$"));
        assertEquals(before.get("postgres"), hashes().get("postgres"));
        assertEquals(settings, settingFiles());
        // The logins still succeed because PostgreSQL's md5 method also accepts a role whose
        // stored password is SCRAM.
        assertLogins();

        ModifyPostgresAlgorithm.modifyAlgorithmForUser("postgres", SUPER_PASSWORD, "dbuser", "dbuser123", PgAlgorithm.MD5);
        assertEquals(before, hashes());
    }

    @Test
    void hashesTakePostgresStoredForm() throws Exception {
        // The helper must produce exactly the string that PostgreSQL stored for dbuser.
        assertEquals(hashes().get("dbuser"), PgAlgorithm.getMD5Password("dbuser", "dbuser123"));
        String scram = PgAlgorithm.getScramPassword("repluser123");
        // PostgreSQL stores a value that is already in SCRAM form as given rather than hashing it
        // again, so the stored value must equal scram.
        alterPassword("repluser", scram);
        try {
            assertEquals(scram, hashes().get("repluser"));
            // A successful login proves that the generated SCRAM hash verifies repluser123.
            assertLogins();
        } finally {
            // Restores repluser's MD5 hash, so the snapshots taken by other tests still match.
            alterPassword("repluser", PgAlgorithm.getMD5Password("repluser", "repluser123"));
        }
    }

    @Test
    void refusesBadAlgorithmForeignAndUnbundledDatabases() {
        assertEquals("Invalid algorithm specified", assertThrows(IllegalArgumentException.class,
                () -> ModifyPostgresAlgorithm.modifyAlgorithmForUser("postgres", SUPER_PASSWORD, "dbuser", "dbuser123", "sha1")).getMessage());

        String dbHome = System.getProperty("db.home");
        // Pointing db.home at the server home rather than its PostgreSQL folder makes the database
        // count as not bundled; the old value is restored in finally.
        System.setProperty("db.home", home.toString());
        try {
            assertEquals("ModifyPostgresAlgorithm is supported for bundled DB only", assertThrows(UnsupportedOperationException.class,
                    () -> ModifyPostgresAlgorithm.modifyAlgorithmForSystemUsers("postgres", SUPER_PASSWORD, PgAlgorithm.MD5)).getMessage());
        } finally {
            System.setProperty("db.home", dbHome);
        }

        // This changes the shared adapter properties that every test reads, so the url is restored
        // in finally.
        adapter().getDBProps().setProperty("url", "jdbc:mysql://localhost/db");
        try {
            assertEquals("ModifyPostgresAlgorithm is applicable only for PostgreSQL databases", assertThrows(UnsupportedOperationException.class,
                    () -> ModifyPostgresAlgorithm.modifyAlgorithmForSystemUsers("postgres", SUPER_PASSWORD, PgAlgorithm.MD5)).getMessage());
        } finally {
            adapter().getDBProps().setProperty("url", url);
        }
    }

    @Test
    void refusesEmptyUnknownAndWrongCredentialsLeavingRolesAsTheyWere() throws Exception {
        Map<String, String> before = hashes();
        // An empty password is rejected with its own message before any role is touched.
        assertEquals("credentials cannot be null/empty", assertThrows(IllegalArgumentException.class,
                () -> ModifyPostgresAlgorithm.modifyAlgorithmForUser("postgres", SUPER_PASSWORD, "dbuser", "", PgAlgorithm.SCRAM)).getMessage());
        assertEquals("User :: nobody :: does not exist", assertThrows(Exception.class,
                () -> ModifyPostgresAlgorithm.modifyAlgorithmForUser("postgres", SUPER_PASSWORD, "nobody", "secret", PgAlgorithm.SCRAM)).getMessage());
        // A wrong password for an existing role comes out as an SQLException.
        assertThrows(SQLException.class,
                () -> ModifyPostgresAlgorithm.modifyAlgorithmForUser("postgres", SUPER_PASSWORD, "dbuser", "wrong", PgAlgorithm.SCRAM));
        // None of the three rejected calls may change any stored hash.
        assertEquals(before, hashes());
    }

    @Test
    void eachJobLogsInAsTheSuperUserItIsGiven() throws Throwable {
        // The second superuser shows that each job logs in with the credentials it is given.
        // Because admin can log in, it also appears in the hashes() snapshot below.
        execute("CREATE ROLE admin SUPERUSER LOGIN PASSWORD 'admin123'");
        try {
            Map<String, String> before = hashes();
            ModifyPostgresAlgorithm.modifyAlgorithmForUser("admin", "admin123", "dbuser", "dbuser123", PgAlgorithm.SCRAM);
            assertTrue(hashes().get("dbuser").startsWith("SCRAM-SHA-256$"));
            ModifyPostgresAlgorithm.modifyAlgorithmForSystemUsers("admin", "admin123", PgAlgorithm.MD5);
            assertEquals(before, hashes());
            adapter().stopDB(url, "postgres", null);
            try {
                // With no -a option the run still has to succeed and exit with 0.
                runTool(0, "-sU", "admin", "-sp", "admin123", "dbuser", "dbuser123");
            } finally {
                adapter().startDB(url, "postgres", null);
            }
        } finally {
            // Dropped in finally, so snapshots in other tests never include admin.
            execute("DROP ROLE admin");
        }
    }

    private static DBAdapter adapter() {
        return RelationalAPI.getInstance().getDBAdapter();
    }

    /** Runs the tool through the launcher in a child JVM, checks its exit code and gives its output. */
    private static String runTool(int exitCode, String... args) throws Exception {
        // The child runs on the same java binary and classpath; server.home has to be passed again
        // because it is a new JVM. Starter receives the tool's class name first, then the tool's
        // own arguments.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dserver.home=" + home, Starter.class.getName(), ModifyPostgresAlgorithm.class.getName()));
        command.addAll(List.of(args));
        // Standard error is merged into standard output, so expected messages are found whichever
        // stream they go to.
        Process tool = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot block on a full pipe.
        String output = new String(tool.getInputStream().readAllBytes());
        // On a wrong exit code the tool's output becomes the failure message.
        assertEquals(exitCode, tool.waitFor(), output);
        return output;
    }

    private static Map<String, String> hashes() throws SQLException {
        Map<String, String> hashes = new HashMap<>();
        // pg_authid is readable only by a superuser; rolcanlogin leaves out roles that cannot log
        // in. The map is keyed by role name.
        try (Connection connection = DriverManager.getConnection(url, "postgres", SUPER_PASSWORD);
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT rolname, rolpassword FROM pg_authid WHERE rolcanlogin")) {
            while (resultSet.next()) {
                hashes.put(resultSet.getString(1), resultSet.getString(2));
            }
        }
        return hashes;
    }

    private static void alterPassword(String role, String hash) throws SQLException {
        execute("ALTER ROLE " + role + " PASSWORD '" + hash + "'");
    }

    private static void execute(String sql) throws SQLException {
        // A fresh connection per statement, so each change is committed before the next check.
        try (Connection connection = DriverManager.getConnection(url, "postgres", SUPER_PASSWORD);
             Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    private static void assertLogins() throws SQLException {
        for (Map.Entry<String, String> login : LOGINS.entrySet()) {
            // Opening and closing a connection proves the password is accepted under the
            // authentication method currently in force.
            DriverManager.getConnection(url, login.getKey(), login.getValue()).close();
        }
    }

    private static List<String> settingFiles() throws IOException {
        // The fixed order lets two snapshots be compared with equals.
        return List.of(read(EXT_CONF), read(PG_HBA), read(DB_PARAMS));
    }

    private static void assertSettings(String algorithm) throws IOException {
        // The extension file must end with the setting line plus a newline. Every pg_hba.conf
        // line, blank or comment lines included, must end in the method (an empty file passes
        // allMatch). database_params.conf needs the exact authmode line.
        assertTrue(read(EXT_CONF).endsWith("password_encryption = " + algorithm + "\n"));
        assertTrue(read(PG_HBA).lines().allMatch(line -> line.endsWith(" " + algorithm)));
        assertTrue(read(DB_PARAMS).lines().anyMatch(line -> line.equals("db.default.authmode=" + algorithm)));
    }

    private static String read(String file) throws IOException {
        // Paths are resolved against the temporary server home.
        return Files.readString(home.resolve(file));
    }
}
