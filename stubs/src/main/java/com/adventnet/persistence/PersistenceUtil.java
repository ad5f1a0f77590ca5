// Stand-in for the application framework's persistence utilities. The framework keeps the passwords
// of database_params.conf encrypted; this stand-in keeps them plain, so its password provider hands
// the stored value back as it is.
package com.adventnet.persistence;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

public final class PersistenceUtil {

    public interface DBPasswordProvider {
        String getPassword(String storedPassword);
    }

    public static DBPasswordProvider getDBPasswordProvider(String dbType) {
        return storedPassword -> storedPassword;
    }

    /** Sets key=value in database_params.conf: the key's line is replaced when present, else appended. */
    public static void addKeyInDBConf(String key, String value) throws IOException {
        Path file = Path.of(PersistenceInitializer.getDBParamsFilePath());
        String entry = key + "=" + value;
        List<String> lines = Files.readAllLines(file).stream()
                .map(line -> isKeyLine(line, key) ? entry : line)
                .collect(Collectors.toList());
        if (!lines.contains(entry)) {
            lines.add(entry);
        }
        Files.write(file, lines);
    }

    public static void removeKeyInDBConf(String key) throws IOException {
        Path file = Path.of(PersistenceInitializer.getDBParamsFilePath());
        List<String> lines = Files.readAllLines(file);
        lines.removeIf(line -> isKeyLine(line, key));
        Files.write(file, lines);
    }

    private static boolean isKeyLine(String line, String key) {
        return line.split("=", 2)[0].trim().equals(key);
    }
}
