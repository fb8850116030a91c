/*
 * Spring Boot entry point; main starts the application context, which scans this package and its
 * subpackages for components.
 */
package com.calnelor.sec.vibranium;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class VibraniumApplication {

    public static void main(String[] args) {
        SpringApplication.run(VibraniumApplication.class, args);
    }
}
