/*
 * Default Handlable that never intercepts an upload. The upload DTO wraps only the parameter, and
 * the reply is the stored file info copied field by field into the response VO.
 */
package com.el.coordinator.boot.fsm.config.handler;

import cn.hutool.core.bean.BeanUtil;

import com.el.coordinator.boot.fsm.common.UploadFileParam;
import com.el.coordinator.boot.fsm.model.dto.FileObjDTO;
import com.el.coordinator.boot.fsm.model.dto.FileUploadDTO;
import com.el.coordinator.boot.fsm.model.vo.FileObjRespVO;
import com.el.coordinator.core.common.api.ApiResult;

/**
 * 默认的文件处理：不拦截上传，返回存储的文件信息
 */
public class SimpleFileHandler<T> implements Handlable<T> {

    @Override
    public ApiResult<FileObjRespVO<T>> beforeHandle(UploadFileParam<T> uploadFileParam) {
        // Null means there is no early result, so the caller goes on to upload.
        return null;
    }

    @Override
    public FileUploadDTO<T> paramToUploadDTO(UploadFileParam<T> uploadFileParam) {
        FileUploadDTO<T> uploadDTO = new FileUploadDTO<>();
        // Parent code, child flag and attributes are left null.
        uploadDTO.setFileParam(uploadFileParam);
        return uploadDTO;
    }

    @Override
    public ApiResult<FileObjRespVO<T>> afterHandle(UploadFileParam<T> uploadFileParam, FileObjDTO<T> fileObj, String msg) {
        // The reply is always ok, built from fileObj alone.
        return ApiResult.ok(uploadDtoToRespVo(fileObj));
    }

    @Override
    public FileObjRespVO<T> uploadDtoToRespVo(FileObjDTO<T> fileObj) {
        // Hutool copies by property name. FileObjDTO and FileObjRespVO declare the same fields
        // with the same types, so every field carries over.
        return BeanUtil.copyProperties(fileObj, FileObjRespVO.class);
    }

    @Override
    public void fillFileObj(FileObjDTO<T> fileObj) {
        // 文件信息已完整，无需补充
    }
}
