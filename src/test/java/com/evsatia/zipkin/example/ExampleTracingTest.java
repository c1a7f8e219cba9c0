/*
 * End-to-end tests: example.xml is loaded with a generated properties file, and its path is passed
 * in the example.properties system property. That file sets the tracing switch, the ZipkinRule
 * server's URL and a free dubbo port. The spans that reach the in-process Zipkin server are then
 * checked.
 */
package com.evsatia.zipkin.example;

import com.evsatia.zipkin.context.TraceContext;
import com.evsatia.zipkin.context.TraceSetupTest;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import zipkin2.Span;
import zipkin2.junit.ZipkinRule;

import static org.junit.Assert.assertEquals;

/**
 * example.xml 中的 dubbo 服务与引用, 经 loopback 真实调用
 */
public class ExampleTracingTest {

    @Rule
    public ZipkinRule zipkin = new ZipkinRule();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ClassPathXmlApplicationContext context;

    private int dubboPort;

    /**
     * The port and the property must be set before the context is built, because the context reads
     * them while it is built. The thread's trace state is cleared first, so values from an earlier
     * test on this thread do not leak in.
     */
    private GreetingService start(String zipkinEnable) throws Exception {
        //brave's Endpoint keeps the port as a short: a free port below 32768 reaches zipkin whole
        for (dubboPort = 20880; ; dubboPort++) {
            // Bound and closed at once to leave the port free for dubbo; the first port that binds
            // ends the loop.
            try (ServerSocket socket = new ServerSocket(dubboPort)) {
                break;
            } catch (IOException e) {
                //in use, try the next one
            }
        }
        System.setProperty("example.properties", TraceSetupTest.propertiesFile(folder, "ZIPKIN_ENABLE", zipkinEnable,
                "ZIPKIN_URL", zipkin.httpUrl(), "APPLICATION_NAME", "greeting-test", "DUBBO_PORT", String.valueOf(dubboPort)));
        TraceContext.start();
        // start() keeps the parent sample flag, so it is cleared to null here as a separate step.
        TraceContext.setParentSampleFlag(null);
        context = new ClassPathXmlApplicationContext("example.xml");
        return context.getBean("greetingService", GreetingService.class);
    }

    @After
    public void close() {
        context.close();
        // Clearing the property keeps this test's file path from reaching other tests in the same
        // JVM.
        System.clearProperty("example.properties");
    }

    @Test
    public void eachCallGivesAConsumerSpanWithAProviderChildSpan() throws Exception {
        GreetingService greetingService = start("true");

        assertEquals("Hello, a", greetingService.greet("a"));
        assertEquals("Hello, b", greetingService.greet("b"));

        // getTraces groups spans by trace; flattening them lets each consumer span be matched to
        // its provider by parent id.
        List<Span> spans = zipkin.getTraces().stream().flatMap(List::stream).collect(Collectors.toList());
        List<Span> consumers = spans.stream().filter(span -> span.kind() == Span.Kind.CLIENT).collect(Collectors.toList());
        // One CLIENT span per greet call. get() fails the test when a consumer has no SERVER child
        // with its id as parent.
        assertEquals(2, consumers.size());
        for (Span consumer : consumers) {
            Span provider = spans.stream().filter(span -> span.kind() == Span.Kind.SERVER
                    && consumer.id().equals(span.parentId())).findFirst().get();
            assertEquals("cons:greet()", consumer.name());
            assertEquals("pvd:greet()", provider.name());
            assertEquals(consumer.traceId(), provider.traceId());
            // The provider span should record the dubbo port picked in start().
            assertEquals(dubboPort, provider.localEndpoint().portAsInt());
        }
    }

    @Test
    public void tracingOffStillAnswersAndSendsNothing() throws Exception {
        assertEquals("Hello, a", start("false").greet("a"));
        // With tracing off, nothing should be posted, so the Zipkin server counts zero HTTP
        // requests.
        assertEquals(0, zipkin.httpRequestCount());
    }
}
