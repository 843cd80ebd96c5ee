package com.el.coordinator.boot.fsm.service.storage;

import com.el.coordinator.boot.fsm.model.dto.FileObjDTO;
import com.el.coordinator.boot.fsm.model.dto.FileUploadDTO;
import com.el.coordinator.file.vo.FileChunkReqVO;
import com.el.coordinator.file.vo.FileChunkSaveVO;

import java.util.List;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * Storage backend contract keyed by file code. A child file is addressed by its parent code plus a
 * child flag. T is passed through unchanged into FileObjDTO. Chunk methods may be unsupported; the
 * local implementation throws IllegalStateException. Most methods declare Exception, so callers
 * must handle backend-specific failures.
 */
public interface FileStorageService<T> {

    /**
     * 上传
     *
     * @param uploadDTO 文件对象
     * @return 文件信息
     */
    FileObjDTO<T> upload(FileUploadDTO<T> uploadDTO) throws Exception;

    /**
     * 申请分片
     * @param reqVO 请求参数
     */
    Long applyChunk(FileChunkReqVO reqVO);


    /**
     * 上传分片
     * @param file 文件对象
     * @param saveVO 分片保存内容
     * @return 文件信息
     */
    FileObjDTO<T> uploadChunk(@Nullable Resource file, @NotNull FileChunkSaveVO saveVO);

    /**
     * 下载
     *
     * @param fileCode 文件编码
     * @return 文件对象
     */
    HttpEntity<Resource> download(String fileCode, String childFlag) throws Exception;

    /**
     * 下载
     *
     * @param fileCode 文件编码
     * @return 文件对象
     */
    HttpEntity<StreamingResponseBody> downloadStreaming(String fileCode, String childFlag) throws Exception;

    /**
     * 删除
     *
     * @param fileCode 文件编码
     */
    void delete(String fileCode) throws Exception;

    /**
     * 删除
     *
     * @param fileCodes 文件编码集合
     */
    void delete(List<String> fileCodes) throws Exception;

    /**
     * 查询文件是否存在
     *
     * @param fileCode 文件编码
     * @return 结果
     * @throws Exception 异常
     */
    boolean exists(String fileCode) throws Exception;

    /**
     * 查询文件是否存在
     *
     * @param fileCodes 文件编码集合
     * @return 结果
     * @throws Exception 异常
     */
    boolean exists(List<String> fileCodes) throws Exception;

    /**
     * 查询
     *
     * @param fileCode 查询文件编码
     */
    FileObjDTO<T> getByFileCode(String fileCode) throws Exception;

    /**
     * 查询
     *
     * @param fileCodes 查询文件编码
     */
    List<FileObjDTO<T>> queryByFileCode(List<String> fileCodes) throws Exception;
}
