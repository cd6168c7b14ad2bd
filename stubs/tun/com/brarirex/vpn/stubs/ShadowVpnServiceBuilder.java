// Stand-in for the TUN device (stubs/, see README): under Robolectric VpnService.Builder.establish()
// has no device behind it. This shadow, registered in robolectric.properties, hands out a working
// descriptor on a plain file and records what the builder was given. No packet passes through it.
// The String overloads parse with InetAddress.getByName, as the JVM under Robolectric lacks
// Android's InetAddress.parseNumericAddress.
package com.brarirex.vpn.stubs;

import android.net.LinkAddress;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** The MTU and addresses of the last TUN established. */
    public static volatile int mtu;
    public static volatile List<String> addresses = new ArrayList<>();

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
        return builder.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
        return builder.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws IOException {
        return builder.addDnsServer(InetAddress.getByName(address));
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        Object config = ReflectionHelpers.getField(builder, "mConfig");
        mtu = ReflectionHelpers.<Integer>getField(config, "mtu");
        List<String> list = new ArrayList<>();
        for (LinkAddress a : ReflectionHelpers.<List<LinkAddress>>getField(builder, "mAddresses")) list.add(a.toString());
        addresses = list;
        File device = File.createTempFile("tun", null);
        device.deleteOnExit();
        return ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
