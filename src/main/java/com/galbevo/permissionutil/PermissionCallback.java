/*
 * A single-method callback that carries the grant outcome and is Serializable.
 */
package com.galbevo.permissionutil;

import java.io.Serializable;

/**
 * 权限申请结果回调
 */
public interface PermissionCallback extends Serializable {
    void onPermissionGranted(boolean isGranted);
}
