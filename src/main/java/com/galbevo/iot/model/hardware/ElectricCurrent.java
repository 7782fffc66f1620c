/*
 * Plain subclass of HardwareBasic with no state of its own; both constructors simply delegate.
 */
package com.galbevo.iot.model.hardware;

public class ElectricCurrent extends HardwareBasic {

    public ElectricCurrent() {
        super();
    }

    public ElectricCurrent(HardwareBasic hw) {
        super(hw);
    }
}
