/*
 * Tests that tracing settings are loaded into the shared TraceConfig through Spring.
 * PropertiesHolder reads a generated properties file and also resolves ${...} placeholders in
 * other beans, while PropertiesHandler is given a ZipkinProperties bean by reference. A real
 * Zipkin server from ZipkinRule supplies a reachable URL, and a port that was just freed supplies
 * one where no server is expected to listen. TraceConfig is static, so the field below is the same
 * object the loaded beans fill, and its values carry from one test into the next.
 */
package com.evsatia.zipkin.context;

import com.evsatia.zipkin.trace.config.TraceConfig;
import com.evsatia.zipkin.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.context.support.GenericApplicationContext;
import zipkin2.junit.ZipkinRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TraceSetupTest {

    @Rule
    public ZipkinRule zipkin = new ZipkinRule();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final TraceConfig traceConfig = TraceContext.getTraceConfig();

    /**
     * Port 0 lets the OS pick a free port, and try-with-resources closes it again, so the URL
     * points at a port with no server.
     */
    private static String closedUrl() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    //写出属性文件, 返回其 URL
    public static String propertiesFile(TemporaryFolder folder, String... keyValues) throws Exception {
        Properties props = new Properties();
        // Reads keyValues in pairs, a key at each even index and its value next; an odd count
        // throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            props.setProperty(keyValues[i], keyValues[i + 1]);
        }
        File file = folder.newFile();
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, null);
        }
        // Returned as a file: URI so it can be set as the holder's resource location.
        return file.toURI().toString();
    }

    //PropertiesHolder 读取属性文件, 另一个 bean 使用 ${APPLICATION_NAME} 占位符
    private ZipkinProperties loadByHolder(String... keyValues) throws Exception {
        GenericApplicationContext context = new GenericApplicationContext();
        context.registerBeanDefinition("holder", BeanDefinitionBuilder.genericBeanDefinition(PropertiesHolder.class)
                .addPropertyValue("location", propertiesFile(folder, keyValues)).getBeanDefinition());
        // The app bean gets the raw text ${APPLICATION_NAME}; getting back the file's value shows
        // that the holder resolved it during refresh.
        context.registerBeanDefinition("app", BeanDefinitionBuilder.genericBeanDefinition(ZipkinProperties.class)
                .addPropertyValue("APPLICATION_NAME", "${APPLICATION_NAME}").getBeanDefinition());
        context.refresh();
        return context.getBean("app", ZipkinProperties.class);
    }

    @Test
    public void holderFillsTraceConfigWhenZipkinIsReachable() throws Exception {
        // Connect timeout, flush interval and compression are not in the file, yet the test
        // expects 1000, 1000 and true. START_BY_POOL is expected to be split at the comma into two
        // map keys.
        ZipkinProperties app = loadByHolder("ZIPKIN_ENABLE", "true", "ZIPKIN_URL", zipkin.httpUrl(),
                "APPLICATION_NAME", "shop", "READ_TIMEOUT", "3000", "ZIPKIN_CONSUMER_ONLY", "true",
                "START_BY_POOL", "runJob,syncOrders");

        assertEquals("shop", app.getAPPLICATION_NAME());
        assertTrue(traceConfig.isEnabled());
        assertEquals(zipkin.httpUrl(), traceConfig.getZipkinUrl());
        assertEquals("shop", traceConfig.getApplicationName());
        assertEquals(3000, traceConfig.getReadTimeout());
        assertEquals(1000, traceConfig.getConnectTimeout());
        assertEquals(1000, traceConfig.getFlushInterval());
        assertTrue(traceConfig.isCompressionEnabled());
        assertTrue(traceConfig.isConsumerOnly());
        assertTrue(traceConfig.getStartedByPool().containsKey("runJob"));
        assertTrue(traceConfig.getStartedByPool().containsKey("syncOrders"));
    }

    @Test
    public void holderTurnsTracingOffButStillResolvesPlaceholders() throws Exception {
        // Three ways tracing should end up off: switched off, switched on with no URL, and
        // switched on with a URL where no server listens.
        String[][] cases = {
                {"APPLICATION_NAME", "shop", "ZIPKIN_ENABLE", "false", "ZIPKIN_URL", zipkin.httpUrl()},
                {"APPLICATION_NAME", "shop", "ZIPKIN_ENABLE", "true"},
                {"APPLICATION_NAME", "shop", "ZIPKIN_ENABLE", "true", "ZIPKIN_URL", closedUrl()},
        };
        for (String[] keyValues : cases) {
            // Set back on before each case, so the assertFalse shows that this load turned it off,
            // not an earlier one.
            traceConfig.setEnabled(true);

            assertEquals("shop", loadByHolder(keyValues).getAPPLICATION_NAME());
            assertFalse(traceConfig.isEnabled());
        }
    }

    private void loadByHandler(String zipkinUrl) {
        GenericApplicationContext context = new GenericApplicationContext();
        // No properties file here: the values go straight into the ZipkinProperties bean, and the
        // handler bean gets it by reference.
        context.registerBeanDefinition("zipkinProperties", BeanDefinitionBuilder.genericBeanDefinition(ZipkinProperties.class)
                .addPropertyValue("ZIPKIN_ENABLE", "true").addPropertyValue("ZIPKIN_URL", zipkinUrl)
                .addPropertyValue("APPLICATION_NAME", "shop").addPropertyValue("CONNECT_TIMEOUT", "1500")
                .addPropertyValue("START_BY_POOL", "nightlyReport").getBeanDefinition());
        context.registerBeanDefinition("handler", BeanDefinitionBuilder.genericBeanDefinition(PropertiesHandler.class)
                .addPropertyReference("zipkinProperties", "zipkinProperties").getBeanDefinition());
        context.refresh();
    }

    @Test
    public void handlerFillsTraceConfigOrTurnsTracingOffForEmptyUrl() {
        loadByHandler(zipkin.httpUrl());
        assertTrue(traceConfig.isEnabled());
        assertEquals("shop", traceConfig.getApplicationName());
        assertEquals(1500, traceConfig.getConnectTimeout());
        assertTrue(traceConfig.getStartedByPool().containsKey("nightlyReport"));

        // The literal text empty counts as no URL: the second load is expected to leave tracing
        // off.
        loadByHandler("empty");
        assertFalse(traceConfig.isEnabled());
    }

    @Test
    public void zipkinHostAliveOnlyForAnOpenPort() throws Exception {
        // Only the live server should report alive; a freed port and text that is not a URL both
        // give false.
        assertTrue(Utils.isZipkinHostAlive(zipkin.httpUrl()));
        assertFalse(Utils.isZipkinHostAlive(closedUrl()));
        assertFalse(Utils.isZipkinHostAlive("not a url"));
    }
}
