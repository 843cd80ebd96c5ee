package com.el.coordinator.boot.fsm.service;

import com.el.coordinator.boot.fsm.model.dto.FileObjDTO;
import com.el.coordinator.boot.fsm.model.vo.FileObjRespVO;
import com.el.coordinator.core.common.api.ApiResult;
import com.el.coordinator.file.vo.FileChunkReqVO;
import com.el.coordinator.file.vo.FileChunkSaveVO;

import java.io.File;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * T is passed unchanged into FileObjRespVO and FileObjDTO. In FileServiceImpl, storage errors are
 * caught and returned as ApiResult.fail, or as an empty 400 response for download and preview. A
 * blank code or an empty list fails before storage is touched, and a null childFlag becomes
 * "DEFAULT". Chunked upload runs in three steps. First, applyChunk is called once for the whole
 * file and returns an upload id. Then uploadChunk is called once per part with a file. Finally,
 * uploadChunk is called with merge set to true and no file. get converts the record through
 * Handlable#uploadDtoToRespVo, while getForDto fills the DTO in place through
 * Handlable#fillFileObj.
 */
public interface FileService<T> {

    /**
     * 上传文件
     *
     * @param file        上传的文件
     * @param uploadParam 上传参数，可为空
     * @return {@link ApiResult }<{@link FileObjRespVO }>
     */
    ApiResult<FileObjRespVO<T>> upload(MultipartFile file, Map<String, String[]> uploadParam);

    /**
     * 上传文件
     *
     * @param file 文件
     * @return ApiResult<FileObjRespVO < T>> ApiResult<FileObjRespVO<T>>
     */
    ApiResult<FileObjRespVO<T>> upload(File file);

    /**
     * 上传文件
     *
     * @param file     文件的字节
     * @param fileName 文件的名称
     * @return ApiResult<FileObjRespVO < T>> 上传结果
     */
    ApiResult<FileObjRespVO<T>> upload(byte[] file, String fileName);

    /**
     * 上传文件块申请-分片上传申请
     *
     * @param reqVO the vo
     * @return api result
     */
    ApiResult<Long> applyChunk(@NotNull FileChunkReqVO reqVO);

    /**
     * 上传文件块
     *
     * @param file   文件块
     * @param fileVO the file vo
     * @return api result
     */
    ApiResult<FileObjRespVO<?>> uploadChunk(@Nullable MultipartFile file, @NotNull FileChunkSaveVO fileVO);

    /**
     * 下载文件
     *
     * @param fileCode  文件编码
     * @param childFlag 可以不填写，默认 DEFAULT
     * @return {@link HttpEntity}<{@link StreamingResponseBody}>
     */
    HttpEntity<StreamingResponseBody> download(String fileCode, String childFlag);

    /**
     * 预览文件
     *
     * @param fileCode  文件编码
     * @param childFlag 可以不填写，默认 DEFAULT
     * @return {@link HttpEntity}<{@link Resource}>
     */
    HttpEntity<Resource> preview(String fileCode, String childFlag);

    /**
     * 预览文件
     *
     * @param fileCode     文件编码
     * @param outputStream 文件的输出
     * @param childFlag    可以不填写，默认 DEFAULT
     * @return {@link ApiResult }<{@link String }>
     * @deprecated use {@link FileService#preview(String, String)}
     */
    @Deprecated(since = "1.2.0", forRemoval = true)
    ApiResult<String> preview(String fileCode, OutputStream outputStream, String childFlag);

    /**
     * 删除一个文件
     *
     * @param fileCode 文件编码
     * @return {@link ApiResult }<{@link String }> 删除后的文件code
     */
    ApiResult<String> delete(String fileCode);

    /**
     * 删除多个文件
     *
     * @param fileCodes 多个文件编码
     * @return {@link ApiResult }<{@link List }<{@link String }>>
     */
    ApiResult<List<String>> delete(List<String> fileCodes);

    /**
     * 判断文件是否存在
     *
     * @param fileCode 文件编码
     * @return {@link ApiResult }<{@link Boolean }>
     */
    ApiResult<Boolean> existsAll(String fileCode);

    /**
     * 判断文件是否存在
     *
     * @param fileCodes 多个文件编码
     * @return {@link ApiResult }<{@link Boolean }>
     */
    ApiResult<Boolean> existsAll(List<String> fileCodes);

    /**
     * 获取文件信息
     *
     * @param fileCode 文件编码
     * @return {@link ApiResult }<{@link FileObjRespVO }>， 该方法内会调用 Handlable#uploadDtoToRespVo(FileObjDTO)
     * 转换为 返回VO
     */
    ApiResult<FileObjRespVO<T>> get(String fileCode);

    /**
     * 获取文件信息
     *
     * @param fileCode 文件编码
     * @return {@link ApiResult }<{@link FileObjDTO }>
     */
    ApiResult<FileObjDTO<T>> getForDto(String fileCode);

    /**
     * 查询文件
     *
     * @param fileCode 文件编码
     * @return {@link ApiResult }<{@link FileObjRespVO }>
     */
    ApiResult<List<FileObjRespVO<T>>> query(List<String> fileCode);

    /**
     * 查询文件
     *
     * @param fileCodes 文件编码
     * @return {@link ApiResult }<{@link FileObjDTO }>
     */
    ApiResult<List<FileObjDTO<T>>> queryDto(List<String> fileCodes);

}
