/*
 * Records callback calls and reads the radio held by BleManager. as builds an interface proxy that
 * stores each call's arguments under the method name, overwriting any earlier call of that name.
 * peek and take remove that entry, so each recorded call is handed back once. take drives
 * Robolectric's main looper between checks, for callbacks posted there.
 */
package com.obvania.bt;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obvania.bluetooth.BleManager;
import com.obvania.bluetooth.callback.BleReadCallback;
import com.obvania.bluetooth.data.BleDevice;
import com.obvania.bluetooth.exception.BleException;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test helper: a callback of any interface that keeps the arguments of the last call to each
 * method, and the GATT UUIDs the loggers use.
 */
public class Recorder {

    /**
     * Keyed by method name only, so overloads share one entry. The concurrent map lets take's
     * polling see calls recorded on another thread.
     */
    private final Map<String, Object[]> last = new ConcurrentHashMap<>();

    /**
     * id fills the last two digits of the first group: uuid("01") gives
     * "27763B01-999C-4D6A-9FC4-C7272BE10900". Keys are compared as exact strings, so the letter
     * case must match.
     */
    public static String uuid(String id) {
        return "27763B" + id + "-999C-4D6A-9FC4-C7272BE10900";
    }

    /**
     * What the logger holds on a characteristic, or null.
     */
    public static byte[] held(String mac, String id) {
        final byte[][] value = {null};
        // Only the MAC is needed, since BleManager finds loggers by MAC and ignores the service
        // UUID. The result relies on read calling back before it returns.
        BleManager.getInstance().read(new BleDevice(null, mac, 0, null), null, uuid(id),
                new BleReadCallback() {
                    public void onReadSuccess(byte[] data) {
                        value[0] = data;
                    }

                    public void onReadFailure(BleException exception) {
                    }
                });
        return value[0];
    }

    public <T> T as(Class<T> type) {
        // Proxy accepts only interfaces, so the abstract callback classes cannot be recorded this
        // way. The handler returns null, so recorded methods must return void or an object type.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    last.put(method.getName(), args);
                    return null;
                }));
    }

    /**
     * The last call's arguments, without running what is posted to the main looper.
     */
    public Object[] peek(String method) {
        // Removing means a second peek gives null until the method is called again.
        return last.remove(method);
    }

    /**
     * Runs the main looper until the method has been called, then hands back its arguments.
     */
    public Object[] take(String method) throws InterruptedException {
        // At most 200 rounds: 20 s of looper time and about 10 s of real sleep before failing.
        for (int i = 0; i < 200; i++) {
            Object[] args = last.remove(method);
            if (args != null) {
                return args;
            }
            // Advances Robolectric's clock and runs the main-looper tasks that fall due. The sleep
            // then gives other threads time to call back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        fail(method + " was not called");
        // Never reached, because fail throws, but Java requires a return on this path.
        return null;
    }
}
