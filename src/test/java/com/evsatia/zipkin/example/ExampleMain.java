/*
 * Command-line demo: builds the Spring context from example.xml and prints greetingService's reply
 * for each argument.
 */
package com.evsatia.zipkin.example;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 示例: 加载 example.xml, 每个命令行参数调用一次服务并打印结果
 */
public class ExampleMain {

    public static void main(String[] args) {
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("example.xml");
        GreetingService greetingService = context.getBean("greetingService", GreetingService.class);
        for (String word : args) {
            System.out.println(greetingService.greet(word));
        }
        context.close();
        // Ends the JVM even if non-daemon threads started by the context are still running.
        System.exit(0);
    }
}
