// Stand-in for the application framework's PostgreSQL settings: the authentication method of the
// bundled server's pg_hba.conf.
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.DBInitializer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

public final class PostgresConfUtil {

    /** Sets the method of each md5 or scram-sha-256 line of pg_hba.conf to mode; reloads a running server when asked. */
    public static void changeAuthMode(String mode, boolean reload) throws IOException {
        Path hba = Path.of(System.getProperty("db.home"), "data", "pg_hba.conf");
        List<String> lines = Files.readAllLines(hba).stream()
                .map(line -> line.trim().startsWith("#") ? line : line.replaceAll("(?<=\\s)(md5|scram-sha-256)(?=\\s|$)", mode))
                .collect(Collectors.toList());
        Files.write(hba, lines);
        if (reload && new DBInitializer().isServerStarted()) {
            DBInitializer.runPgCtl("reload");
        }
    }
}
