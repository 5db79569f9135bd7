package in.caltetor.shravan;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Reads the device's network interfaces.
 */
public class Device {
    /**
     * The first non-loopback address of the network interfaces, IPv4 when asked, else IPv6; "" when
     * there is none.
     */
    public String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (!addr.isLoopbackAddress() && (addr instanceof Inet4Address) == useIPv4) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The hardware address of the named interface as six hex pairs joined by ':'; "" when there is
     * no such interface or no address.
     */
    public String getMACAddress(String interfaceName) {
        try {
            NetworkInterface intf = NetworkInterface.getByName(interfaceName);
            byte[] mac = intf == null ? null : intf.getHardwareAddress();
            if (mac == null) {
                return "";
            }
            StringBuilder buf = new StringBuilder();
            for (byte b : mac) {
                if (buf.length() > 0) {
                    buf.append(':');
                }
                buf.append(String.format("%02X", b));
            }
            return buf.toString();
        } catch (SocketException e) {
            return "";
        }
    }
}
