package com.el.coordinator.boot.fsm.model.vo;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 导出结果
 */
@Data
@AllArgsConstructor
public class ExportResultRespVO {

    /** 是否同步导出 */
    private Boolean sync;
    /** 导出记录ID */
    private Long importId;
    /** 导出数据量 */
    private Long total;
}
