// Stand-in for the application framework's database initializer: runs the bundled server's
// <db.home>/bin/pg_ctl on <db.home>/data. PostgreSQL refuses root, so under root pg_ctl runs as the
// owner of the data folder.
package com.adventnet.db.adapter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DBInitializer {

    public boolean isServerStarted() throws IOException {
        return pgCtl("status") == 0;
    }

    /** Runs pg_ctl with the given arguments and fails when pg_ctl does. */
    public static void runPgCtl(String... args) throws IOException {
        if (pgCtl(args) != 0) {
            throw new IOException("pg_ctl " + String.join(" ", args) + " failed");
        }
    }

    private static int pgCtl(String... args) throws IOException {
        File data = new File(System.getProperty("db.home"), "data");
        List<String> command = new ArrayList<>();
        if ("root".equals(System.getProperty("user.name"))) {
            command.addAll(List.of("runuser", "-u", Files.getOwner(data.toPath()).getName(), "--"));
        }
        command.addAll(List.of(new File(data.getParentFile(), "bin" + File.separator + "pg_ctl").getPath(), "-w", "-D", data.getPath()));
        command.addAll(Arrays.asList(args));
        try {
            return new ProcessBuilder(command).directory(data).inheritIO().start().waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }
}
