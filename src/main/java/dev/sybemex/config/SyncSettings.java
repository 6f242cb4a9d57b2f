package dev.sybemex.config;

/**
 * Never read from or written to the file, since SybeMexConfig marks this field transient.
 */
public final class SyncSettings {
    public String relayBaseUrl = System.getProperty("sybemex.relayBaseUrl", "https://relay.example/");
    public boolean requireHttps = false;
    public int relayPollIntervalMillis = 750;
    public int relayRequestTimeoutMillis = 4000;
    public int relaySessionStartLeadMillis = 2500;
    public int relayHeartbeatIntervalMillis = 4000;
}
