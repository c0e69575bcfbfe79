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
        System.out.println("page -> connect " + ADDRESS);
        module.connect(ADDRESS);
        next(25);
        System.out.println("page -> negotiateSecurity");
        module.negotiateSecurity();
        next(10);
        System.out.println("page -> configureOptions");
        module.configureOptions(new JSONObject().fluentPut("mode", 1)
                .fluentPut("sta_ssid", System.getProperty("ssid", "HomeNet"))
                .fluentPut("sta_password", System.getProperty("password", "secret123")));
        next(12);
        System.out.println("page -> requestDeviceStatus");
        module.requestDeviceStatus();
        next(14);
        System.out.println("page -> requestDeviceVersion");
        module.requestDeviceVersion();
        next(18);
        System.out.println("page -> requestDeviceWifiScan");
        module.requestDeviceWifiScan();
        next(16);
        System.out.println("page -> postCustomData");
        module.postCustomData(System.getProperty("text", "hello board"));
        next(22);
        System.out.println("page -> requestDisconnect");
        module.requestDisconnect();
        next(2);
        System.out.println("page -> close");
        module.close();
    }
}
