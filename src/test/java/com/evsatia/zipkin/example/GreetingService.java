/*
 * Example service contract: turns one word into a greeting.
 */
package com.evsatia.zipkin.example;

public interface GreetingService {

    String greet(String word);
}
