/*
 * Continues on the serving side a trace begun by the caller. It reads traceId and spanId from the
 * invocation attachments and opens a server span whose parent is the caller's span. It then runs
 * the call, stamps the end, sets the duration and sends TraceContext's spans to the Zipkin URL.
 * Calls pass through untraced when Utils.getSample rejects them or no traceId attachment is
 * present. Errors while setting up or sending the span are caught and logged, so they never
 * replace the call's result.
 */
package com.evsatia.zipkin.filter;

import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;
import com.evsatia.zipkin.context.TraceContext;
import com.evsatia.zipkin.trace.TraceAgent;
import com.evsatia.zipkin.utils.IdUtils;
import com.evsatia.zipkin.utils.NetworkUtils;
import com.evsatia.zipkin.utils.Utils;
import com.twitter.zipkin.gen.Annotation;
import com.twitter.zipkin.gen.Endpoint;
import com.twitter.zipkin.gen.Span;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Activate
public class TraceProviderFilter implements Filter {

    private Logger logger = LoggerFactory.getLogger(this.getClass().getName());

    private Span startTrace(Invocation invocation, Map<String, String> attaches) {

        // Long.valueOf throws NumberFormatException if spanId is missing or either value is not a
        // number. invoke catches this and the call still runs.
        Long traceId = Long.valueOf(attaches.get("traceId"));
        Long parentSpanId = Long.valueOf(attaches.get("spanId"));

        // Storing the received ids, and this span's id as the current span id, means nested
        // outgoing calls made while serving this one take this span as their parent in the
        // consumer filter.
        TraceContext.start();
        TraceContext.setTraceId(traceId);
        TraceContext.setParentId(parentSpanId);

        Long id = IdUtils.get();
        TraceContext.setSpanId(id);

        Span providerSpan = new Span();
        providerSpan.setId(id);
        providerSpan.setParent_id(parentSpanId);
        providerSpan.setTrace_id(traceId);
        providerSpan.setName("pvd:" + invocation.getMethodName() + "()");

        long timestamp = System.currentTimeMillis() * 1000;
        providerSpan.setTimestamp(timestamp);
        // The endpoint uses the host and port from the invoker's URL. The consumer side instead
        // uses the site IP and port -1.
        providerSpan.addToAnnotations(Annotation.create(timestamp, "sr", Endpoint.create(TraceContext.getTraceConfig().getApplicationName() + "_provider", NetworkUtils.ip2Num(invocation.getInvoker().getUrl().getHost()), invocation.getInvoker().getUrl().getPort())));

        TraceContext.addSpan(providerSpan);

        return providerSpan;

    }

    private void endTrace(Invocation invocation, Span span, long startTimes) {

        try {

            span.addToAnnotations(Annotation.create(System.currentTimeMillis() * 1000, "ss", Endpoint.create(invocation.getMethodName(), NetworkUtils.ip2Num(invocation.getInvoker().getUrl().getHost()), invocation.getInvoker().getUrl().getPort())));

            long nowTimestamp = System.currentTimeMillis() * 1000;

            // startTimes is taken in invoke before the attachment check and span setup. For
            // example, 2,000,000 to 2,400,000 gives 400,000 µs.
            span.setDuration(nowTimestamp - startTimes);

            TraceAgent traceAgent = new TraceAgent(TraceContext.getTraceConfig().getZipkinUrl());

            traceAgent.send(TraceContext.getSpans());

        } catch (Exception e) {

            logger.error("zipkin provider filter error");
        }

    }

    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {

        if (! Utils.getSample(invocation)) {
            return invoker.invoke(invocation);
        }

        long nowTimestamp = System.currentTimeMillis() * 1000;

        Map<String, String> attaches = invocation.getAttachments();

        // No traceId means the caller sent no trace context, for example because the consumer
        // filter skipped this call, so no span is made.
        if (!attaches.containsKey("traceId")) {
            return invoker.invoke(invocation);
        }

        Span providerSpan = null;

        try {
            providerSpan = startTrace(invocation, attaches);
        } catch (Exception e) {
            logger.error("zipkin provider filter error");
        }


        Result result = invoker.invoke(invocation);

        endTrace(invocation, providerSpan, nowTimestamp);

        return result;

    }
}
