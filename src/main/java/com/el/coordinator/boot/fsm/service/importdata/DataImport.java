package com.el.coordinator.boot.fsm.service.importdata;

import com.el.coordinator.boot.fsm.model.vo.ImportResultRespVO;

import java.io.Serializable;
import java.util.List;

/**
 * Marked for removal. Each call imports one batch, and index tells which batch it is.
 */
@Deprecated(forRemoval = true)
public interface DataImport<T extends Serializable> {

    /**
     * 获取模板编号
     */
    String getTmplCode();

    /**
     * 执行导入
     *
     * @param dataList 同步数据
     * @param index 第几批
     * @return 执行结果
     */
    ImportResultRespVO.SyncResult execute(List<T> dataList, int index);

    /**
     * 同步大小
     */
    default Integer stepSize() {
        // Null means the implementation sets no batch size.
        return null;
    }
}
