/*
 * Callbacks a PermissionHelper uses to get permissions and a request code, and to report results.
 */
package com.brimeto.recordapp.utils;

/**
 * 权限申请回调接口
 * */
public interface PermissionInterface {

    int getPermissionsRequestCode();

    /**
     * 获取请求权限
     */
    String[] getPermissions();

    void requestPermissionsSuccess();

    void requestPermissionsFail();
}
