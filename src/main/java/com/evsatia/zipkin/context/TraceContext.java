/*
 * Holds the tracing state: one TraceConfig for the whole process and, per thread, a trace id, span
 * id, parent id, parent sample flag and list of collected spans. Callers reset a thread with
 * start() before a new trace, set ids and add spans while it runs, then read the spans back to
 * send them. Each thread sees only its own ThreadLocal values.
 */
package com.evsatia.zipkin.context;

import com.evsatia.zipkin.trace.config.TraceConfig;
import com.twitter.zipkin.gen.Span;

import java.util.ArrayList;
import java.util.List;

/**
 * 跟踪上下文: 进程唯一的配置, 每个线程的跟踪信息
 */
public class TraceContext {

    /**
     * Created once at class load and returned by reference, so every caller on any thread reads
     * and writes this same instance.
     */
    private static final TraceConfig TRACE_CONFIG = new TraceConfig();

    //采样率, 1 即每个请求都跟踪
    private static final float SAMPLE_RATE = 1.0f;

    /**
     * No initial value, so each getter returns null on a thread until set there, and again after
     * start() removes it.
     */
    private static final ThreadLocal<Long> TRACE_ID = new ThreadLocal<Long>();
    private static final ThreadLocal<Long> SPAN_ID = new ThreadLocal<Long>();
    private static final ThreadLocal<Long> PARENT_ID = new ThreadLocal<Long>();
    private static final ThreadLocal<Boolean> PARENT_SAMPLE_FLAG = new ThreadLocal<Boolean>();
    /**
     * Built lazily per thread: after start() removes it, the next get() makes a fresh empty list,
     * so addSpan never meets null.
     */
    private static final ThreadLocal<List<Span>> SPANS = ThreadLocal.withInitial(ArrayList::new);

    public static TraceConfig getTraceConfig() {
        return TRACE_CONFIG;
    }

    public static float getSampleRate() {
        return SAMPLE_RATE;
    }

    //开始新的跟踪, 采样标志保留
    public static void start() {
        TRACE_ID.remove();
        SPAN_ID.remove();
        PARENT_ID.remove();
        SPANS.remove();
    }

    public static Long getTraceId() {
        return TRACE_ID.get();
    }

    public static void setTraceId(Long traceId) {
        TRACE_ID.set(traceId);
    }

    public static Long getSpanId() {
        return SPAN_ID.get();
    }

    public static void setSpanId(Long spanId) {
        SPAN_ID.set(spanId);
    }

    public static void setParentId(Long parentId) {
        PARENT_ID.set(parentId);
    }

    public static Boolean getParentSampleFlag() {
        return PARENT_SAMPLE_FLAG.get();
    }

    public static void setParentSampleFlag(Boolean parentSampleFlag) {
        PARENT_SAMPLE_FLAG.set(parentSampleFlag);
    }

    public static void addSpan(Span span) {
        SPANS.get().add(span);
    }

    /**
     * Returns the thread's live list, not a copy, so later addSpan calls show up in it.
     */
    public static List<Span> getSpans() {
        return SPANS.get();
    }
}
