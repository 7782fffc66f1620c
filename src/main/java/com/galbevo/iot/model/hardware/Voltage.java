package com.galbevo.iot.model.hardware;

/**
 * Plain subclass of HardwareBasic with no state of its own; constructors only delegate.
 */
public class Voltage extends HardwareBasic {

    public Voltage() {
        super();
    }

    public Voltage(HardwareBasic hw) {
        super(hw);
    }
}
