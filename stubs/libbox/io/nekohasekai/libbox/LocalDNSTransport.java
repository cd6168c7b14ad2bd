// Stand-in for the sing-box core binding io.nekohasekai.libbox (stubs/, see README): not the real library.
package io.nekohasekai.libbox;

public interface LocalDNSTransport {
}
