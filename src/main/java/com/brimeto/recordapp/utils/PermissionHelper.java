/*
 * Runs a runtime permission request for one activity, with the PermissionInterface supplying the
 * permissions and request code and receiving the outcome. requestPermissions asks only for the
 * ones still denied, or reports success at once. The system's answer must then be passed to
 * requestPermissionsResult, which matches the request code and reports success or failure.
 */
package com.brimeto.recordapp.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

/**
 * 权限申请帮助类
 */
public class PermissionHelper {

    private Activity mActivity;
    private PermissionInterface mPermissionInterface;

    public PermissionHelper(@NonNull Activity activity, @NonNull PermissionInterface permissionInterface) {
        mActivity = activity;
        mPermissionInterface = permissionInterface;
    }

    // 申请尚未授予的权限，全部已授予时直接回调成功
    public void requestPermissions() {
        String[] requestPermissions = PermissionUtil
                .getDeniedPermissions(mActivity, mPermissionInterface.getPermissions());
        // getDeniedPermissions gives null both when everything is granted and below Android 6.0,
        // so either case reports success without showing a prompt.
        if (requestPermissions == null || requestPermissions.length <= 0) {
            mPermissionInterface.requestPermissionsSuccess();
        } else {
            // No callback comes from here; the outcome arrives later through
            // requestPermissionsResult.
            PermissionUtil.requestPermissions(mActivity, requestPermissions
                    , mPermissionInterface.getPermissionsRequestCode());
        }
    }

    /**
     * Returns true only for this helper's request code. Success needs results with no
     * PERMISSION_DENIED entry; empty results mean the request was interrupted, which counts as a
     * failure.
     */
    public boolean requestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                            @NonNull int[] grantResults) {
        if (requestCode == mPermissionInterface.getPermissionsRequestCode()) {
            boolean allSuccess = grantResults.length > 0;
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_DENIED) {
                    allSuccess = false;
                    break;
                }
            }
            if (allSuccess) {
                mPermissionInterface.requestPermissionsSuccess();
            } else {
                mPermissionInterface.requestPermissionsFail();
            }
            return true;
        }
        return false;
    }
}
