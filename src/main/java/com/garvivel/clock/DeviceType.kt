/*
 * Three device kinds with no data or behaviour attached.
 */
package com.garvivel.clock

enum class DeviceType {
    PHONE,
    TABLET,
    COMPUTER
}
