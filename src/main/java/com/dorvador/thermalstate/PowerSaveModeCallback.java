/*
 * Single-method callback that receives the power save mode as a boolean.
 */
package com.dorvador.thermalstate;

public interface PowerSaveModeCallback {
    void onPowerSaveModeChanged(boolean isPowerSaveMode);
}
