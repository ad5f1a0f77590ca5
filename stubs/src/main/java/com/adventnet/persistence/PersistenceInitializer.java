// Stand-in for the application framework's start of persistence: reads database_params.conf and
// sets RelationalAPI over an adapter that holds its properties.
package com.adventnet.persistence;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.zoho.framework.utils.FileUtils;

import java.io.File;
import java.io.IOException;

public final class PersistenceInitializer {

    private static String dbParamsFilePath;

    public static void initializeRelationalAPI(String confDir) throws IOException {
        dbParamsFilePath = confDir + File.separator + "database_params.conf";
        RelationalAPI.initialize(new DBAdapter(FileUtils.readPropertyFile(new File(dbParamsFilePath))));
    }

    public static String getDBParamsFilePath() {
        return dbParamsFilePath;
    }
}
