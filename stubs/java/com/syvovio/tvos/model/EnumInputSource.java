/*
 * Stand-in for the vendor TV SDK (the TV's middleware, a device): the TV's input sources.
 */
package com.syvovio.tvos.model;

public enum EnumInputSource {
    E_INPUT_SOURCE_ATV,
    E_INPUT_SOURCE_DTV,
    E_INPUT_SOURCE_VGA,
    E_INPUT_SOURCE_HDMI1,
    E_INPUT_SOURCE_HDMI2,
    E_INPUT_SOURCE_HDMI3,
    E_INPUT_SOURCE_HDMI4,
}
