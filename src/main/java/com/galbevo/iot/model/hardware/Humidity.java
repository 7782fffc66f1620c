/*
 * Plain subclass of HardwareBasic with no state of its own; constructors only delegate.
 */
package com.galbevo.iot.model.hardware;

public class Humidity extends HardwareBasic {

    public Humidity() {
        super();
    }

    public Humidity(HardwareBasic hw) {
        super(hw);
    }
}
