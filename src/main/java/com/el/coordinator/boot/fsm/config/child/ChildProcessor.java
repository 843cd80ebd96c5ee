package com.el.coordinator.boot.fsm.config.child;

import com.el.coordinator.boot.fsm.common.UploadFileParam;
import com.el.coordinator.boot.fsm.model.dto.FileObjDTO;
import com.el.coordinator.boot.fsm.model.dto.FileUploadDTO;

import java.util.function.Function;

/**
 * 子文件处理：上传参数 _child 中的标识对应的处理
 */
public interface ChildProcessor<T> {

    /**
     * 是否处理该子文件标识
     */
    boolean accept(String childType);

    /**
     * 生成并以 uploadMethod 上传子文件
     */
    void process(UploadFileParam<T> uploadFileParam, FileObjDTO<T> parentFile, Function<FileUploadDTO<T>, FileObjDTO<T>> uploadMethod);
}
