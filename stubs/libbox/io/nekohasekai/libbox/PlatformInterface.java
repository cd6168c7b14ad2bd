// Stand-in for the sing-box core binding io.nekohasekai.libbox (stubs/, see README): not the real library.
package io.nekohasekai.libbox;

public interface PlatformInterface {
    void autoDetectInterfaceControl(int fd) throws Exception;

    boolean useProcFS();

    int openTun(TunOptions options) throws Exception;

    ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort,
            String destinationAddress, int destinationPort) throws Exception;

    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    NetworkInterfaceIterator getInterfaces() throws Exception;

    boolean underNetworkExtension();

    boolean includeAllNetworks();

    WIFIState readWIFIState();

    void clearDNSCache();

    void sendNotification(Notification notification) throws Exception;

    LocalDNSTransport localDNSTransport();

    boolean usePlatformAutoDetectInterfaceControl();

    boolean usePlatformBridge();

    boolean usePlatformShell();

    BridgeSession createBridge(BridgeOptions options) throws Exception;

    ShellSession openShellSession(PlatformUser user, String command, StringIterator environ, String term,
            int rows, int cols) throws Exception;

    PlatformUser lookupUser(String username) throws Exception;

    void triggerNativeCrash();

    String lookupSFTPServer() throws Exception;

    String readSystemSSHHostKey() throws Exception;

    int connectSSHAgent();

    String tailscaleHostname();

    void registerMyInterface(String name);

    void startNeighborMonitor(NeighborUpdateListener listener) throws Exception;

    void closeNeighborMonitor(NeighborUpdateListener listener) throws Exception;

    void checkPlatformShell() throws Exception;

    void cancelNotification(String identifier, int typeID) throws Exception;
}
