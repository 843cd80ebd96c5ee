/*
 * Contract for one way of producing an export from its parameters.
 */
package com.el.coordinator.boot.fsm.service.impl.exportstrategy;

import com.el.coordinator.boot.fsm.model.bo.ExportStrategyParam;

interface ExportStrategy {

    /**
     * 导出
     */
    long export(ExportStrategyParam param);
}
