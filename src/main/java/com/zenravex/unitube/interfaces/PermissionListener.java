/*
 * Callback reporting which permissions a request granted or denied.
 */
package com.zenravex.unitube.interfaces;

import java.util.List;

public interface PermissionListener {
    void onGranted();

    void onGranted(List<String> grantedPermission);

    void onDenied(List<String> deniedPermission);
}
