/*
 * Reads the name of the Wi-Fi network the phone is connected to, through the single enum instance.
 */
package com.alririx.dzcl.common.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * 设备信息
 */
public enum DeviceUtil {
    INSTANCE;

    /**
     * 当前连接的 Wi-Fi 名称，去掉引号；未连接时为空字符串。
     */
    public String getWIFISSID(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        if (info == null || info.getSSID() == null) {
            return "";
        }
        // Android reports a named SSID wrapped in double quotes, so "\"MyNet\"" becomes "MyNet";
        // replace removes every quote, not just the outer pair.
        return info.getSSID().replace("\"", "");
    }
}
