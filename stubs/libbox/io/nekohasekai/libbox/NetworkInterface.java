// Stand-in for the sing-box core binding io.nekohasekai.libbox (stubs/, see README): not the real library.
package io.nekohasekai.libbox;

public class NetworkInterface {
    public String name;
    public int index;
    public int mtu;
    public int type;
    public boolean metered;
    public StringIterator dnsServer;
    public StringIterator gateway;
    public StringIterator addresses;
    private int flags;

    public void setFlags(int flags) {
        this.flags = flags;
    }
}
