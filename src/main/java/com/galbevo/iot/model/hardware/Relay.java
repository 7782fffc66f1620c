/*
 * Relay that reads actionType and delay from extendMap when it is copied or re-parsed, and writes
 * them back through its setters. Only Integer entries are taken; any other value leaves the field
 * as it was, zero by default.
 */
package com.galbevo.iot.model.hardware;

public class Relay extends HardwareBasic {

    public transient int actionType;
    public transient int delay;

    public Relay() {
        super();
    }

    /**
     * extendMap here is hw's own map, so any values already parsed on hw are read directly.
     */
    public Relay(HardwareBasic hw) {
        super(hw);

        Object ret = extendMap.get("actionType");
        if (ret instanceof Integer) {
            actionType = (int) ret;
        }
        ret = extendMap.get("delay");
        if (ret instanceof Integer) {
            delay = (int) ret;
        }
    }

    @Override
    public void parseExtend() {
        super.parseExtend();
        Object ret = extendMap.get("actionType");
        if (ret instanceof Integer) {
            actionType = (int) ret;
        }
        ret = extendMap.get("delay");
        if (ret instanceof Integer) {
            delay = (int) ret;
        }
    }

    /**
     * Keeps the field and extendMap in step; the map is shared with any instance this relay was
     * copied from.
     */
    public void setActionType(int actionType) {
        this.actionType = actionType;
        extendMap.put("actionType", actionType);
    }

    public void setDelay(int delay) {
        this.delay = delay;
        extendMap.put("delay", delay);
    }
}
