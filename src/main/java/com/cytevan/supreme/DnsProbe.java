package com.cytevan.supreme;

/** Result of probing one DNS endpoint, as reported by DnsReport. */
public final class DnsProbe {
    /** Endpoint that was probed. */
    public String url;
    /** True once the probe finished, whether or not it succeeded. */
    public volatile boolean done;
    /** True when the endpoint accepted the login. */
    public volatile boolean ok;
    /** Response time in milliseconds. */
    public long ms;
}
