/*
 * Holds a display name, an explanation text and the varargs permission names it covers, and is
 * Serializable.
 */
package com.galbevo.permissionutil;

import java.io.Serializable;

public class ExplainBean implements Serializable {
    public String name;
    public String explain;
    public String[] permissions;

    public ExplainBean(String name, String explain, String... permissions) {
        this.name = name;
        this.explain = explain;
        this.permissions = permissions;
    }
}
