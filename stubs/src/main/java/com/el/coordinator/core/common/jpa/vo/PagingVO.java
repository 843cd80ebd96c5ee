package com.el.coordinator.core.common.jpa.vo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 替身（stubs/）：代替厂商类库 el-coordinator-core 的分页结果。
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PagingVO<T> {

    private long total;
    private List<T> records;
}
