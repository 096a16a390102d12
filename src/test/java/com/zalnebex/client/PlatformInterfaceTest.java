package com.zalnebex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.system.OsConstants;
import android.util.Log;

import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.StringIterator;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** PlatformInterface called on a started VpnService, as libbox calls it. */
@RunWith(RobolectricTestRunner.class)
public class PlatformInterfaceTest {
    private VpnService service;
    private ConnectivityManager connectivity;

    @Before
    public void setUp() throws Exception {
        System.setProperty("zalnebex.api", "http://127.0.0.1:9");
        service = VpnHost.startRunning().get();
        connectivity = service.getSystemService(ConnectivityManager.class);
    }

    @After
    public void tearDown() {
        VpnHost.stopAll();
    }

    @Test
    public void logsAtTheirLevelsAndLooksUpPackages() throws Exception {
        ShadowLog.clear();
        service.writeLog("\u001B[31m[ERROR]\u001B[0m dial failed [WARN]");
        service.writeLog("\u001B[33m[WARN]\u001B[0m slow [DEBUG]");
        service.writeLog("[DEBUG] dns");
        service.writeLog("started");
        assertEquals(List.of(
                Log.ERROR + " [ERROR] dial failed [WARN]", Log.WARN + " [WARN] slow [DEBUG]",
                Log.DEBUG + " [DEBUG] dns", Log.INFO + " started"),
                ShadowLog.getLogsForTag("Zalnebex").stream().map(l -> l.type + " " + l.msg).collect(Collectors.toList()));

        int ownUid = service.getApplicationInfo().uid;
        assertEquals(ownUid, service.uidByPackageName("com.zalnebex.client"));
        shadowOf(service.getPackageManager()).setPackagesForUid(10123, "com.first", "com.second");
        assertEquals("com.first", service.packageNameByUid(10123));
    }

    @Test
    public void unknownOwnersAndPackages() {
        assertEquals("", service.packageNameByUid(4242));
        assertEquals(-1, service.uidByPackageName("com.not.installed"));
        assertFalse(service.useProcFS());
        assertFalse(service.systemCertificates().hasNext());
    }

    @Test
    public void interfacesAndTheDefaultInterface() throws Exception {
        List<String> reports = new ArrayList<>();
        service.startDefaultInterfaceMonitor((name, index, expensive, constrained) -> reports.add(name + " " + index));
        Network active = connectivity.getActiveNetwork();
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("lo");
        link.addDnsServer(InetAddress.getByName("127.0.0.53"));
        shadowOf(connectivity).setLinkProperties(active, link);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(active, capabilities);
        java.net.NetworkInterface lo = java.net.NetworkInterface.getByName("lo");

        NetworkInterfaceIterator interfaces = service.getInterfaces();
        io.nekohasekai.libbox.NetworkInterface reported = interfaces.next();
        assertFalse(interfaces.hasNext());
        assertEquals(List.of("lo", lo.getIndex(), Libbox.InterfaceTypeWIFI, true, List.of("127.0.0.53")),
                List.of(reported.name, reported.index, reported.type, reported.metered, strings(reported.dnsServer)));
        int flags = OsConstants.IFF_UP | OsConstants.IFF_RUNNING | OsConstants.IFF_LOOPBACK
                | (lo.supportsMulticast() ? OsConstants.IFF_MULTICAST : 0);
        assertEquals(flags, reported.flags);
        List<String> addresses = strings(reported.addresses);
        assertTrue(addresses.contains("127.0.0.1/8"));
        assertTrue(addresses.stream().noneMatch(address -> address.contains("%")));

        service.startDefaultInterfaceMonitor((name, index, expensive, constrained) -> reports.add(name + " " + index));
        shadowOf(connectivity).setActiveNetworkInfo(null);
        service.startDefaultInterfaceMonitor((name, index, expensive, constrained) -> reports.add(name + " " + index));
        service.closeDefaultInterfaceMonitor((name, index, expensive, constrained) -> reports.add(name + " " + index));
        assertEquals(List.of(" -1", "lo " + lo.getIndex(), " -1", " -1"), reports);
    }

    private static List<String> strings(StringIterator iterator) {
        List<String> values = new ArrayList<>();
        while (iterator.hasNext()) {
            values.add(iterator.next());
        }
        return values;
    }
}
