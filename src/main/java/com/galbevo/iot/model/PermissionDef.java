/*
 * Permission levels as bit flags.
 */
package com.galbevo.iot.model;

public interface PermissionDef {
    /**
     * owner
     */
    int OWNER = 0xFFFF;

    /**
     * 允许查看
     */
    int VIEW = 1;

    /**
     * 允许控制
     */
    int CONTROL = 1 << 1;

    /**
     * 允许编辑
     */
    int EDIT = 1 << 2;

}
