/*
 * Posts generated workbooks to the import endpoint. It checks the reply, the rows stored in
 * HostApplication.ROWS, the import record and progress, and the per-template counter of running
 * imports kept in a Redis hash. The template's concurrentLimit of 1 refuses a second import while
 * one runs, so the demo_import counter is deleted before each test. Every generated file with at
 * least four rows has exactly one row with an empty name, which is why each such import reports
 * one failure.
 */
package com.el.coordinator.boot.fsm;

import static org.assertj.core.api.Assertions.assertThat;

import com.el.coordinator.boot.fsm.support.FsmTmplSupport;
import com.el.coordinator.boot.fsm.util.excel.ExcelImportUtil;
import com.el.coordinator.file.business.dto.TmplDTO;
import com.el.stub.fsmservice.FsmServiceApplication;
import com.el.stub.host.HostApplication;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * 数据导入 D1、D2、D5：模板 demo_import（asyncThreshold 100，dataLimitPer 1000，concurrentLimit 1）
 */
class DataImportTest extends StandInTest {

    /**
     * A Redis hash with one field per template code. The braces form a Redis Cluster hash tag.
     */
    static final String LIMITER = "{yst}:el_fsm_tmpl";

    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    @BeforeEach
    void freeLimiter() {
        // Clears any count left by an earlier test, so the first import here is not refused as
        // over the limit.
        stringRedisTemplate.opsForHash().delete(LIMITER, "demo_import");
    }

    /**
     * 按模板的两行表头生成导入文件，第 4 行起名称为空
     */
    static byte[] importFile(String city, int rows) {
        // Two header rows, labels and then field names, matching the template's two-row header.
        List<List<String>> sheet = new ArrayList<>(List.of(List.of("名称", "年龄", "城市"), List.of("name", "age", "city")));
        for (int i = 0; i < rows; i++) {
            // Data index 3 lands on sheet row 6, after the two headers, which produces the message
            // for row 6. Ages cycle from 20 to 69.
            sheet.add(List.of(i == 3 ? "" : city + i, String.valueOf(20 + i % 50), city));
        }
        return xlsx(sheet);
    }

    private JsonNode importData(String tmplCode, byte[] file) {
        // The template code is put into the path by text replacement, and the file is posted as
        // data.xlsx.
        return postFile("/com/import/{tmplCode}/data".replace("{tmplCode}", tmplCode), named(file, "data.xlsx"));
    }

    private JsonNode record(long id) {
        return rest.getForObject(TMPL_API + "/record/{id}", JsonNode.class, id).get("data");
    }

    private long importAsync(String city) {
        // 300 rows exceed the threshold of 100, so the reply carries only an importId.
        JsonNode result = importData("demo_import", importFile(city, 300));
        assertThat(result.at("/data/sync").asBoolean()).as(result.toString()).isFalse();
        return result.at("/data/asyncResult/importId").asLong();
    }

    private static long countRows(String city) {
        // The list is locked while counting, because background imports may be adding to it at the
        // same moment.
        synchronized (HostApplication.ROWS) {
            return HostApplication.ROWS.stream().filter(row -> city.equals(row.getCity())).count();
        }
    }

    @Test
    void downloadsTheTemplate() throws Exception {
        byte[] tmpl = rest.getForObject("/com/import/demo_import/tmpl", byte[].class);
        // Header rows are read as data, so the template's two header rows make up its whole
        // content.
        List<Object> rows = new ArrayList<>(ExcelImportUtil.instance(new ByteArrayInputStream(tmpl)).headRow(0).readAllSync());
        assertThat(rows).containsExactly(Map.of(0, "名称", 1, "年龄", 2, "城市"), Map.of(0, "name", 1, "age", 2, "city"));
    }

    @Test
    void importsSynchronouslyUpToTheThreshold() {
        JsonNode result = importData("demo_import", importFile("同步", 10));
        assertThat(result.at("/data/sync").asBoolean()).isTrue();
        assertThat(result.at("/data/syncResult/total").asInt()).isEqualTo(10);
        // Ten rows with one empty name leave nine stored.
        assertThat(result.at("/data/syncResult/numSuccess").asInt()).isEqualTo(9);
        assertThat(result.at("/data/syncResult/failRecords/0").asText()).isEqualTo("第6行：名称为空");
        assertThat(countRows("同步")).isEqualTo(9);
        // The counter is back at 0 after a synchronous import, so its slot was released.
        assertThat(stringRedisTemplate.opsForHash().get(LIMITER, "demo_import")).isEqualTo("0");
    }

    @Test
    void importsAsynchronouslyAboveTheThreshold() throws Exception {
        long importId = importAsync("异步");
        // A record gains a result only when the background import is done.
        await(() -> record(importId).hasNonNull("result"));
        assertThat(countRows("异步")).isEqualTo(299);
        JsonNode record = record(importId);
        assertThat(record.get("numTotal").asLong()).isEqualTo(300);
        assertThat(record.at("/result/numSuc").asLong()).isEqualTo(299);
        assertThat(record.at("/result/failMsg").asText()).isEqualTo("第6行：名称为空");
    }

    @Test
    void answersTheRateWhileRunningAndWhenDone() throws Exception {
        long importId = importAsync("进度");
        // Wait for the first progress update, then check that the import is still running. finish
        // can only be false while rows remain.
        await(() -> rest.getForObject("/com/import/{id}/rate", JsonNode.class, importId).at("/data/count").asLong() > 0);
        JsonNode running = rest.getForObject("/com/import/{id}/rate", JsonNode.class, importId).get("data");
        assertThat(running.get("finish").asBoolean()).isFalse();
        assertThat(running.get("rate").asText()).isNotEqualTo("100%");

        await(() -> record(importId).hasNonNull("result"));
        JsonNode done = rest.getForObject("/com/import/{id}/rate", JsonNode.class, importId).get("data");
        // count is the 299 rows that succeeded, out of a total of 300.
        assertThat(done.get("count").asLong()).isEqualTo(299);
        assertThat(done.get("total").asLong()).isEqualTo(300);
        // An unknown import id gets an error message instead of progress.
        assertThat(rest.getForObject("/com/import/{id}/rate", JsonNode.class, 999_999).get("msg").asText()).isEqualTo("导入记录不存在");
    }

    @Test
    void refusesWhatTheTemplateDoesNotAllow() throws Exception {
        assertThat(importData("unknown", importFile("拒绝", 1)).get("msg").asText()).isEqualTo("数据服务不存在或未启用");
        // Zero data rows, and 1001 rows against dataLimitPer 1000, are both refused before any row
        // is stored.
        assertThat(importData("demo_import", importFile("拒绝", 0)).get("msg").asText()).isEqualTo("导入失败，导入数据为空");
        assertThat(importData("demo_import", importFile("拒绝", 1001)).get("msg").asText()).isEqualTo("导入失败，每次最多允许导入1000条");
        assertThat(countRows("拒绝")).isZero();

        // While this async import holds the only slot, a second import is refused. Once it
        // finishes the counter is 0, and a one-row import goes through synchronously.
        long importId = importAsync("限流");
        assertThat(importData("demo_import", importFile("限流", 1)).get("msg").asText()).isEqualTo("当前访问用户过多，请稍后再试");
        await(() -> record(importId).hasNonNull("result"));
        assertThat(stringRedisTemplate.opsForHash().get(LIMITER, "demo_import")).isEqualTo("0");
        assertThat(importData("demo_import", importFile("限流", 1)).at("/data/sync").asBoolean()).isTrue();
    }

    @Test
    void importsWhenTheTemplateSetsNoPerImportLimit() {
        // This edits the template object held by the running server bean directly. finally
        // restores 1000 so other tests keep the limit.
        TmplDTO tmplDTO = SERVER.getBean(FsmServiceApplication.Settings.class).getTemplates().get(0);
        tmplDTO.setDataLimitPer(null);
        try {
            assertThat(importData("demo_import", importFile("不限", 10)).at("/data/syncResult/numSuccess").asInt()).isEqualTo(9);
        } finally {
            tmplDTO.setDataLimitPer(1000);
        }
    }

    @Test
    void limiterCountsUpToItsMaximum() {
        String key = "limiter_test_" + System.nanoTime();
        // With maximum 2 and step 1, two increments succeed, the third returns false, a decrement
        // succeeds, and the next increment succeeds again, leaving 2.
        assertThat(FsmTmplSupport.updateLimiter(key, "2", 1, true)).isTrue();
        assertThat(FsmTmplSupport.updateLimiter(key, "2", 1, true)).isTrue();
        assertThat(FsmTmplSupport.updateLimiter(key, "2", 1, true)).isFalse();
        assertThat(FsmTmplSupport.updateLimiter(key, "2", 1, false)).isTrue();
        assertThat(FsmTmplSupport.updateLimiter(key, "2", 1, true)).isTrue();
        assertThat(stringRedisTemplate.opsForHash().get(LIMITER, key)).isEqualTo("2");
        // Decrementing 5 from 2 leaves 0, not -3, so the count does not drop below zero.
        assertThat(FsmTmplSupport.updateLimiter(key, "2", 5, false)).isTrue();
        assertThat(stringRedisTemplate.opsForHash().get(LIMITER, key)).isEqualTo("0");
        // Removes this test's own field, so the hash keeps only template counters.
        stringRedisTemplate.opsForHash().delete(LIMITER, key);
    }
}
