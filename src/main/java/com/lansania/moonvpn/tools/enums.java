package com.lansania.moonvpn.tools;

public class enums {
    public enum MainState {
        CONNECTING,
        CONNECTED,
        DISCONNECTED
    }

    public enum StreamJop {
        DOWNLOAD,
        LOAD_FROM_STORAGE
    }

}
