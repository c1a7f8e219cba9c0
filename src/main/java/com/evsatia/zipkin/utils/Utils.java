/*
 * Decides whether a Dubbo invocation should be traced, and checks whether a tracing server accepts
 * TCP connections. getSample combines the global enabled switch, the invocation's "zipkin"
 * attachment and the parent sample flag kept in TraceContext. When neither the attachment nor the
 * flag gives a decision, it draws a random number against the sample rate and stores the result,
 * so later calls without an attachment reuse it. isZipkinHostAlive opens and closes a socket to
 * the URL's host and port.
 */
package com.evsatia.zipkin.utils;

import com.alibaba.dubbo.rpc.Invocation;
import com.evsatia.zipkin.context.TraceContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.Map;
import java.util.Random;

/**
 * 工具类
 */
public class Utils {

	/**
	 * An explicit yes/no attachment (case-insensitive) overrides and overwrites the stored flag;
	 * any other attachment value, or an exception, yields false.
	 */
	public static boolean getSample(Invocation invocation) {
		try {
			if (!TraceContext.getTraceConfig().isEnabled()) {
				return false;
			}
			Map<String, String> attaches = invocation.getAttachments();
			/**
			 * 1. dubbo接口无zipkin信息, dubbo接口已经得到请求链路是否追踪信息
			 */
			if (!attaches.containsKey("zipkin") && TraceContext.getParentSampleFlag() != null && TraceContext.getParentSampleFlag()) {
				return true;
			} else if (!attaches.containsKey("zipkin") && TraceContext.getParentSampleFlag() != null && !TraceContext.getParentSampleFlag()) {
				return false;
			} else if (!attaches.containsKey("zipkin") && TraceContext.getParentSampleFlag() == null) {
				
				Random random = new Random();
				// nextInt(100) gives 0..99, so data / 100f spans 0.00..0.99; with a rate of 0.3,
				// values 0..29 pass, which is 30 of 100 outcomes.
				int data = random.nextInt(100);
				
				if (data / 100f < TraceContext.getSampleRate()) {
					// Storing the decision sends the next call without an attachment into one of
					// the first two branches instead of drawing again.
					TraceContext.setParentSampleFlag(true);
					return true;
				} else {
					TraceContext.setParentSampleFlag(false);
					return false;
				}
				
			/**
			 * 2. dubbo接口有zipkin信息
			 */
			}else if (attaches.containsKey("zipkin") && "yes".equalsIgnoreCase(attaches.get("zipkin"))) {
				TraceContext.setParentSampleFlag(true);
				return true;
			}else if(attaches.containsKey("zipkin") && "no".equalsIgnoreCase(attaches.get("zipkin"))){
				TraceContext.setParentSampleFlag(false);
				return false;
			}else {
				return false;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean isZipkinHostAlive(String zipkinUrl) {
		Socket pingSocket = null;
        PrintWriter out = null;
        BufferedReader in = null;
        URL url =  null;
        try {
			url = new URL(zipkinUrl);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			return false;
		}
        // URL without an explicit port falls back to the protocol's default port
        int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
        try {
        	// Only the connection is tested; nothing is sent or read, so any listener on that port
        	// counts as alive.
        	pingSocket = new Socket(url.getHost(), port);
            out = new PrintWriter(pingSocket.getOutputStream(), true);
            in = new BufferedReader(new InputStreamReader(pingSocket.getInputStream()));
        } catch (IOException e) {
        	return false;
        }finally {
        	if(out != null) {
        		out.close();
        	}
        	if(in != null) {
        		try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
        	if(pingSocket != null) {
        		try {
					pingSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        	} 
        }
        // Reached only when the URL parsed and the connection opened.
        return true;
	}
}
