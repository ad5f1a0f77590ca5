// Stand-in for the application framework's launcher: main creates the StandAlone class named by its
// first argument and runs it with the remaining arguments; loadSystemProperties loads
// <server.home>/conf/system_properties.conf (key=value lines) into the system properties.
package com.adventnet.mfw;

import com.adventnet.persistence.StandAlone;
import com.zoho.framework.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public final class Starter {

    public static void main(String[] args) throws Exception {
        StandAlone tool = (StandAlone) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        tool.runStandAlone(Arrays.copyOfRange(args, 1, args.length));
    }

    public static void loadSystemProperties() throws IOException {
        File file = new File(System.getProperty("server.home"), "conf" + File.separator + "system_properties.conf");
        if (file.exists()) {
            System.getProperties().putAll(FileUtils.readPropertyFile(file));
        }
    }
}
