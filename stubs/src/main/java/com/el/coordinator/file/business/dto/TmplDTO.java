package com.el.coordinator.file.business.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * 替身（stubs/）：代替厂商类库 el-fsm-api 的导入导出模板。
 */
@Data
public class TmplDTO implements Serializable {

    private String code;
    private String name;
    private Boolean enabled;
    /** 是否为导出模板 */
    private Boolean export;
    /** 模板的表头行，每行为各列的值 */
    private List<List<String>> attributes;
    /** 表头行数 */
    private Integer headRow;
    /** 字段名所在的行（从1开始） */
    private Integer fieldTypeRow;
    private Integer concurrentLimit;
    private Integer dataLimitPer;
    private Integer asyncThreshold;
    private Integer exportSheetLimit;
}
