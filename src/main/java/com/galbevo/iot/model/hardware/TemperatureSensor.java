/*
 * Sensor whose set point is stored in extendMap under "setting_temperature"; settingTemperature
 * stays null until it is found there or set.
 */
package com.galbevo.iot.model.hardware;

public class TemperatureSensor extends HardwareBasic {

    public transient Float settingTemperature;

    public TemperatureSensor() {
        super();
    }

    public TemperatureSensor(HardwareBasic hw) {
        super(hw);
        Object o = extendMap.get("setting_temperature");
        // Any Number is accepted, so an Integer 22 becomes 22.0f.
        if (o instanceof Number) settingTemperature = ((Number) o).floatValue();
    }

    /**
     * Updates the field and the map, then notifies the listener.
     */
    public void setSettingTemperature(float setting) {
        this.settingTemperature = setting;
        extendMap.put("setting_temperature", setting);
        notifyUpdate();
    }
}
