// Stand-in for the application framework: a tool that the framework's launcher starts on its own.
package com.adventnet.persistence;

public interface StandAlone {

    void runStandAlone(String... args);
}
