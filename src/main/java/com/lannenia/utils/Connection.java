package com.lannenia.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

public class Connection {
    public static final int PORT = 8766;

    /**
     * will take the current Ip address from network
     * @param ctx
     * @return a string in the format http://ip:port or null if no network connection available
     */
    public static String getAddress(Context ctx) {
        WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();

        // getIpAddress puts the first octet in the lowest byte. For example, 0x0101A8C0 formats as
        // 192.168.1.1.
        String formatedIpAddress = String.format("%d.%d.%d.%d",
                (ipAddress & 0xff),
                (ipAddress >> 8 & 0xff),
                (ipAddress >> 16 & 0xff),
                (ipAddress >> 24 & 0xff));

        return formatedIpAddress.equals("0.0.0.0") ? null : "http://" + formatedIpAddress + ":" + PORT;
    }
}
