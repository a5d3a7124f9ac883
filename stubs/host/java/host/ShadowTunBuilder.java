// Stands in for the TUN device that Android's VpnService.Builder sets up (a Robolectric shadow, named in
// src/test/resources/robolectric.properties). Under Robolectric the real builder fails: addAddress,
// addRoute and addDnsServer need InetAddress.parseNumericAddress (Android only), the app lists ask the
// system package service and establish() asks the system VPN service. This shadow records what the
// builder is given, checks it as Android does (numeric addresses, prefix lengths, installed packages,
// allowed and disallowed apps not mixed), and establish() hands out a working ParcelFileDescriptor
// (one end of a pipe; its getFd() is a real descriptor of this process) and prints one line.
package host;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    /** What the last builder that established a tunnel was given; null before any establish(). */
    public static volatile Tun last;

    @RealObject
    private VpnService.Builder realBuilder;
    private final Tun tun = new Tun();

    /** The record of one builder. */
    public static final class Tun {
        public String session;
        public int mtu;
        public final List<String> addresses = new ArrayList<>();
        public final List<String> routes = new ArrayList<>();
        public final List<String> dns = new ArrayList<>();
        public final List<String> allowed = new ArrayList<>();
        public final List<String> disallowed = new ArrayList<>();
        /** The tunnel end handed to the app, and the system's end of the same pipe. */
        public ParcelFileDescriptor fd;
        public ParcelFileDescriptor peer;

        @Override
        public String toString() {
            return "session=" + session + " mtu=" + mtu + " addresses=" + addresses + " routes=" + routes
                    + " dns=" + dns + " allowed=" + allowed + " disallowed=" + disallowed;
        }
    }

    @Resetter
    public static void reset() {
        Tun t = last;
        last = null;
        if (t != null && t.peer != null) {
            try {
                t.peer.close();
            } catch (IOException | RuntimeException e) {
            }
        }
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        tun.session = session;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        tun.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        tun.addresses.add(prefix(address, prefixLength, false));
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        tun.routes.add(prefix(address, prefixLength, true));
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        InetAddress a = numeric(address);
        if (a.isAnyLocalAddress()) {
            throw new IllegalArgumentException("Bad address");
        }
        tun.dns.add(address);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        if (!tun.disallowed.isEmpty()) {
            throw new UnsupportedOperationException("addDisallowedApplication already called");
        }
        verifyApp(packageName);
        tun.allowed.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        if (!tun.allowed.isEmpty()) {
            throw new UnsupportedOperationException("addAllowedApplication already called");
        }
        verifyApp(packageName);
        tun.disallowed.add(packageName);
        return realBuilder;
    }

    /** As on Android: null when the app has no VPN consent; else the app's end of the tunnel. */
    @Implementation
    protected ParcelFileDescriptor establish() {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            return null;
        }
        ParcelFileDescriptor[] pipe;
        try {
            pipe = ParcelFileDescriptor.createPipe();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        reset();
        tun.fd = pipe[0];
        tun.peer = pipe[1];
        last = tun;
        String fd;
        try {
            fd = String.valueOf(pipe[0].getFd());
        } catch (RuntimeException e) {
            // Robolectric reads the number from java.io.FileDescriptor: needs --add-opens java.base/java.io
            fd = "? (" + e.getMessage() + ")";
        }
        System.out.println("TUN: " + tun + " fd=" + fd);
        return pipe[0];
    }

    // Android throws NameNotFoundException for a package that is not installed.
    private static void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    private static String prefix(String address, int prefixLength, boolean route) {
        InetAddress a = numeric(address);
        int max = a instanceof Inet4Address ? 32 : 128;
        if (prefixLength < 0 || prefixLength > max) {
            throw new IllegalArgumentException("Bad prefix length");
        }
        if (!route && a.isAnyLocalAddress()) {
            throw new IllegalArgumentException("Bad address");
        }
        return address + "/" + prefixLength;
    }

    // Like InetAddress.parseNumericAddress: a literal only, never a name lookup.
    private static InetAddress numeric(String address) {
        if (address == null || !(address.contains(":") || address.matches("\\d{1,3}(\\.\\d{1,3}){3}"))) {
            throw new IllegalArgumentException("Not a numeric address: " + address);
        }
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Not a numeric address: " + address);
        }
    }
}
