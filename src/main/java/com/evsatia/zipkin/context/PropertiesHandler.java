/*
 * Copies settings from an injected ZipkinProperties bean into the shared TraceConfig from
 * TraceContext once Spring has finished setting this bean's properties. Tracing is switched off
 * and the method returns early in three cases: the enable flag is false, the URL equals "empty" in
 * any letter case, or Utils.isZipkinHostAlive rejects the URL. Only when all three checks pass are
 * the remaining values copied. setZipkinProperties must run before afterPropertiesSet, because its
 * first step reads that field.
 */
package com.evsatia.zipkin.context;

import com.evsatia.zipkin.trace.config.TraceConfig;
import com.evsatia.zipkin.utils.Utils;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.StringUtils;

public class PropertiesHandler implements InitializingBean {

    protected final Log logger = LogFactory.getLog(PropertiesHandler.class);

    private ZipkinProperties zipkinProperties;

    /**
     * Spring calls this after injection. A null zipkinProperties throws NullPointerException on
     * the first read, before any config is touched.
     */
    public void afterPropertiesSet() throws Exception {

        TraceConfig traceConfig = TraceContext.getTraceConfig();
        boolean isEnable = zipkinProperties.isZIPKIN_ENABLE();

        //zipkin未开启
        if (!isEnable) {
            traceConfig.setEnabled(false);
            logger.warn("zipkin is disabled");
            return;
        }

        //zipkin地址
        String zipkinUrl = zipkinProperties.getZIPKIN_URL();

        //无zipkin地址
        if ("empty".equalsIgnoreCase(zipkinUrl)) {
            logger.warn("zipkin is disabled");
            traceConfig.setEnabled(false);
            return;
        }

        // The URL is stored before the liveness check, so it stays on the config even when that
        // check then disables tracing.
        traceConfig.setZipkinUrl(zipkinUrl);

        //zipkin是否存活
        if (!Utils.isZipkinHostAlive(zipkinUrl)) {
            logger.warn("zipkin is disabled");
            traceConfig.setEnabled(false);
            return;
        }

        logger.warn("zipkin is alive");
        traceConfig.setEnabled(true);

        //应用名称
        traceConfig.setApplicationName(zipkinProperties.getAPPLICATION_NAME());

        //是否开启压缩
        traceConfig.setCompressionEnabled(zipkinProperties.isCOMPRESSION_ENABLE());

        //联接超时时间
        traceConfig.setConnectTimeout(zipkinProperties.getCONNECT_TIMEOUT());

        //刷新时间
        traceConfig.setFlushInterval(zipkinProperties.getFLUSH_INTERVAL());

        //读取超时时间
        traceConfig.setReadTimeout(zipkinProperties.getREAD_TIMEOUT());

        //zipkin tcp客户端端口
        traceConfig.setServerPort(zipkinProperties.getSERVER_PORT());

        //只启用服务消费者跟踪
        traceConfig.setConsumerOnly(zipkinProperties.isZIPKIN_CONSUMER_ONLY());

        //自己启动池任务方法
        String startByPool = zipkinProperties.getSTART_BY_POOL();

        // Each comma-separated name is added as a key with a fixed marker value, so "a,b" gives
        // keys "a" and "b". Names are not trimmed, so "a, b" stores " b", and a repeated name just
        // overwrites its key.
        if (!StringUtils.isEmpty(startByPool)) {

            String[] methodNames = startByPool.split(",");

            if (methodNames.length > 0) {
                for (String methodName : methodNames) {
                    Map<String, String> map = traceConfig.getStartedByPool();
                    map.put(methodName, "startedByPool");
                }
            }
        }
    }

    public void setZipkinProperties(ZipkinProperties zipkinProperties) {
        this.zipkinProperties = zipkinProperties;
    }

    public ZipkinProperties getZipkinProperties() {
        return zipkinProperties;
    }
}
