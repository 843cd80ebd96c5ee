/*
 * Tests ExcelImportUtil against an in-memory workbook with two header rows (column titles, then
 * field names) and three data rows. The rows are read whole into DemoRow beans or into maps, and
 * also in batches through a callback. Each test builds a new ExcelImportUtil over a new stream of
 * the same bytes, because a stream can be read only once.
 */
package com.el.coordinator.boot.fsm.util.excel;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.excel.EasyExcelFactory;
import com.el.coordinator.boot.fsm.util.excel.support.ImportDataModel;
import com.el.stub.host.HostApplication.DemoRow;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ExcelImportUtilTest {

    /**
     * Built once at class load and shared by every test; the second data row leaves age empty to
     * check how a blank cell is read.
     */
    private static final byte[] SHEET = sheet();

    private static byte[] sheet() {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        EasyExcelFactory.write(outputStream).sheet("data").doWrite(List.of(
                List.of("名称", "年龄", "城市"), List.of("name", "age", "city"),
                List.of("张三", "30", "上海"), List.of("李四", "", "北京"), List.of("王五", "25", "深圳")));
        return outputStream.toByteArray();
    }

    private static ExcelImportUtil excel() {
        // headRow(2) marks the first two rows as headers, so the data starts at the row for 张三.
        return ExcelImportUtil.instance(new ByteArrayInputStream(SHEET)).headRow(2);
    }

    @Test
    void readsWholeSheetIntoTheBeanTypeOrMaps() throws Exception {
        // Field names given in column order map column 0 to name, 1 to age and 2 to city.
        List<?> byFieldList = excel().dataType(DemoRow.class, List.of("name", "age", "city")).readAllSync();
        assertThat(byFieldList).hasSize(3).allMatch(DemoRow.class::isInstance);
        DemoRow second = (DemoRow) byFieldList.get(1);
        assertThat(second.getName()).isEqualTo("李四");
        // The empty age cell must read as null, not as an empty string or zero.
        assertThat(second.getAge()).isNull();
        assertThat(second.getCity()).isEqualTo("北京");

        // 字段名取自第 2 个表头行
        List<?> byHeadRow = excel().dataType(DemoRow.class, 2).readAllSync();
        // Names taken from header row 2 (name, age, city) must give equal beans; list equality
        // here relies on DemoRow's equals.
        assertThat(byHeadRow).isEqualTo(byFieldList);

        // Without a data type, each row comes back as a map keyed by column index, with the cells
        // as strings.
        List<?> maps = excel().readAllSync();
        assertThat(maps).hasSize(3);
        assertThat((Map<Object, Object>) maps.get(2)).containsEntry(0, "王五").containsEntry(1, "25");
    }

    @Test
    void readsInBatches() throws Exception {
        List<ImportDataModel> batches = new ArrayList<>();
        // Batch size 2 splits the three rows into a full batch and a last batch of one, and only
        // the last batch reports finish as true.
        excel().dataType(DemoRow.class, List.of("name", "age", "city")).readAllAsync(batches::add, 2);
        assertThat(batches).extracting(ImportDataModel::isFinish).containsExactly(false, true);
        assertThat(batches.get(0).getDataList()).extracting("name").containsExactly("张三", "李四");
        assertThat(batches.get(1).getDataList()).extracting("name").containsExactly("王五");
    }
}
