/*
 * Base model for one hardware point: the annotated fields are read and written by Gson, and extend
 * carries a JSON string that parseExtend turns into extendMap and a Tag list. Live readings such
 * as unit, value and switch state are transient and change only through the update methods, each
 * of which pings the single registered listener via notifyUpdate. Subclasses wrap a base instance
 * with the copy constructor, which shares the map and list rather than cloning them.
 */
package com.galbevo.iot.model.hardware;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.google.gson.annotations.SerializedName;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HardwareBasic {
    @SerializedName("gid")
    public int id;
    @SerializedName("devId")
    public int devId;
    @SerializedName("type")
    public int type;
    /**
     * Gson accepts either "addr" or "address" when reading, but always writes "addr".
     */
    @SerializedName(value = "addr", alternate = {"address"})
    public String address;
    @SerializedName("name")
    public String name;
    @SerializedName("extend")
    public String extend;

    /**
     * Derived from extend; edits made here by addTag or subclass setters are not written back into
     * extend.
     */
    public transient Map<String, Object> extendMap;
    public transient List<Tag> tags;

    private transient boolean switchOn;
    private transient String unit;
    private transient float value;

    /**
     * Held weakly so this object does not keep the listener alive; registering again replaces the
     * previous listener.
     */
    private transient WeakReference<DataUpdateListener> wrListener;

    public void registerForUpdate(DataUpdateListener listener) {
        wrListener = new WeakReference<>(listener);
    }

    public void notifyUpdate() {
        if (wrListener != null) {
            DataUpdateListener listener = wrListener.get();
            if (listener != null) {
                listener.onDataUpdate();
            }
        }
    }

    /**
     * A null extend leaves the map and tags as they were. A parse failure is printed and keeps the
     * previous extendMap. Tags are rebuilt from the toString of the "tags" entry.
     */
    public void parseExtend() {
        if (extend == null) return;
        try {
            extendMap = JSON.parseObject(extend);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (extendMap == null) {
            extendMap = new HashMap<>();
        }
        if (extendMap.containsKey("tags")) {
            tags = JSON.parseArray(extendMap.get("tags").toString(), Tag.class);
        } else {
            tags = new ArrayList<>();
        }
    }

    public HardwareBasic() {
        extendMap = new HashMap<>();
        tags = new ArrayList<>();
    }

    /**
     * The map and list are the same objects as those in hw, so a change made through either
     * instance shows in both.
     */
    public HardwareBasic(HardwareBasic hw) {
        this.id = hw.id;
        this.devId = hw.devId;
        this.type = hw.type;
        this.address = hw.address;
        this.name = hw.name;
        this.extendMap = hw.extendMap;
        this.tags = hw.tags;
        this.extend = hw.extend;
        if (extendMap == null) {
            extendMap = new HashMap<>();
        }
        if (tags == null) {
            tags = new ArrayList<>();
        }
    }

    public float value() {
        return value;
    }

    public String unit() {
        return unit;
    }

    public void update(String unit, float value) {
        this.unit = unit;
        this.value = value;
        notifyUpdate();
    }

    public void update(boolean switchOn) {
        this.switchOn = switchOn;
        notifyUpdate();
    }

    /**
     * Returns null if a tag with that name already exists, with two nulls counting as equal.
     * Otherwise the list is emptied and holds only the new tag, and that list object is stored in
     * extendMap under "tags".
     */
    public Tag addTag(String tag, int idx) {
        for (Tag t : tags) {
            if (TextUtils.equals(tag, t.name)) {
                return null;
            }
        }
        tags.clear();
        Tag t = new Tag();
        t.name = tag;
        t.hwOrder = idx;
        tags.add(t);
        extendMap.put("tags", tags);
        return t;
    }

    public boolean switchOn() {
        return switchOn;
    }

    public static class Tag {
        public String name;
        public int hwOrder;
    }

    public interface DataUpdateListener {
        void onDataUpdate();
    }
}
