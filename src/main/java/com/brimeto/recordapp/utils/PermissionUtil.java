/*
 * Static wrappers around the Android 6.0 runtime permission APIs that treat older versions as
 * having every permission granted at install time.
 */
package com.brimeto.recordapp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;

/**
 * 兼容6.0检查权限
 */
public class PermissionUtil {
    // 检测Android版本
    // 权限是否存在

    public static boolean hasPermission(Context context, String permission){
        // Below Android 6.0 the check is skipped and every permission counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            int isGranted = context.checkSelfPermission(permission);
            return isGranted == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    // 申请权限
    public static void requestPermissions(Activity activity,
                                          String[] permissions, int requestCode) {
        // Below Android 6.0 no request is made and no result callback follows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            activity.requestPermissions(permissions, requestCode);
        }
    }

    // 获取没有赋予的权限列表
    public static String[] getDeniedPermissions(Context context, String[] permissions){
        // Returns null, never an empty array, when nothing is denied or the version is below 6.0;
        // for example, two permissions with one granted give a one-element array.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            ArrayList<String> deniedPermissions = new ArrayList<>();
            for (String permission: permissions) {
                int isGranted = context.checkSelfPermission(permission);
                if (isGranted != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissions.add(permission);
                }
            }
            if (deniedPermissions.size() > 0) {
                return deniedPermissions.toArray(new String[deniedPermissions.size()]);
            }
        }
        return null;
    }
}
