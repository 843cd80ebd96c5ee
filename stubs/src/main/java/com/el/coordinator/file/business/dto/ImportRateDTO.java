package com.el.coordinator.file.business.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 替身（stubs/）：代替厂商类库 el-fsm-api 的导入（导出）进度，缓存于 Redis。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ImportRateDTO implements Serializable {

    private Long total;
    private Long count;
    private Boolean finish;
    private String tmplCode;
}
