/*
 * One batch passed on by a batched reader, with a flag telling whether reading has ended.
 */
package com.el.coordinator.boot.fsm.util.excel.support;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 分批读取的数据
 */
@Data
public class ImportDataModel {

    /** 是否已读完 */
    private final boolean finish;
    /** 本批数据（副本，读取器会复用原列表） */
    private final List<Object> dataList;

    public ImportDataModel(boolean finish, List<Object> dataList) {
        this.finish = finish;
        // A null list makes this constructor throw NullPointerException.
        this.dataList = new ArrayList<>(dataList);
    }
}
