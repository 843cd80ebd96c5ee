/*
 * Progress of an import or export. TmplImportConvert leaves rate unset, so it is filled
 * separately.
 */
package com.el.coordinator.boot.fsm.model.vo;

import lombok.Data;

/**
 * 导入（导出）进度
 */
@Data
public class ImportRateRespVO {

    private Long total;
    private Long count;
    private Boolean finish;
    private String tmplCode;
    /** 进度百分比 */
    private String rate;
}
