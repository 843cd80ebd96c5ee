package com.el.coordinator.file.business.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 替身（stubs/）：代替厂商类库 el-fsm-api 的导入（导出）结果。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ImportResultDTO {

    private Boolean success;
    private Long numSuc;
    private String failMsg;
    private String fileCode;
}
