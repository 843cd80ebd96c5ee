/*
 * Streams paged query results into one Excel file with EasyExcel, using BaseExportStrategy helpers
 * for headers, field order, limits, file creation and progress. The caller supplies the first
 * page, and later pages come from DataExport with page indexes 1, 2 and so on. The loop stops when
 * a page is empty or total rows are written, and the file is updated only after the writer has
 * finished.
 */
package com.el.coordinator.boot.fsm.service.impl.exportstrategy;

import cn.hutool.core.collection.CollUtil;

import com.alibaba.excel.EasyExcelFactory;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.el.coordinator.boot.fsm.model.bo.ExportStrategyParam;
import com.el.coordinator.boot.fsm.service.FileService;
import com.el.coordinator.boot.fsm.support.FsmTmplSupport;
import com.el.coordinator.core.common.jpa.vo.PagingVO;
import com.el.coordinator.file.business.dto.ImportRateDTO;
import com.el.coordinator.file.business.dto.TmplDTO;

import java.io.File;
import java.io.Serializable;
import java.util.List;

/**
 * 导出到一个文件：先写模板的表头行，再逐页写数据，每个 sheet 达到限额时新建 sheet
 */
class SheetExportStrategy extends BaseExportStrategy {

    SheetExportStrategy(FileService fileService, FsmTmplSupport fsmTmplSupport) {
        super(fileService, fsmTmplSupport);
    }

    @Override
    public long export(ExportStrategyParam param) {
        TmplDTO tmplDTO = param.getTmplDTO();
        List<List<String>> headers = obtainHeaders(tmplDTO);
        List<String> fields = obtainAttributes(tmplDTO);
        int sheetLimit = sheetLimit(tmplDTO);
        int pageSize = obtainPageSize(param.getDataExport());
        long total = param.getFirstPageData().getTotal();
        long count = 0;
        // Starting at the limit forces a new sheet to open before the first row is written.
        int sheetRows = sheetLimit;
        WriteSheet sheet = null;
        File file = createExportFile(param);
        ExcelWriter writer = EasyExcelFactory.write(file).build();
        try {
            List<Serializable> records = param.getFirstPageData().getRecords();
            // The page already written came in through param, so the first fetch passes page 1.
            // Either an empty page or reaching the first page's total ends the loop, so rows
            // beyond that total are never written.
            for (int page = 1; CollUtil.isNotEmpty(records) && count < total; page++) {
                List<List<String>> rows = convertExportData(records, fields);
                for (int start = 0; start < rows.size() && count < total; ) {
                    // When the sheet is full, open the next sheet number (0 first) and write the
                    // template header rows into it. Header rows do not count toward sheetRows.
                    if (sheetRows == sheetLimit) {
                        sheet = EasyExcelFactory.writerSheet(sheet == null ? 0 : sheet.getSheetNo() + 1).build();
                        writer.write(headers, sheet);
                        sheetRows = 0;
                    }
                    // end is capped three ways: rows left in this page, room left in the sheet,
                    // and rows left of total. With a limit of 100 and 80-row pages, page two
                    // writes 20 rows to fill sheet 0, then opens sheet 1 for its other 60.
                    int end = (int) Math.min(Math.min(rows.size(), start + sheetLimit - sheetRows), start + total - count);
                    writer.write(rows.subList(start, end), sheet);
                    sheetRows += end - start;
                    count += end - start;
                    start = end;
                }
                // Progress is stored only for async exports, under importId. finish turns true
                // once count reaches total.
                if (!param.isSync()) {
                    updateRate(param.getImportId(), ImportRateDTO.builder().total(total).count(count)
                            .finish(count >= total).tmplCode(tmplDTO.getCode()).build());
                }
                // No further query is made once total is reached. The resulting null records end
                // the loop.
                PagingVO<Serializable> pageData = count < total ? param.getDataExport().execute(param.getQueryParam(), page, pageSize) : null;
                records = pageData == null ? null : pageData.getRecords();
            }
        } finally {
            // The writer is finished even when writing throws, but the export file is updated only
            // when no exception occurred.
            writer.finish();
        }
        updateExportFile(param, file, 0);
        // This count can be below total if pages run out early.
        return count;
    }
}
