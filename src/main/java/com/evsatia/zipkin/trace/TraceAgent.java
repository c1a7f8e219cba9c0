/*
 * Sends spans to a Zipkin server over HTTP through brave's HttpSpanCollector, which is configured
 * from the process-wide TraceConfig. Collectors sit in a static map keyed by URL, so every
 * TraceAgent aimed at the same URL shares one collector.
 */
package com.evsatia.zipkin.trace;

import com.evsatia.zipkin.context.TraceContext;
import com.evsatia.zipkin.trace.config.TraceConfig;
import com.github.kristofa.brave.EmptySpanCollectorMetricsHandler;
import com.github.kristofa.brave.http.HttpSpanCollector;
import com.twitter.zipkin.gen.Span;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 把 span 发送到 zipkin 的 HTTP 收集器 (<zipkinUrl>/api/v1/spans)
 */
public class TraceAgent {

    //每个 zipkin 地址一个收集器
    private static final Map<String, HttpSpanCollector> COLLECTORS = new ConcurrentHashMap<String, HttpSpanCollector>();

    private final String zipkinUrl;

    public TraceAgent(String zipkinUrl) {
        this.zipkinUrl = zipkinUrl;
    }

    /**
     * Options are read from TraceConfig only when the collector is made; later config changes do
     * not reach a collector already in the map.
     */
    private static HttpSpanCollector createCollector(String zipkinUrl) {
        TraceConfig traceConfig = TraceContext.getTraceConfig();
        HttpSpanCollector.Config config = HttpSpanCollector.Config.builder()
                .compressionEnabled(traceConfig.isCompressionEnabled())
                .connectTimeout(traceConfig.getConnectTimeout())
                .flushInterval(traceConfig.getFlushInterval())
                .readTimeout(traceConfig.getReadTimeout())
                .build();
        return HttpSpanCollector.create(zipkinUrl, config, new EmptySpanCollectorMetricsHandler());
    }

    public void send(List<Span> spans) {
        // computeIfAbsent on the ConcurrentHashMap makes at most one collector per URL, even when
        // sends run at the same time.
        HttpSpanCollector collector = COLLECTORS.computeIfAbsent(zipkinUrl, TraceAgent::createCollector);
        for (Span span : spans) {
            collector.collect(span);
        }
        //立即发送, 不等收集器的定时刷新
        collector.flush();
    }
}
