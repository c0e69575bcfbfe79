/*
 * Plays the uni-app host around one module per test. Before each test it builds a Robolectric
 * activity, hands it to the module, grants location and Bluetooth permissions and turns Bluetooth
 * and location on; after each test it closes the module. The page call-back collects every event
 * into a shared list guarded by that list's lock, and next and statuses consume the list from the
 * test thread. Helpers build a board, run a scan and connect up to the prepared status.
 */
package selsaria.espressif;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.location.LocationManager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the uni-app host's part for the tests and the example: the module over an activity, the
 * permissions a user grants, Bluetooth and location on, and the page's call-back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PageHost {
    protected static final String ADDRESS = "24:0A:C4:00:00:01";

    /** What the page got and nobody read yet, in order. */
    private final List<JSONObject> events = new ArrayList<>();
    /**
     * When true, each event is echoed to standard output as it arrives; ExamplePage turns it on.
     */
    protected boolean print;
    protected final JSCallback page = data -> {
        if (print) {
            System.out.println("page <- " + data);
        }
        synchronized (events) {
            events.add((JSONObject) data);
            // Wakes any next() blocked in wait on this list, so it rescans at once.
            events.notifyAll();
        }
    };
    protected Activity activity;
    protected UniSelsaRiaModal module;

    @Before
    public void host() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new UniSelsaRiaModal();
        module.mWXSDKInstance = new WXSDKInstance(activity);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(activity.getSystemService(LocationManager.class)).setLocationEnabled(true);
    }

    @After
    public void release() {
        module.close();
    }

    /** A board named BLUFI_DEVICE, version 1.3, that sees two networks. */
    protected Esp32Board board(String address, boolean bluFi) {
        // A LinkedHashMap keeps HomeNet before Office, the order in which the board lists them and
        // in which the Wi-Fi scan test expects them.
        Map<String, Integer> networks = new LinkedHashMap<>();
        networks.put("HomeNet", -45);
        networks.put("Office", -70);
        return new Esp32Board("BLUFI_DEVICE", address, -50, "1.3", networks, bluFi);
    }

    /** scan with the filter, then stopScan once the first list came: the final list. */
    protected JSONArray scan(String filter) {
        module.scan(new JSONObject().fluentPut("filter", filter), page);
        // Waits for status -1 and then the first list, status 16, so stopScan always follows a
        // scan that has started and reported.
        next(-1);
        next(16);
        module.stopScan();
        return next(0).getJSONArray("list");
    }

    /** The default board powered, found and connected, up to "prepared". */
    protected Esp32Board connected() {
        Esp32Board board = board(ADDRESS, true);
        board.power();
        scan("BLUFI");
        module.connect(ADDRESS);
        next(25);
        // the connection's other events are read
        statuses();
        return board;
    }

    /** The first unread event with this status, waiting up to 10 s; events before it stay unread. */
    protected JSONObject next(int status) {
        long end = System.currentTimeMillis() + 10_000L;
        synchronized (events) {
            // The loop condition keeps left above zero, so wait is never given 0, which would mean
            // waiting without a limit.
            for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
                for (Iterator<JSONObject> unread = events.iterator(); unread.hasNext(); ) {
                    JSONObject event = unread.next();
                    if (event.getIntValue("status") == status) {
                        unread.remove();
                        return event;
                    }
                }
                try {
                    events.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // An interrupt ends the wait early and is reported as the same missing-status
                    // failure, with the flag set again.
                    break;
                }
            }
        }
        throw new AssertionError("the page got no status " + status);
    }

    /** The statuses of the unread events, which are then read. */
    protected List<Integer> statuses() {
        List<Integer> statuses = new ArrayList<>();
        synchronized (events) {
            for (JSONObject event : events) {
                statuses.add(event.getIntValue("status"));
            }
            // Clearing inside the same lock means an event arriving meanwhile is either counted
            // here or kept for later, never lost.
            events.clear();
        }
        return statuses;
    }
}
