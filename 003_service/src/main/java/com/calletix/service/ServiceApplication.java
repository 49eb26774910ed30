package com.calletix.service;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Starts the service: beans under com.calletix (ChatAssemblerImpl lives in the model module) and
 * the mappers in com.calletix.dal.mapper. It has no web server and keeps running for PaperJob's
 * schedule.
 */
@SpringBootApplication(scanBasePackages = "com.calletix")
@MapperScan("com.calletix.dal.mapper")
public class ServiceApplication {

    public static void main(String[] args) {
        SpringApplication.run(ServiceApplication.class, args);
    }
}
