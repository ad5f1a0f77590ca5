// Stand-in for the application framework's resources: the server home given by -Dserver.home.
package com.adventnet.persistence.internal;

public final class AppResources {

    public static final String SERVER_HOME = System.getProperty("server.home");
}
