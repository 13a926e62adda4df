/*
 * Runnable demonstration of PowerUtils with Robolectric standing in for the device. It registers
 * printing listeners, changes the shadowed thermal status and power save mode, prints every
 * getter, then removes both listeners.
 */
package com.dorvador.thermalstate;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

/** Plays the game's part: Robolectric is the phone. Run with mvn -q test -Dtest=ThermalStateExample */
@RunWith(RobolectricTestRunner.class)
public class ThermalStateExample {

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowPowerManager phone = shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE));

        PowerUtils powerUtils = new PowerUtils();
        // Init runs first, so the getters printed below read the shadowed device rather than the
        // defaults PowerUtilsTest sees before Init.
        powerUtils.Init(context);
        powerUtils.AddThermalListener(status -> System.out.println("thermal status changed: " + status));
        powerUtils.AddPowerSaveModeListener(on -> System.out.println("power save mode changed: " + on));

        phone.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_MODERATE);
        phone.setIsPowerSaveMode(true);
        // The power save change is sent as the system broadcast and the main looper is idled, so
        // the power save listener can print before the readings below.
        context.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        ShadowLooper.idleMainLooper();

        System.out.println("thermal status: " + powerUtils.GetCurrentThermalStatus());
        System.out.println("power save mode: " + powerUtils.IsPowerSaveMode());
        System.out.println("location power save mode: " + powerUtils.GetLocationPowerSaveMode());
        System.out.println("device idle: " + powerUtils.IsDeviceIdle());
        System.out.println("interactive: " + powerUtils.IsInteractive());
        System.out.println("ignoring battery optimizations: "
                + powerUtils.isIgnoringBatteryOptimizations(context.getPackageName()));

        // Each remove takes no argument, since PowerUtils keeps one listener of each kind, as
        // PowerUtilsTest checks.
        powerUtils.RemoveThermalListener();
        powerUtils.RemovePowerSaveModeListener();
    }
}
