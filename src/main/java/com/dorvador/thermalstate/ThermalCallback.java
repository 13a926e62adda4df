/*
 * Single-method callback receiving an int thermal status, such as
 * PowerManager.THERMAL_STATUS_MODERATE.
 */
package com.dorvador.thermalstate;

public interface ThermalCallback {
    void onThermalStatusChanged(int status);
}
