/*
 * Base for the starter's integration tests. It starts the file-service server application once per
 * JVM in a static field and points the host application's el.fsm.remote.server-url at it. It gives
 * subclasses a REST client, the FileService bean and helpers for multipart posts, uploads, xlsx
 * bytes and polling. Every subclass, and LifecycleTest through its constants, talks to that one
 * server, which this class does not close.
 */
package com.el.coordinator.boot.fsm;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.excel.EasyExcelFactory;
import com.el.coordinator.boot.fsm.service.FileService;
import com.el.stub.fsmservice.FsmServiceApplication;
import com.el.stub.host.HostApplication;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.function.BooleanSupplier;


import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * 宿主应用替身加 starter 的真实上下文，连接真实 Redis 和同一 JVM 中随机端口上的 el-fsm-service 替身
 */
@SpringBootTest(classes = HostApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "el.fsm.local.path=target/el-fsm-test")
public abstract class StandInTest {

    /**
     * Started during class initialisation, before Spring builds the test context, so its port is
     * known by the time serverUrl registers the property.
     */
    protected static final ConfigurableApplicationContext SERVER = FsmServiceApplication.builder().run("--server.port=0");
    /**
     * Spring Boot sets local.server.port once the embedded server has bound the random port.
     */
    protected static final String SERVER_URL = "http://localhost:" + SERVER.getEnvironment().getProperty("local.server.port");
    /**
     * Template API on the same server, which LifecycleTest uses to create and read import records.
     */
    protected static final String TMPL_API = SERVER_URL + "/coordinator/el-fsm-service/api/tmpl";

    @Autowired
    protected TestRestTemplate rest;
    @Autowired
    protected FileService<Object> fileService;

    @DynamicPropertySource
    static void serverUrl(DynamicPropertyRegistry registry) {
        // Overrides the remote URL in the host context so that REMOTE tests reach the server
        // running in this JVM.
        registry.add("el.fsm.remote.server-url", () -> SERVER_URL);
    }

    protected static Resource named(byte[] bytes, String name) {
        // ByteArrayResource has no filename, and without one the multipart writer sends the part
        // as a plain field; overriding getFilename makes it a file part with this name.
        return new ByteArrayResource(bytes) {
            @Override
            public String getFilename() {
                return name;
            }
        };
    }

    /**
     * 以 multipart 表单 POST：file 及成对的其他字段
     */
    protected JsonNode postFile(String url, Resource file, String... fields) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // A null file sends the form with no file part, which the tests use for empty uploads and
        // for the chunk merge.
        if (file != null) {
            form.add("file", file);
        }
        // fields holds name/value pairs; an odd count throws ArrayIndexOutOfBoundsException when
        // the last name has no value.
        for (int i = 0; i < fields.length; i += 2) {
            form.add(fields[i], fields[i + 1]);
        }
        return rest.postForObject(url, form, JsonNode.class);
    }

    /**
     * 经 /com/file/v1/upload 上传，返回文件编码
     */
    protected String upload(byte[] bytes, String name, String... fields) {
        JsonNode result = postFile("/com/file/v1/upload", named(bytes, name), fields);
        // The whole response is used as the assertion description, so a failed upload shows the
        // server's message.
        assertThat(result.get("success").asBoolean()).as(result.toString()).isTrue();
        return result.at("/data/fileCode").asText();
    }

    protected static byte[] xlsx(List<List<String>> rows) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Each inner list becomes one row of a sheet named data, in list order.
        EasyExcelFactory.write(outputStream).sheet("data").doWrite(rows);
        return outputStream.toByteArray();
    }

    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks up to 100 times with 100 ms sleeps, about 10 seconds, then checks once more so
        // that a condition met during the last sleep still passes.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("10 秒内条件未满足");
        }
    }
}
