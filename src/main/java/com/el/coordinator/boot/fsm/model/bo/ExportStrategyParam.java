/*
 * Bundles what an export strategy needs: the template, the first page already fetched, and the
 * query and DataExport for fetching later pages. It also carries the record id that async progress
 * updates are stored under.
 */
package com.el.coordinator.boot.fsm.model.bo;

import com.el.coordinator.boot.fsm.service.exportdata.DataExport;
import com.el.coordinator.core.common.jpa.vo.PagingVO;
import com.el.coordinator.file.business.dto.TmplDTO;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 导出策略的参数
 */
@Data
@Accessors(chain = true)
public class ExportStrategyParam {

    /** 是否同步导出 */
    private boolean sync;
    private Long importId;
    private TmplDTO tmplDTO;
    /** 第一页数据 */
    private PagingVO<Serializable> firstPageData;
    private Serializable queryParam;
    private DataExport<Serializable, Serializable> dataExport;
}
