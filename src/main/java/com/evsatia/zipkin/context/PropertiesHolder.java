/*
 * Reads the same tracing settings as PropertiesHandler, but straight from the Properties that
 * Spring's placeholder configurer loads, and writes them into the shared TraceConfig. Missing keys
 * fall back to fixed values: application name "unknow", compression on, 1000 for each of the three
 * timing settings, port 20880 and consumer-only off. destroy does nothing.
 */
package com.evsatia.zipkin.context;

import com.evsatia.zipkin.trace.config.TraceConfig;
import com.evsatia.zipkin.utils.Utils;

import java.util.Map;
import java.util.Properties;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

public class PropertiesHolder extends PropertyPlaceholderConfigurer implements DisposableBean {

    @Override
    protected void processProperties(ConfigurableListableBeanFactory beanFactoryToProcess, Properties props) throws BeansException {

        // Placeholder substitution for the bean factory must happen whatever the tracing outcome,
        // so it comes before every early return below.
        super.processProperties(beanFactoryToProcess, props);

        TraceConfig traceConfig = TraceContext.getTraceConfig();

        //zipkin未开启
        if (!props.containsKey("ZIPKIN_ENABLE")
                || "false".equalsIgnoreCase((String) props.get("ZIPKIN_ENABLE"))) {
            traceConfig.setEnabled(false);
            logger.warn("zipkin is disabled");
            return;
        }

        //无zipkin地址
        if (!props.containsKey("ZIPKIN_URL")) {
            logger.warn("zipkin is disabled");
            traceConfig.setEnabled(false);
            return;
        }

        traceConfig.setZipkinUrl((String) props.get("ZIPKIN_URL"));

        //zipkin是否存活
        if (!Utils.isZipkinHostAlive((String) props.get("ZIPKIN_URL"))) {
            logger.warn("zipkin is disabled");
            traceConfig.setEnabled(false);
            return;
        }

        logger.warn("zipkin is alive");

        traceConfig.setEnabled(true);

        logger.warn("zipkin is enabled");

        //应用名称
        traceConfig.setApplicationName(props.getProperty("APPLICATION_NAME", "unknow"));

        //是否开启压缩
        if ("true".equalsIgnoreCase(props.getProperty("COMPRESSION_ENABLE", "true"))) {
            traceConfig.setCompressionEnabled(true);
        } else {
            traceConfig.setCompressionEnabled(false);
        }

        //联接超时时间
        if (props.get("CONNECT_TIMEOUT") == null) {
            traceConfig.setConnectTimeout(1000);
        } else {
            traceConfig.setConnectTimeout(Integer.parseInt((String) props.get("CONNECT_TIMEOUT")));
        }

        //刷新时间
        if (props.get("FLUSH_INTERVAL") == null) {
            traceConfig.setFlushInterval(1000);
        } else {
            traceConfig.setFlushInterval(Integer.parseInt((String) props.get("FLUSH_INTERVAL")));
        }

        //读取超时时间
        if (props.get("READ_TIMEOUT") == null) {
            traceConfig.setReadTimeout(1000);
        } else {
            traceConfig.setReadTimeout(Integer.parseInt((String) props.get("READ_TIMEOUT")));
        }

        //zipkin tcp客户端端口
        if (props.get("SERVER_PORT") == null) {
            traceConfig.setServerPort(20880);
        } else {
            traceConfig.setServerPort(Integer.parseInt((String) props.get("SERVER_PORT")));
        }

        //只启用服务消费者跟踪
        if (props.get("ZIPKIN_CONSUMER_ONLY") != null) {
            if ("true".equalsIgnoreCase((String) props.get("ZIPKIN_CONSUMER_ONLY"))) {
                traceConfig.setConsumerOnly(true);
            } else {
                traceConfig.setConsumerOnly(false);
            }
        } else {
            traceConfig.setConsumerOnly(false);
        }

        //自己启动池任务方法
        if (props.get("START_BY_POOL") != null) {

            String[] methodNames = ((String) props.get("START_BY_POOL")).split(",");

            if (methodNames.length > 0) {
                for (String methodName : methodNames) {
                    Map<String, String> map = traceConfig.getStartedByPool();
                    map.put(methodName, "startedByPool");
                }
            }
        }

    }


    @Override
    public void destroy() throws Exception {
    }

}
