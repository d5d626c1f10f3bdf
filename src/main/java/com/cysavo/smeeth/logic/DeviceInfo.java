/*
 * A utility singleton whose main job is to list the hardware addresses of the device's network
 * interfaces as one hexadecimal string; it also has two small value helpers.
 */
package com.cysavo.smeeth.logic;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class DeviceInfo {

    private static class InstanceHolder {
        private static final DeviceInfo instance = new DeviceInfo();
    }

    public static DeviceInfo getInstance(){
        return InstanceHolder.instance;
    }

    /**
     * Each interface with a hardware address adds its bytes as upper-case hex pairs, each followed
     * by a colon, with no break between interfaces; bytes 0x0A and 0x1B give "0A:1B:". Returns ""
     * when the interfaces cannot be listed or none reports an address.
     */
    public String getMacAddress(){
        StringBuilder stringBuilder = new StringBuilder();
        Enumeration<NetworkInterface> networkInterfaceEnumeration;
        try {
            networkInterfaceEnumeration = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException ex) {
            return "";
        }
        while (networkInterfaceEnumeration.hasMoreElements()) {
            NetworkInterface nif = networkInterfaceEnumeration.nextElement();
            byte[] macAsBytes = new byte[0];
            try {
                macAsBytes = nif.getHardwareAddress();
            } catch (SocketException ignore) {
            }
            if (macAsBytes == null || macAsBytes.length == 0) {
                continue;
            }
            for (byte b : macAsBytes) {
                stringBuilder.append(String.format("%02X:", b));
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Overflow wraps around: 65536 * 65536 gives 0.
     */
    public int multiply(int a, int b){
        return a * b;
    }

    /**
     * true becomes "1" and false becomes "0".
     */
    public String toFlag(boolean b){
        String result = b ? "1":"0";
        return result;
    }
}
