/*
 * Wraps the Android PowerManager so a caller can read power and thermal state and subscribe to
 * thermal and power-save changes. Init must run first: until then the manager is null and every
 * query returns its fallback value. Each listener slot holds one registration at a time, so adding
 * again replaces the earlier one. Calls to platform APIs are gated on the SDK level and otherwise
 * return the same fallbacks.
 */
package com.dorvador.thermalstate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;

public class PowerUtils {

    /**
     * Stays null until Init; each query and the listener adds check it and fall back instead of
     * failing.
     */
    private PowerManager powerManager;
    private Context context;
    /**
     * Kept so the exact instance passed to the platform can later be removed; a new instance would
     * not match.
     */
    private PowerManager.OnThermalStatusChangedListener thermalStatusListener = null;
    /**
     * Doubles as the flag that powerSaverChangeReceiver is registered; both the add and remove
     * paths unregister only when this is non-null.
     */
    private PowerSaveModeCallback powerSaveModeCallback = null;
    private BroadcastReceiver powerSaverChangeReceiver;

    /**
     * The stored context registers and unregisters the power-save receiver, so both calls go
     * through the same context.
     */
    public void Init(Context context) {
        this.context = context;
        this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    public void AddThermalListener(ThermalCallback callback) {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            if (powerManager != null) {
                // Removing the earlier listener first means a second Add leaves only the newest
                // callback firing, not both.
                if (thermalStatusListener != null) {
                    powerManager.removeThermalStatusListener(thermalStatusListener);
                    thermalStatusListener = null;
                }
                thermalStatusListener = new PowerManager.OnThermalStatusChangedListener() {
                    @Override
                    public void onThermalStatusChanged(int status) {
                        callback.onThermalStatusChanged(status);
                    }
                };

                powerManager.addThermalStatusListener(thermalStatusListener);
            }
        }
    }
    /**
     * Does nothing below Q, before Init, or when no listener is held, so repeated calls are
     * harmless.
     */
    public void RemoveThermalListener() {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            if (powerManager != null) {
                if (thermalStatusListener != null) {
                    powerManager.removeThermalStatusListener(thermalStatusListener);
                    thermalStatusListener = null;
                }
            }
        }
    }


    public void AddPowerSaveModeListener(PowerSaveModeCallback powerSaveModeCallback) {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            if (powerManager != null) {
                // Drop a receiver left from an earlier call so it does not leak.
                if (this.powerSaveModeCallback != null) {
                    context.unregisterReceiver(powerSaverChangeReceiver);
                }
                this.powerSaveModeCallback = powerSaveModeCallback;

                powerSaverChangeReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // The broadcast carries no mode, so the current value is read from the
                        // manager when the broadcast arrives.
                        PowerUtils.this.powerSaveModeCallback.onPowerSaveModeChanged(powerManager.isPowerSaveMode());
                    }
                };

                IntentFilter filter = new IntentFilter();
                filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
                context.registerReceiver(powerSaverChangeReceiver, filter);
            }
        }
    }


    /**
     * Nulling the callback afterward stops a second call from unregistering the same receiver
     * again, which the platform rejects with an IllegalArgumentException.
     */
    public void RemovePowerSaveModeListener() {
        if (powerSaveModeCallback != null) {
            context.unregisterReceiver(powerSaverChangeReceiver);
            powerSaveModeCallback = null;
        }
    }

    public int GetCurrentThermalStatus() {
        // Below Q or before Init this fallback is returned, which looks the same as a real reading
        // of no thermal pressure.
        int currentThermalStatus = PowerManager.THERMAL_STATUS_NONE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (powerManager != null) {
                currentThermalStatus =  powerManager.getCurrentThermalStatus();
            }

        }
        return currentThermalStatus;
    }

    public int GetLocationPowerSaveMode() {
        // Returned below P or before Init.
        int locationPowerSaveMode = PowerManager.LOCATION_MODE_NO_CHANGE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (powerManager != null) {
                locationPowerSaveMode = powerManager.getLocationPowerSaveMode();
            }
        }
        return locationPowerSaveMode;
    }

    public float GetThermalHeadroom(int forecastSeconds) {
        // forecastSeconds goes straight to the platform; below R or before Init the result is 0.0f
        // whatever the forecast.
        float thermalHeadroom = 0.0f;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (powerManager != null) {
                thermalHeadroom = powerManager.getThermalHeadroom(forecastSeconds);
            }
        }
        return thermalHeadroom;
    }

    public boolean IsDeviceIdle() {
        // Reads as not idle before Init.
        boolean isDeviceIdle = false;
        if (powerManager != null) {
                isDeviceIdle = powerManager.isDeviceIdleMode();
        }
        return isDeviceIdle;
    }

    public boolean isIgnoringBatteryOptimizations(String packageName) {
        // packageName is passed through unchanged; false is returned before Init.
        boolean ignoringBatteryOptimizations = false;
        if (powerManager != null) {
            ignoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(packageName);
        }
        return ignoringBatteryOptimizations;
    }

    public boolean IsInteractive() {
        boolean isInteractive = false;
        if (powerManager != null) {
            isInteractive = powerManager.isInteractive();
        }
        return isInteractive;
    }

    public boolean IsPowerSaveMode() {
        boolean isPowerSaveMode = false;
        if (powerManager != null) {
            isPowerSaveMode = powerManager.isPowerSaveMode();
        }
        return isPowerSaveMode;
    }
}
