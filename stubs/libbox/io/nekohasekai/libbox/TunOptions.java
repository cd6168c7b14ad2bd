// Stand-in for the sing-box core binding io.nekohasekai.libbox (stubs/, see README): not the real library.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/** The TUN settings that the core hands to openTun, read from the config's tun inbound. */
public class TunOptions {
    private final JSONObject tun;

    TunOptions(JSONObject tun) {
        this.tun = tun;
    }

    public int getMtu() {
        return tun.optInt("mtu", 9000);
    }

    public boolean getAutoRoute() {
        return tun.optBoolean("auto_route");
    }

    public RoutePrefixIterator getInet4Address() {
        return prefixes("address", false);
    }

    public RoutePrefixIterator getInet6Address() {
        return prefixes("address", true);
    }

    public RoutePrefixIterator getInet4RouteRange() {
        return prefixes("route_address", false);
    }

    public RoutePrefixIterator getInet6RouteRange() {
        return prefixes("route_address", true);
    }

    public StringIterator getDnsServerAddress() {
        return strings("dns_server_address");
    }

    public StringIterator getIncludePackage() {
        return strings("include_package");
    }

    public StringIterator getExcludePackage() {
        return strings("exclude_package");
    }

    private List<String> list(String key) {
        List<String> out = new ArrayList<>();
        JSONArray a = tun.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optString(i));
        return out;
    }

    private RoutePrefixIterator prefixes(String key, boolean v6) {
        List<RoutePrefix> out = new ArrayList<>();
        for (String cidr : list(key)) {
            if (cidr.contains(":") != v6) continue;
            int slash = cidr.indexOf('/');
            out.add(new RoutePrefix(cidr.substring(0, slash), Integer.parseInt(cidr.substring(slash + 1))));
        }
        Iterator<RoutePrefix> it = out.iterator();
        return new RoutePrefixIterator() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public RoutePrefix next() {
                return it.next();
            }
        };
    }

    private StringIterator strings(String key) {
        List<String> values = list(key);
        Iterator<String> it = values.iterator();
        return new StringIterator() {
            public int len() {
                return values.size();
            }

            public boolean hasNext() {
                return it.hasNext();
            }

            public String next() {
                return it.next();
            }
        };
    }
}
