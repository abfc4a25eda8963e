/*
 * Starts the Spring Boot service, scans com.sellavik.dao for MyBatis mappers and turns on
 * scheduling so @Scheduled methods run after startup.
 */
package com.sellavik;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

import tk.mybatis.spring.annotation.MapperScan;

@SpringBootApplication
@MapperScan("com.sellavik.dao")
@EnableScheduling
public class Application {

    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }

}
