/*
 * Robolectric tests for PowerUtils that treat a shadowed PowerManager as the device and check what
 * PowerUtils reads and reports. Each test sets device state through the shadow, registers
 * listeners where needed, calls Init with the application context, then asserts on the getters or
 * on lists the listeners appended to. Power save changes go through a system broadcast and a main
 * looper idle before a listener can see them.
 */
package com.dorvador.thermalstate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PowerUtilsTest {

    /**
     * JUnit builds a new instance of this class for each test method, so every test starts with an
     * uninitialised PowerUtils.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    /**
     * Shadow of the real system PowerManager; setting values on it is how the tests change what
     * the device reports.
     */
    private final ShadowPowerManager phone = shadowOf(powerManager);
    private final PowerUtils powerUtils = new PowerUtils();

    /**
     * Mirrors a real mode switch: update the shadow flag, send the system broadcast, then drain
     * the main looper so queued broadcast delivery runs before the caller continues.
     */
    private void changePowerSaveMode(boolean on) {
        phone.setIsPowerSaveMode(on);
        context.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void initBindsToThePowerManager() {
        List<Integer> statuses = new ArrayList<>();
        phone.setIsPowerSaveMode(true);
        // Listener calls made before Init must not throw; the thermal listener is removed again,
        // so the later SEVERE status is not expected to reach it.
        powerUtils.AddThermalListener(statuses::add);
        powerUtils.AddPowerSaveModeListener(mode -> { });
        powerUtils.RemoveThermalListener();
        phone.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        // Before Init the getters are expected to ignore the device: false despite the shadow's
        // true, status 0 rather than SEVERE, and headroom 0.0f.
        assertFalse(powerUtils.IsPowerSaveMode());
        assertEquals(0, powerUtils.GetCurrentThermalStatus());
        assertEquals(0.0f, powerUtils.GetThermalHeadroom(10), 0.0f);
        assertTrue(statuses.isEmpty());

        // After Init the same getters read the shadow, so both values set earlier now show
        // through.
        powerUtils.Init(context);
        assertTrue(powerUtils.IsPowerSaveMode());
        assertEquals(PowerManager.THERMAL_STATUS_SEVERE, powerUtils.GetCurrentThermalStatus());
    }

    @Test
    public void thermalListenerIsReplacedAndRemoved() {
        List<Integer> first = new ArrayList<>();
        List<Integer> second = new ArrayList<>();
        powerUtils.Init(context);
        powerUtils.AddThermalListener(first::add);
        // Adding a second thermal listener is expected to replace the first, which therefore
        // records nothing.
        powerUtils.AddThermalListener(second::add);
        phone.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_MODERATE);
        powerUtils.RemoveThermalListener();
        // CRITICAL is set after removal, so MODERATE is the only status the second listener
        // records.
        phone.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_CRITICAL);
        ShadowLooper.idleMainLooper();
        assertTrue(first.isEmpty());
        assertEquals(List.of(PowerManager.THERMAL_STATUS_MODERATE), second);
    }

    @Test
    public void powerSaveModeListenerIsReplacedAndRemovedOnce() {
        List<Boolean> first = new ArrayList<>();
        List<Boolean> second = new ArrayList<>();
        powerUtils.Init(context);
        powerUtils.AddPowerSaveModeListener(first::add);
        powerUtils.AddPowerSaveModeListener(second::add);
        changePowerSaveMode(true);
        // The second removal runs with no listener registered and must not throw.
        powerUtils.RemovePowerSaveModeListener();
        powerUtils.RemovePowerSaveModeListener();
        // The switch back to false happens after removal, so the second list holds only true.
        changePowerSaveMode(false);
        assertTrue(first.isEmpty());
        assertEquals(List.of(true), second);
    }

    @Test
    public void thermalReadingsComeFromTheDevice() throws Exception {
        // The test swaps PowerManager's private mThermalService field for a dynamic proxy of the
        // hidden IThermalService interface, so headroom queries return a value the test controls.
        Class<?> thermalService = Class.forName("android.os.IThermalService");
        Field field = PowerManager.class.getDeclaredField("mThermalService");
        field.setAccessible(true);
        // The proxy answers getThermalHeadroom with its int argument divided by 100, so a request
        // for 30 yields 0.3f; every other method returns null.
        field.set(powerManager, Proxy.newProxyInstance(thermalService.getClassLoader(),
                new Class<?>[] {thermalService},
                (proxy, method, args) -> method.getName().equals("getThermalHeadroom") ? (Integer) args[0] / 100f : null));
        phone.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_LIGHT);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        powerUtils.Init(context);
        assertEquals(PowerManager.THERMAL_STATUS_LIGHT, powerUtils.GetCurrentThermalStatus());
        // GetThermalHeadroom(30) must pass 30 through to the proxy unchanged for 0.3f to come
        // back, within 0.0001f.
        assertEquals(0.3f, powerUtils.GetThermalHeadroom(30), 0.0001f);
    }

    @Test
    public void powerReadingsComeFromTheDevice() {
        phone.setIsPowerSaveMode(true);
        phone.setLocationPowerSaveMode(PowerManager.LOCATION_MODE_GPS_DISABLED_WHEN_SCREEN_OFF);
        phone.setIsDeviceIdleMode(true);
        phone.setIsInteractive(false);
        // Only this app's package is marked as ignoring battery optimizations, so the other
        // package name checks the false result.
        phone.setIgnoringBatteryOptimizations(context.getPackageName(), true);
        powerUtils.Init(context);
        assertTrue(powerUtils.IsPowerSaveMode());
        assertEquals(PowerManager.LOCATION_MODE_GPS_DISABLED_WHEN_SCREEN_OFF, powerUtils.GetLocationPowerSaveMode());
        assertTrue(powerUtils.IsDeviceIdle());
        assertFalse(powerUtils.IsInteractive());
        assertTrue(powerUtils.isIgnoringBatteryOptimizations(context.getPackageName()));
        assertFalse(powerUtils.isIgnoringBatteryOptimizations("other.package"));
    }
}
