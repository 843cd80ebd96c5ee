package com.el.coordinator.boot.fsm.config.handler;

import com.el.coordinator.boot.fsm.common.UploadFileParam;
import com.el.coordinator.boot.fsm.model.dto.FileObjDTO;
import com.el.coordinator.boot.fsm.model.dto.FileUploadDTO;
import com.el.coordinator.boot.fsm.model.vo.FileObjRespVO;
import com.el.coordinator.core.common.api.ApiResult;

/**
 * 文件上传前后的处理
 */
public interface Handlable<T> {

    /**
     * 上传之前，返回非空时不再上传，直接返回该结果
     */
    ApiResult<FileObjRespVO<T>> beforeHandle(UploadFileParam<T> uploadFileParam);

    /**
     * 上传参数转为存储用的对象
     */
    FileUploadDTO<T> paramToUploadDTO(UploadFileParam<T> uploadFileParam);

    /**
     * 上传之后的返回结果
     */
    ApiResult<FileObjRespVO<T>> afterHandle(UploadFileParam<T> uploadFileParam, FileObjDTO<T> fileObj, String msg);

    /**
     * 文件信息转为返回VO
     */
    FileObjRespVO<T> uploadDtoToRespVo(FileObjDTO<T> fileObj);

    /**
     * 补充文件信息
     */
    void fillFileObj(FileObjDTO<T> fileObj);
}
