/*
 * Holds the callback interfaces. ProfilePrepare reports loading progress through
 * FileReaderListener, and ProfilePriorityArrangement hands its ordered server list to
 * ResultListener.Done.
 */
package com.lansania.moonvpn.tools;

import java.util.List;

public class interfaces {
    public interface ResultListener {
        void Done(List<String> result);
    }

    public interface OpenVPNListener {
        void onNewState(String state);
        void SecondTimeOut();
        void TimeUP();
        void onAdToShow();
    }

    public interface FileReaderListener {
        void OVPNFileDownloadFinish();
        void OVPNFileDecrypting();
        void OnOVPNFileReaderResult(String[] result);
        void OVPNFileTimeout();
        void OVPNFileNotLoadedYet();
    }
}
