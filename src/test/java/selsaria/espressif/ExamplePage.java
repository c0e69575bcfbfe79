/*
 * Runs the page's calls in order against one powered board, with printing on so each event the
 * page gets is echoed as "page <- ...". Each step blocks until its own answer status arrives,
 * waits a moment, then empties the unread events so that the next step's wait cannot match a
 * leftover. System properties give the scan filter, network and text, with defaults when they are
 * absent.
 */
package selsaria.espressif;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

/**
 * The start: plays the uni-app page against a board stand-in and prints every event that the
 * page gets. Not part of the test run; run it with
 * mvn -q test -Dtest=ExamplePage -Dfilter=BLUFI -Dssid=HomeNet -Dpassword=secret123 -Dtext=hello
 */
public class ExamplePage extends PageHost {
    @Test
    public void run() {
        print = true;
        board(ADDRESS, true).power();
        System.out.println("page -> scan, stopScan");
        scan(System.getProperty("filter", "BLUFI"));
        step("connect " + ADDRESS, () -> module.connect(ADDRESS), 25);
        step("negotiateSecurity", module::negotiateSecurity, 10);
        step("configureOptions", () -> module.configureOptions(new JSONObject().fluentPut("mode", 1)
                .fluentPut("sta_ssid", System.getProperty("ssid", "HomeNet"))
                .fluentPut("sta_password", System.getProperty("password", "secret123"))), 12);
        step("requestDeviceStatus", module::requestDeviceStatus, 14);
        step("requestDeviceVersion", module::requestDeviceVersion, 18);
        step("requestDeviceWifiScan", module::requestDeviceWifiScan, 16);
        step("postCustomData", () -> module.postCustomData(System.getProperty("text", "hello board")), 22);
        step("requestDisconnect", module::requestDisconnect, 2);
        System.out.println("page -> close");
        module.close();
    }

    /**
     * One call of the page and the answer it waits for; what the board sends on its own after that
     * answer is printed too, within a moment, before the next call.
     */
    private void step(String call, Runnable page, int status) {
        System.out.println("page -> " + call);
        page.run();
        // Throws AssertionError if this status does not come within 10 s, which stops the run at
        // this step.
        next(status);
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Called for its side effect: the returned statuses are dropped, and only the emptying
        // counts.
        statuses();
    }
}
