/*
 * Drives the export endpoints end to end over HTTP. Rows are added to HostApplication.ROWS, an
 * export is posted, and the outcome is checked through the reply, the progress endpoint, the
 * export record and the downloaded workbook. With 100 rows per sheet and 80 per page, a 250-row
 * result spans three sheets and four pages. All tests share the static row list, so each filters
 * on its own city to see only its rows.
 */
package com.el.coordinator.boot.fsm;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.excel.EasyExcelFactory;
import com.el.coordinator.boot.fsm.service.DataChannelService;
import com.el.coordinator.boot.fsm.util.excel.ExcelImportUtil;
import com.el.stub.host.HostApplication;
import com.el.stub.host.HostApplication.DemoRow;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * 数据导出 D3、D4、D5：模板 demo_export（asyncThreshold 100，exportSheetLimit 100），宿主替身每页 80 条
 */
class DataExportTest extends StandInTest {

    @Autowired
    private DataChannelService dataChannelService;
    @Autowired
    @Qualifier("yst_el_taskExecutor")
    private ThreadPoolTaskExecutor taskExecutor;

    /**
     * A row's name is the city followed by its index, and its age is the index, so row(city, i)
     * predicts each exported row.
     */
    private static void addRows(String city, int count) {
        for (int i = 0; i < count; i++) {
            DemoRow row = new DemoRow();
            row.setName(city + i);
            row.setAge(i);
            row.setCity(city);
            HostApplication.ROWS.add(row);
        }
    }

    /**
     * Returns the whole reply: data holds sync, importId and total, while msg holds the error
     * text.
     */
    private JsonNode export(Object query) {
        return rest.postForObject("/com/import/demo_export/export", query, JsonNode.class);
    }

    private boolean finished(long id) {
        // An export counts as finished once its record from the template API carries a result
        // object.
        return rest.getForObject(TMPL_API + "/record/{id}", JsonNode.class, id).at("/data/result").isObject();
    }

    private JsonNode rate(long id) {
        return rest.getForObject("/com/import/{id}/rate", JsonNode.class, id).get("data");
    }

    /**
     * 下载导出的文件，返回所有 sheet 的行（含表头行）
     */
    private List<Object> download(long id, int sheets) throws Exception {
        // The workbook is read twice: once to count its sheets, and once for all rows. headRow(0)
        // marks no row as a header, so each sheet's header line comes back as a data row.
        byte[] file = rest.getForObject("/com/import/export/{id}/file", byte[].class, id);
        assertThat(EasyExcelFactory.read(new ByteArrayInputStream(file)).build().excelExecutor().sheetList()).hasSize(sheets);
        return new ArrayList<>(ExcelImportUtil.instance(new ByteArrayInputStream(file)).headRow(0).readAllSync());
    }

    /**
     * Expected cells by column index as read back: name, age as text, then city.
     */
    private static Map<Integer, String> row(String city, int i) {
        return Map.of(0, city + i, 1, String.valueOf(i), 2, city);
    }

    private static final Map<Integer, String> HEADER = Map.of(0, "名称", 1, "年龄", 2, "城市");

    @Test
    void exportsSynchronouslyAndDownloads() throws Exception {
        // Five rows stay under the async threshold, so the export runs within the request and the
        // file can be downloaded at once.
        addRows("苏州", 5);
        JsonNode result = export(Map.of("city", "苏州"));
        assertThat(result.at("/data/sync").asBoolean()).isTrue();
        assertThat(result.at("/data/total").asLong()).isEqualTo(5);

        assertThat(download(result.at("/data/importId").asLong(), 1)).containsExactly(HEADER,
                row("苏州", 0), row("苏州", 1), row("苏州", 2), row("苏州", 3), row("苏州", 4));

        // An unfiltered export covers every row any test has added so far. Waiting for it makes
        // this test end only after that export completes.
        JsonNode all = export(Map.of());
        assertThat(all.at("/data/total").asLong()).isEqualTo(HostApplication.ROWS.size());
        long allId = all.at("/data/importId").asLong();
        await(() -> finished(allId));
    }

    @Test
    void exportsAsynchronouslyIntoSheetsWithTheRate() throws Exception {
        // 250 rows exceed the threshold, so the reply comes back before the export runs in the
        // background.
        addRows("杭州", 250);
        JsonNode result = export(Map.of("city", "杭州"));
        assertThat(result.at("/data/sync").asBoolean()).isFalse();
        long id = result.at("/data/importId").asLong();
        // Progress is stored after each 80-row page, so the first update reports 80 of 250 with
        // finish still false.
        await(() -> rate(id).get("count").asLong() > 0);
        assertThat(rate(id).get("finish").asBoolean()).isFalse();

        List<Object> rows = download(id, 3);
        List<Object> expected = new ArrayList<>();
        // The header row appears at positions 0, 100 and 200, because each 100-row sheet starts
        // with its own header: 250 data rows plus 3 headers.
        for (int i = 0; i < 250; i++) {
            if (i % 100 == 0) {
                expected.add(HEADER);
            }
            expected.add(row("杭州", i));
        }
        assertThat(rows).isEqualTo(expected);
        // rate is a percentage string and reads 100% once count reaches total.
        assertThat(rate(id).get("rate").asText()).isEqualTo("100%");
        assertThat(rate(id).get("count").asLong()).isEqualTo(250);
    }

    @Test
    void concurrentExportsKeepTheirOwnFiles() throws Exception {
        // Two background exports run at the same time, and each file must end up holding only its
        // own city's rows.
        addRows("宁波", 300);
        addRows("温州", 200);
        long first = export(Map.of("city", "宁波")).at("/data/importId").asLong();
        long second = export(Map.of("city", "温州")).at("/data/importId").asLong();
        await(() -> finished(first) && finished(second));
        // 300 rows fill three sheets exactly, giving 300 plus 3 header rows, 303. 200 rows need
        // two sheets, giving 202.
        assertThat(download(first, 3)).hasSize(303).contains(row("宁波", 299));
        assertThat(download(second, 2)).hasSize(202).contains(row("温州", 199));
    }

    @Test
    void leavesNoAuthenticationOnThePoolThreads() throws Exception {
        addRows("无锡", 150);
        // The authentication is set only around the export call, so the background task is started
        // while a user is logged in.
        SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken("user", null));
        long id = dataChannelService.exportData("demo_export", Map.of("city", "无锡")).getData().getImportId();
        SecurityContextHolder.clearContext();
        await(() -> finished(id));

        // One task per core thread, all held at a barrier until every one has arrived, forces the
        // tasks onto distinct threads. Every core thread then reports the authentication it sees.
        int threads = taskExecutor.getCorePoolSize();
        CyclicBarrier barrier = new CyclicBarrier(threads);
        List<Future<Authentication>> seen = new ArrayList<>();
        for (int i = 0; i < threads; i++) {
            seen.add(taskExecutor.submit(() -> {
                // The 10-second bound makes a task fail with TimeoutException instead of hanging
                // when fewer threads become free.
                barrier.await(10, TimeUnit.SECONDS);
                return SecurityContextHolder.getContext().getAuthentication();
            }));
        }
        for (Future<Authentication> authentication : seen) {
            // Null on every thread shows that the export task left the caller's authentication
            // behind on no pool thread.
            assertThat(authentication.get()).isNull();
        }
    }

    @Test
    void refusesQueriesWithNoRowsOrTheWrongShape() {
        // Three refusals: no rows match, a city given as a list cannot be converted into the
        // query, and the template code is unknown.
        assertThat(export(Map.of("city", "无此城市")).get("msg").asText()).isEqualTo("导出失败，没有符合条件的数据");
        assertThat(export(Map.of("city", List.of("a", "b"))).get("msg").asText()).isEqualTo("导出失败，转换查询参数失败，请检查参数格式");
        assertThat(rest.postForObject("/com/import/unknown/export", Map.of(), JsonNode.class).get("msg").asText()).isEqualTo("数据服务不存在或未启用");
    }
}
