/*
 * Thermostat with public, non-transient fields; its int unit is a separate field from
 * HardwareBasic's private String unit.
 */
package com.galbevo.iot.model.hardware;

public class Thermostat extends HardwareBasic {

    public float temperature;
    public int unit;
    public float settingValue;

    public Thermostat() {
        super();
    }

    public Thermostat(HardwareBasic hw) {
        super(hw);
    }
}
