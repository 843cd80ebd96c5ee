/*
 * Starts its own instance of the host application, outside Spring's test support, after first
 * creating an import record on the file-service server, so the new instance finds that record
 * unfinished when it starts. Test 1 waits until the record carries a failed result. Test 2 takes
 * limiter counts, closes the instance and reads the limiter hash in Redis. The two tests must run
 * in that order, because closing the instance ends what test 1 observes.
 */
package com.el.coordinator.boot.fsm;

import static org.assertj.core.api.Assertions.assertThat;

import com.el.coordinator.boot.fsm.support.FsmTmplSupport;
import com.el.stub.host.HostApplication;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.web.client.RestTemplate;

/**
 * D6、D7：服务启动时关闭未结束的记录，正常停止时归还限流计数。
 * FsmTmplSupport 在一个进程中只归还一次，所以本类在其他测试类之后执行，且只停止一次服务。
 */
@Order(Integer.MAX_VALUE)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LifecycleTest {

    /**
     * A plain RestTemplate throws on 4xx and 5xx, unlike TestRestTemplate, so a failing call to
     * the template API fails the test at once.
     */
    private static final RestTemplate SERVER = new RestTemplate();
    private static long unfinishedId;
    private static ConfigurableApplicationContext service;

    @BeforeAll
    static void startServiceWithARecordLeftUnfinished() {
        // Reading StandInTest's constants initialises that class and starts the file-service
        // server if no earlier test class has; the record exists before the host starts, so it is
        // unfinished when the host starts up.
        unfinishedId = SERVER.postForObject(StandInTest.TMPL_API + "/demo_import/record", null, JsonNode.class).get("data").asLong();
        // Port 0 picks a free port; the local path matches the one StandInTest's context uses.
        service = new SpringApplicationBuilder(HostApplication.class).run("--server.port=0",
                "--el.fsm.remote.server-url=" + StandInTest.SERVER_URL, "--el.fsm.local.path=target/el-fsm-test");
    }

    private static JsonNode result(long id) {
        // Before the record is closed, /data/result is not a JSON object, which is what the wait
        // below tests for.
        return SERVER.getForObject(StandInTest.TMPL_API + "/record/{id}", JsonNode.class, id).at("/data/result");
    }

    @Test
    @Order(1)
    void closesRecordsLeftUnfinishedAtStart() throws Exception {
        // Polls for up to about 10 seconds until the record has a result object.
        StandInTest.await(() -> result(unfinishedId).isObject());
        assertThat(result(unfinishedId).get("success").asBoolean()).isFalse();
        // The expected message says the system stopped abnormally.
        assertThat(result(unfinishedId).get("failMsg").asText()).isEqualTo("系统异常停止");
    }

    @Test
    @Order(2)
    void givesTheLimiterCountsBackAtStop() {
        // Default settings, meaning Redis on localhost:6379 for Lettuce; afterPropertiesSet must
        // run before the template can open connections.
        LettuceConnectionFactory connectionFactory = new LettuceConnectionFactory();
        connectionFactory.afterPropertiesSet();
        StringRedisTemplate redis = new StringRedisTemplate(connectionFactory);
        // A nanoTime suffix keeps the key unique, so leftovers from an earlier run cannot change
        // the counts.
        String key = "stop_test_" + System.nanoTime();

        // The call must succeed and leave 2 under the key in the limiter hash.
        assertThat(FsmTmplSupport.updateLimiter(key, "5", 2, true)).isTrue();
        assertThat(redis.opsForHash().get(DataImportTest.LIMITER, key)).isEqualTo("2");
        // 本实例已归还、另一实例占用着的计数
        String other = key + "_other";
        assertThat(FsmTmplSupport.updateLimiter(other, "5", 1, true)).isTrue();
        assertThat(FsmTmplSupport.updateLimiter(other, "5", 1, false)).isTrue();
        // The direct increment is a count that this process never took, so closing it must leave
        // that count in place.
        redis.opsForHash().increment(DataImportTest.LIMITER, other, 1);
        // Closing the context returns this process's counts: key drops from 2 to 0, while other
        // keeps the 1 added directly.
        service.close();
        assertThat(redis.opsForHash().get(DataImportTest.LIMITER, key)).isEqualTo("0");
        assertThat(redis.opsForHash().get(DataImportTest.LIMITER, other)).isEqualTo("1");

        // Both keys are removed so the shared hash does not grow across runs.
        redis.opsForHash().delete(DataImportTest.LIMITER, key, other);
        connectionFactory.destroy();
    }
}
