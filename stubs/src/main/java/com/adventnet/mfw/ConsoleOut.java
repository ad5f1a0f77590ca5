// Stand-in for the application framework's console: standard output.
package com.adventnet.mfw;

public final class ConsoleOut {

    public static void println(String message) {
        System.out.println(message);
    }
}
