package com.galbevo.iot.model.hardware;

/**
 * Plain subclass of HardwareBasic with no state of its own; constructors only delegate.
 */
public class RelayState extends HardwareBasic {

    public RelayState() {
        super();
    }

    public RelayState(HardwareBasic hw) {
        super(hw);
    }
}
