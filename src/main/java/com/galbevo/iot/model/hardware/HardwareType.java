/*
 * Integer codes for hardware types (1-3) and relay sub-types (1-4); these two numbering spaces
 * overlap.
 */
package com.galbevo.iot.model.hardware;

public interface HardwareType {
    int RELAY = 1;
    int RELAY_STATE = 2;
    int DIGITAL_VALUE = 3;

    int SUB_TYPE_RELAY_COMMON = 1;
    int SUB_TYPE_RELAY_DIANDONG = 2;
    int SUB_TYPE_RELAY_DELAY = 3;

    int SUB_TYPE_RELAY_COMBIINED = 4;
}
