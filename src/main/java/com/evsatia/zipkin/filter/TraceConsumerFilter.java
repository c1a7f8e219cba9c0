/*
 * Dubbo filter that records a client-side span around each outgoing call and passes the trace
 * context to the callee through invocation attachments. invoke skips tracing for two messaging
 * method names and for calls that Utils.getSample rejects, setting the "zipkin" attachment to
 * "no". Otherwise it sets "yes", builds and stores the span before the call, then annotates, times
 * and sends it afterwards. startTrace and endTrace share state only through TraceContext: the span
 * goes into its span list, and endTrace sends that list to the configured Zipkin URL.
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

/**
 * zipkin 实现类
 */

@Activate
public class TraceConsumerFilter implements Filter {

    private Logger logger = LoggerFactory.getLogger(this.getClass().getName());

    private TraceAgent traceAgent = new TraceAgent(TraceContext.getTraceConfig().getZipkinUrl());

    /**
     * A new trace id is created in three cases: TraceContext has none, the method name is in the
     * started-by-pool map, or consumer-only mode is on. Otherwise the span joins the current
     * trace, with TraceContext's current span id as its parent.
     */
    private Span startTrace(Invoker<?> invoker, Invocation invocation) {

        //线程池或消费者跟踪
        if (null == TraceContext.getTraceId() || TraceContext.getTraceConfig().getStartedByPool().containsKey(invocation.getMethodName()) || TraceContext.getTraceConfig().isConsumerOnly()) {

            TraceContext.start();

            Long traceId = IdUtils.get();

            TraceContext.setTraceId(traceId);
        }

        Span consumerSpan = new Span();

        consumerSpan.setParent_id(TraceContext.getSpanId());

        consumerSpan.setId(IdUtils.get());

        consumerSpan.setTrace_id(TraceContext.getTraceId());

        consumerSpan.setName("cons:" + invocation.getMethodName() + "()");

        // Zipkin times here are in microseconds, so a clock reading of 1,700,000,000,123 ms
        // becomes 1,700,000,000,123,000.
        long timestamp = System.currentTimeMillis() * 1000;

        consumerSpan.setTimestamp(timestamp);

        consumerSpan.addToAnnotations(Annotation.create(timestamp, "cs", Endpoint.create(TraceContext.getTraceConfig().getApplicationName() + "_consumer", NetworkUtils.ip2Num(NetworkUtils.getSiteIp()), -1)));

        Map<String, String> attaches = invocation.getAttachments();

        // TraceProviderFilter reads these two attachments on the serving side to continue the
        // trace, using this span's id as its parent.
        attaches.put("traceId", String.valueOf(TraceContext.getTraceId()));

        attaches.put("spanId", String.valueOf(consumerSpan.getId()));

        return consumerSpan;
    }

    private void endTrace(Invocation invocation, Span span, long startTimes) {

        try {

            span.addToAnnotations(Annotation.create(System.currentTimeMillis() * 1000, "cr", Endpoint.create(invocation.getMethodName(), NetworkUtils.ip2Num(NetworkUtils.getSiteIp()), -1)));

            long nowTimestamp = System.currentTimeMillis() * 1000;

            // startTimes is taken in invoke before startTrace runs, so the duration includes span
            // setup. For example, a start of 1,000,000 and an end of 1,250,000 give 250,000 µs.
            span.setDuration(nowTimestamp - startTimes);

            TraceAgent traceAgent = new TraceAgent(TraceContext.getTraceConfig().getZipkinUrl());

            // Sends the list from TraceContext.getSpans(), which includes the span that invoke
            // added.
            traceAgent.send(TraceContext.getSpans());

        } catch (Exception e) {

            logger.error("zipkin filter error");
        }
    }

    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {

        Map<String, String> attaches = invocation.getAttachments();

        // Calls named getMsgFromRabbit or sendMsgToRabbit, compared ignoring case, are never
        // traced.
        if (!"getMsgFromRabbit".equalsIgnoreCase(invocation.getMethodName()) && !"sendMsgToRabbit".equalsIgnoreCase(invocation.getMethodName())) {

            if (!Utils.getSample(invocation)) {
                attaches.put("zipkin", "no");
                return invoker.invoke(invocation);
            }

            long nowTimestamp = System.currentTimeMillis() * 1000;

            attaches.put("zipkin", "yes");

            Span span = null;

            try {

                //程序开始端记录
                span = startTrace(invoker, invocation);

                //添加到队列
                TraceContext.addSpan(span);

            } catch (Exception e) {

                logger.error("zipkin filter error");
            }

            Result result = invoker.invoke(invocation);

            //程序结束端记录
            endTrace(invocation, span, nowTimestamp);

            return result;

        } else {

            attaches.put("zipkin", "no");
        }

        return invoker.invoke(invocation);
    }
}
