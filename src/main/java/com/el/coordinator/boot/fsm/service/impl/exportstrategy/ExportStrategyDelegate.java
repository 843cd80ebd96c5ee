/*
 * Single entry point for exports. It hands every request to one SheetExportStrategy, built once at
 * construction from the file service and template support.
 */
package com.el.coordinator.boot.fsm.service.impl.exportstrategy;

import com.el.coordinator.boot.fsm.model.bo.ExportStrategyParam;
import com.el.coordinator.boot.fsm.service.FileService;
import com.el.coordinator.boot.fsm.support.FsmTmplSupport;

import org.springframework.stereotype.Component;

/**
 * 导出策略的入口
 */
@Component
public class ExportStrategyDelegate {

    private final ExportStrategy exportStrategy;

    public ExportStrategyDelegate(FileService<?> fileService, FsmTmplSupport fsmTmplSupport) {
        this.exportStrategy = new SheetExportStrategy(fileService, fsmTmplSupport);
    }

    /**
     * 导出
     *
     * @return 导出数据量
     */
    public long export(ExportStrategyParam param) {
        // Returns the number of rows the strategy wrote.
        return exportStrategy.export(param);
    }
}
