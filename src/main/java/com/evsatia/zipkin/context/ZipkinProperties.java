/*
 * Mutable holder for the tracing settings that PropertiesHandler copies into TraceConfig, filled
 * through its setters. It does no validation or defaulting: unset booleans read false, unset ints
 * read 0 and unset strings read null, so whatever configures it must supply every value it needs.
 */
package com.evsatia.zipkin.context;

public class ZipkinProperties {

    /**
     * When false, PropertiesHandler disables tracing without reading any other field.
     */
    private boolean ZIPKIN_ENABLE;
    /**
     * The value "empty", in any letter case, also makes PropertiesHandler disable tracing.
     */
    private String ZIPKIN_URL;
    private String APPLICATION_NAME;
    private boolean COMPRESSION_ENABLE;
    private int CONNECT_TIMEOUT;
    private int FLUSH_INTERVAL;
    private int READ_TIMEOUT;
    /**
     * Copied as is into TraceConfig. Unlike PropertiesHolder, no 20880 fallback applies when it is
     * left at 0.
     */
    private int SERVER_PORT;
    private boolean ZIPKIN_CONSUMER_ONLY;
    /**
     * Comma-separated method names. Null or an empty string adds none to the started-by-pool map.
     */
    private String START_BY_POOL;

    public ZipkinProperties() {
    }

    public boolean isZIPKIN_ENABLE() {
        return ZIPKIN_ENABLE;
    }

    public void setZIPKIN_ENABLE(boolean ZIPKIN_ENABLE) {
        this.ZIPKIN_ENABLE = ZIPKIN_ENABLE;
    }

    public String getZIPKIN_URL() {
        return ZIPKIN_URL;
    }

    public void setZIPKIN_URL(String ZIPKIN_URL) {
        this.ZIPKIN_URL = ZIPKIN_URL;
    }

    public String getAPPLICATION_NAME() {
        return APPLICATION_NAME;
    }

    public void setAPPLICATION_NAME(String APPLICATION_NAME) {
        this.APPLICATION_NAME = APPLICATION_NAME;
    }

    public boolean isCOMPRESSION_ENABLE() {
        return COMPRESSION_ENABLE;
    }

    public void setCOMPRESSION_ENABLE(boolean COMPRESSION_ENABLE) {
        this.COMPRESSION_ENABLE = COMPRESSION_ENABLE;
    }

    public int getCONNECT_TIMEOUT() {
        return CONNECT_TIMEOUT;
    }

    public void setCONNECT_TIMEOUT(int CONNECT_TIMEOUT) {
        this.CONNECT_TIMEOUT = CONNECT_TIMEOUT;
    }

    public int getFLUSH_INTERVAL() {
        return FLUSH_INTERVAL;
    }

    public void setFLUSH_INTERVAL(int FLUSH_INTERVAL) {
        this.FLUSH_INTERVAL = FLUSH_INTERVAL;
    }

    public int getREAD_TIMEOUT() {
        return READ_TIMEOUT;
    }

    public void setREAD_TIMEOUT(int READ_TIMEOUT) {
        this.READ_TIMEOUT = READ_TIMEOUT;
    }

    public int getSERVER_PORT() {
        return SERVER_PORT;
    }

    public void setSERVER_PORT(int SERVER_PORT) {
        this.SERVER_PORT = SERVER_PORT;
    }

    public boolean isZIPKIN_CONSUMER_ONLY() {
        return ZIPKIN_CONSUMER_ONLY;
    }

    public void setZIPKIN_CONSUMER_ONLY(boolean ZIPKIN_CONSUMER_ONLY) {
        this.ZIPKIN_CONSUMER_ONLY = ZIPKIN_CONSUMER_ONLY;
    }

    public String getSTART_BY_POOL() {
        return START_BY_POOL;
    }

    public void setSTART_BY_POOL(String START_BY_POOL) {
        this.START_BY_POOL = START_BY_POOL;
    }
}
