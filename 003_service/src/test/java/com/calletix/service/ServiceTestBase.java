package com.calletix.service;

import org.springframework.boot.test.context.SpringBootTest;

/**
 * The real program on MariaDB (database calletix_test, made by .ci/run from the schema) and Redis.
 */
@SpringBootTest(classes = ServiceApplication.class, properties = "db.name=calletix_test")
public abstract class ServiceTestBase {
}
