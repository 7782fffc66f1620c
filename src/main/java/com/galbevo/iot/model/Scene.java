/*
 * Scene record with ID, group ID, name and intro, mapped from JSON.
 */
package com.galbevo.iot.model;

import com.google.gson.annotations.SerializedName;

/**
 * 场景信息
 */
public class Scene {
    @SerializedName("id")
    public int id;

    @SerializedName("gid")
    public int gid;

    @SerializedName("name")
    public String name;

    @SerializedName("intro")
    public String intro;

    public Scene() {

    }

    /**
     * Copy constructor. With a null argument, the fields keep their defaults (0 and null).
     */
    public Scene(Scene another) {
        if (another == null) {
            return;
        }
        this.id = another.id;
        this.gid = another.gid;
        this.name = another.name;
        this.intro = another.intro;
    }
}
