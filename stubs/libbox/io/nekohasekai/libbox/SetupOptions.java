// Stand-in for the sing-box core binding io.nekohasekai.libbox (stubs/, see README): not the real library.
package io.nekohasekai.libbox;

public class SetupOptions {
    public String basePath;
    public String workingPath;
    public String tempPath;
    public boolean fixAndroidStack;
    public String commandServerSecret;
    public long logMaxLines;
    public boolean debug;
    public String crashReportSource;
    public String appVersion;
    public String appMarketingVersion;
}
