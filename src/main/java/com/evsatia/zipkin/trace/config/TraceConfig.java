/*
 * Mutable holder for tracing settings: an on/off switch, the Zipkin URL, the application name,
 * HTTP collector options (compression, connect and read timeouts, flush interval), a server port,
 * a consumer-only flag and a map of method names. TraceContext keeps one shared instance,
 * TraceAgent builds its collectors from the collector options, and the tests fill it from property
 * beans. Fields start at Java defaults: false, null or 0.
 */
package com.evsatia.zipkin.trace.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * zipkin 跟踪配置
 */
public class TraceConfig {

    private boolean enabled;
    private String zipkinUrl;
    private String applicationName;
    private boolean compressionEnabled;
    private int connectTimeout;
    private int flushInterval;
    private int readTimeout;
    private int serverPort;
    private boolean consumerOnly;
    /**
     * Final and created with the object, so getStartedByPool never returns null. Callers add
     * entries through the returned live map; the filter tests expect a call to a method named as a
     * key to start a new trace.
     */
    private final Map<String, String> startedByPool = new ConcurrentHashMap<String, String>();

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getZipkinUrl() {
        return zipkinUrl;
    }

    public void setZipkinUrl(String zipkinUrl) {
        this.zipkinUrl = zipkinUrl;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public boolean isCompressionEnabled() {
        return compressionEnabled;
    }

    public void setCompressionEnabled(boolean compressionEnabled) {
        this.compressionEnabled = compressionEnabled;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getFlushInterval() {
        return flushInterval;
    }

    public void setFlushInterval(int flushInterval) {
        this.flushInterval = flushInterval;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public boolean isConsumerOnly() {
        return consumerOnly;
    }

    public void setConsumerOnly(boolean consumerOnly) {
        this.consumerOnly = consumerOnly;
    }

    public Map<String, String> getStartedByPool() {
        return startedByPool;
    }
}
