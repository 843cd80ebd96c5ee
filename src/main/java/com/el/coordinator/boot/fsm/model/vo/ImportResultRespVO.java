/*
 * Import reply that carries either a synchronous outcome or an async record id to poll. sync tells
 * the client which of the two nested results to read.
 */
package com.el.coordinator.boot.fsm.model.vo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 导入结果
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ImportResultRespVO {

    /** 是否同步导入 */
    private Boolean sync;
    private SyncResult syncResult;
    private AsyncResult asyncResult;

    /**
     * 同步导入的结果
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SyncResult {
        private Integer total;
        private Integer numSuccess;
        /**
         * One message per failed row, such as the row-numbered empty-name message the import tests
         * check.
         */
        private List<String> failRecords;
    }

    /**
     * 异步导入的结果
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AsyncResult {
        /** 导入记录ID，用于查询进度 */
        private Long importId;
    }
}
