/*
 * Stands in for the listener of the runtime-permission library the app imports, which no package
 * registry serves. It is a small stand-in written from the app's calls.
 */
package com.mylhyl.acp;

import java.util.List;

public interface AcpListener {

    void onGranted();

    void onDenied(List<String> permissions);
}
