/*
 * Unit tests of the dubbo tracing filters and Utils.getSample. Dubbo's MockInvoker answers every
 * call, so no provider runs, and a ZipkinRule server gives the shared TraceConfig a reachable URL.
 * Before each test, tracing is switched on, consumer-only mode is turned off, and the thread's
 * trace state and sample flag are cleared. That state is static or per-thread, so it would
 * otherwise carry from one test into the next on the same thread.
 */
package com.evsatia.zipkin.filter;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.alibaba.dubbo.rpc.support.MockInvoker;
import com.evsatia.zipkin.context.TraceContext;
import com.evsatia.zipkin.trace.config.TraceConfig;
import com.evsatia.zipkin.utils.Utils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import zipkin2.junit.ZipkinRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class TraceFilterTest {

    @Rule
    public ZipkinRule zipkin = new ZipkinRule();

    private final TraceConfig traceConfig = TraceContext.getTraceConfig();

    //dubbo 自带的 mock 调用者, 任何方法都返回 "Hello"
    private final Invoker<Object> invoker = new MockInvoker<Object>(URL.valueOf("dubbo://127.0.0.1:20880?mock=return+Hello"));

    /**
     * A call to the named method with one String argument, a.
     */
    private static RpcInvocation invocation(String methodName) {
        return new RpcInvocation(methodName, new Class<?>[]{String.class}, new Object[]{"a"});
    }

    @Before
    public void setUp() {
        traceConfig.setEnabled(true);
        traceConfig.setZipkinUrl(zipkin.httpUrl());
        traceConfig.setConsumerOnly(false);
        TraceContext.start();
        TraceContext.setParentSampleFlag(null);
    }

    @Test
    public void sampleFollowsUpstreamThenTheThreadsFlag() {
        RpcInvocation yes = invocation("greet");
        yes.setAttachment("zipkin", "yes");
        RpcInvocation no = invocation("greet");
        no.setAttachment("zipkin", "no");

        // Expected order: an upstream yes or no decides the result and is remembered, so the next
        // call without an attachment repeats it. A null flag gives true and stores true. With
        // tracing disabled, even yes gives false.
        assertTrue(Utils.getSample(yes));
        assertTrue(Utils.getSample(invocation("greet")));
        assertFalse(Utils.getSample(no));
        assertFalse(Utils.getSample(invocation("greet")));

        TraceContext.setParentSampleFlag(null);
        assertTrue(Utils.getSample(invocation("greet")));
        assertTrue(TraceContext.getParentSampleFlag());

        traceConfig.setEnabled(false);
        assertFalse(Utils.getSample(yes));
    }

    @Test
    public void rabbitMethodsAreNeverTraced() {
        for (String methodName : new String[]{"getMsgFromRabbit", "sendMsgToRabbit"}) {
            RpcInvocation invocation = invocation(methodName);
            new TraceConsumerFilter().invoke(invoker, invocation);

            // Both methods should go out marked no and add no span to the thread's list.
            assertEquals("no", invocation.getAttachment("zipkin"));
            assertTrue(TraceContext.getSpans().isEmpty());
        }
    }

    /**
     * Runs one call through the consumer filter and returns the traceId attachment it sent
     * downstream.
     */
    private String traceIdSentFor(String methodName) {
        RpcInvocation invocation = invocation(methodName);
        new TraceConsumerFilter().invoke(invoker, invocation);
        return invocation.getAttachment("traceId");
    }

    @Test
    public void poolMethodsAndConsumerOnlyStartANewTrace() {
        traceConfig.getStartedByPool().put("runJob", "startedByPool");
        String traceId = traceIdSentFor("greet");

        // Two plain calls on one thread share a trace id. A method listed in the pool map, or any
        // call once consumer-only is on, gets a new one.
        assertEquals(traceId, traceIdSentFor("greet"));
        assertNotEquals(traceId, traceIdSentFor("runJob"));

        traceId = traceIdSentFor("greet");
        traceConfig.setConsumerOnly(true);
        assertNotEquals(traceId, traceIdSentFor("greet"));
    }

    @Test
    public void providerWithoutTraceIdJustRuns() {
        RpcInvocation invocation = invocation("greet");
        invocation.setAttachment("zipkin", "yes");

        // A call marked yes but with no traceId should still return the mock result and leave no
        // trace id or spans on the thread.
        assertEquals("Hello", new TraceProviderFilter().invoke(invoker, invocation).getValue());
        assertNull(TraceContext.getTraceId());
        assertTrue(TraceContext.getSpans().isEmpty());
    }
}
