// Stand-in for the application framework's file utilities.
package com.zoho.framework.utils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

/**
 * FileReader decodes the file in the platform's default charset.
 */
public final class FileUtils {

    public static Properties readPropertyFile(File file) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = new FileReader(file)) {
            properties.load(reader);
        }
        return properties;
    }
}
