/*
 * Holds two enums: connection states, and whether configs are downloaded or loaded from storage.
 */
package com.lansania.moonvpn.tools;

public class enums {
    public enum MainState {
        CONNECTING,
        CONNECTED,
        DISCONNECTED
    }

    public enum StreamJob {
        DOWNLOAD,
        LOAD_FROM_STORAGE
    }

}
