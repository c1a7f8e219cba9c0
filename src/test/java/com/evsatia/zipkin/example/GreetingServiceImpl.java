/*
 * Provider side: puts Hello and a comma before the word, so a gives Hello, a.
 */
package com.evsatia.zipkin.example;

public class GreetingServiceImpl implements GreetingService {

    public String greet(String word) {
        return "Hello, " + word;
    }
}
