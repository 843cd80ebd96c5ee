/*
 * Turns an upload from any of three sources (a multipart file, a file on disk or a byte array with
 * a name) into an UploadFileParam through FileUploadUtil, then sends it through one shared
 * pipeline: validators, the handlable before-hook, the storage upload, child-file processing and
 * the handlable after-hook. Chunked uploads follow a two-step order: applyChunk checks the
 * declared size and gets an upload id, then uploadChunk stores numbered parts until a call with
 * the merge flag asks storage to assemble them. Download, preview, delete, exists, get and query
 * hand the work to storageService. A blank or empty key becomes a failed ApiResult or a 400
 * response, and a storage exception becomes a failure carrying its message. Results come back as
 * DTOs filled in place by handlable or converted by it into response VOs.
 */
package com.el.coordinator.boot.fsm.service.impl;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.exceptions.ExceptionUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;

import com.el.coordinator.boot.fsm.common.UploadFileParam;
import com.el.coordinator.boot.fsm.config.FileConfigProperties;
import com.el.coordinator.boot.fsm.config.child.ChildProcessor;
import com.el.coordinator.boot.fsm.config.handler.Handlable;
import com.el.coordinator.boot.fsm.config.validator.Validatable;
import com.el.coordinator.boot.fsm.model.dto.FileObjDTO;
import com.el.coordinator.boot.fsm.model.vo.FileObjRespVO;
import com.el.coordinator.boot.fsm.service.FileService;
import com.el.coordinator.boot.fsm.service.storage.FileStorageService;
import com.el.coordinator.boot.fsm.util.FileUploadUtil;
import com.el.coordinator.core.common.api.ApiResult;
import com.el.coordinator.core.common.exception.BusinessException;
import com.el.coordinator.file.vo.FileChunkReqVO;
import com.el.coordinator.file.vo.FileChunkSaveVO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

public class FileServiceImpl<T> implements FileService<T> {
    private static final Logger log = LoggerFactory.getLogger(FileServiceImpl.class);

    /**
     * Gives the chunk size bounds. They are compared in bytes and reported in megabytes.
     */
    private final FileConfigProperties configProperties;
    private final FileStorageService<T> storageService;
    /**
     * Validators are run in list order and the first non-null message stops the upload. The list
     * must not be null, because isEmpty is called on it directly.
     */
    private final List<Validatable<T>> validatableList;
    private final Handlable<T> handlable;
    /**
     * Child processors run only when the upload parameters carry "_child" flags. An empty list
     * turns child handling off. This field must also be non-null.
     */
    private final List<ChildProcessor<T>> childProcessorList;

    public FileServiceImpl(FileConfigProperties configProperties, FileStorageService<T> storageService, List<Validatable<T>> validatableList, List<ChildProcessor<T>> childProcessorList, Handlable<T> handlable) {
        this.configProperties = configProperties;
        this.storageService = storageService;
        this.validatableList = validatableList;
        this.childProcessorList = childProcessorList;
        this.handlable = handlable;
    }

    @Override
    public ApiResult<FileObjRespVO<T>> upload(MultipartFile uploadFile, Map<String, String[]> reqParams) {
        UploadFileParam<T> uploadFileParam = null;
        try {
            // A null multipart file makes wrapperUploadFile throw BusinessException, which is
            // caught here and turned into a failure. The user sees the message of the innermost
            // cause, so text from a wrapped IOException shows through.
            uploadFileParam = wrapperUploadFile(uploadFile == null ? null : uploadFile.getResource(), reqParams);
        } catch (Exception e) {
            // 如果是从自定义逻辑中的异常，则返回
            log.error("上传文件失败：", e);
            return ApiResult.fail(ExceptionUtil.getRootCause(e).getMessage());
        }
        return upload(uploadFileParam);
    }

    @Override
    public ApiResult<FileObjRespVO<T>> upload(File file) {
        UploadFileParam<T> uploadFileParam = null;
        try {
            // Disk files come with no request parameters, so there is no "_child" entry and
            // dealChildFile does nothing for them.
            uploadFileParam = wrapperUploadFile(new FileSystemResource(file), Collections.emptyMap());
        } catch (Exception e) {
            // 如果是从自定义逻辑中的异常，则返回
            log.error("上传文件失败：", e);
            return ApiResult.fail(ExceptionUtil.getRootCause(e).getMessage());
        }
        return upload(uploadFileParam);
    }

    @Override
    public ApiResult<FileObjRespVO<T>> upload(byte[] file, String fileName) {
        // Both null and zero-length arrays are rejected before any resource is built.
        if (file == null || file.length == 0) {
            return ApiResult.fail("上传文件为空");
        }

        UploadFileParam<T> uploadFileParam = null;
        try {
            // byte2Resource attaches fileName, because a bare ByteArrayResource reports no file
            // name.
            uploadFileParam = wrapperUploadFile(byte2Resource(file, fileName), Collections.emptyMap());
        } catch (Exception e) {
            // 如果是从自定义逻辑中的异常，则返回
            log.error("上传文件失败：", e);
            return ApiResult.fail(ExceptionUtil.getRootCause(e).getMessage());
        }
        return upload(uploadFileParam);
    }

    @Override
    public ApiResult<Long> applyChunk(FileChunkReqVO reqVO) {
        Long size = reqVO.getSize();
        // Both sides are in bytes. For example, with chunkMin set to 5 MB the limit is 5,242,880,
        // so a 4 MB file is refused and must use the normal upload.
        if (size < configProperties.getChunkMin().toBytes()) {
            return ApiResult.fail("文件太小，请勿使用分片上传");
        }
        Long uploadId = storageService.applyChunk(reqVO);
        return ApiResult.ok(uploadId);
    }

    @Override
    public ApiResult<FileObjRespVO<?>> uploadChunk(@Nullable MultipartFile file, FileChunkSaveVO saveVO) {
        // A null merge flag counts as false, so the call is treated as storing a single part.
        boolean isMerge = Boolean.TRUE.equals(saveVO.getMerge());
        FileObjDTO<T> fileObj = null;
        if (isMerge) {
            // 合并的存储
            fileObj = storageService.uploadChunk(null, saveVO);
            if (fileObj == null) {
                return ApiResult.fail("上传失败");
            }
            FileObjRespVO<T> fileRespVO = handlable.uploadDtoToRespVo(fileObj);
            return ApiResult.ok(fileRespVO);
        }

        if (file == null || file.isEmpty()) {
            return ApiResult.fail("上传的文件为空");
        }
        if (saveVO.getPartNumber() == null) {
            return ApiResult.fail("分片序号为空");
        }
        // The bounds are inclusive. Part 0 and part 10000 are accepted, while -1 and 10001 are
        // rejected.
        if (saveVO.getPartNumber() < 0 || saveVO.getPartNumber() > 10000) {
            return ApiResult.fail("分片序号有效范围：0 ~ 10000");
        }
        long size = file.getSize();
        // Only the upper bound is enforced on each part; chunkMin appears only in the error text.
        // For example, with chunkMax at 20 MB, a 21 MB part is refused.
        if (size > configProperties.getChunkMax().toBytes()) {
            return ApiResult.fail("分片大小取值范围：" + configProperties.getChunkMin().toMegabytes() + "MB ~ " + configProperties.getChunkMax().toMegabytes() + "MB");
        }
        // 单个分片的存储
        storageService.uploadChunk(file.getResource(), saveVO);
        // A stored part returns success with no data. The file object only comes back from the
        // merge call.
        return ApiResult.ok();
    }

    @Override
    public HttpEntity<StreamingResponseBody> download(String fileCode, String childFlag) {
        if (StrUtil.isBlank(fileCode)) {
            return ResponseEntity.badRequest().build();
        }
        try {
            // A null childFlag falls back to "DEFAULT". Any storage exception becomes an empty 400
            // response, and the cause is only logged.
            return storageService.downloadStreaming(fileCode, ObjectUtil.defaultIfNull(childFlag, "DEFAULT"));
        } catch (Exception e) {
            log.error("下载文件失败：", e);
            return ResponseEntity.badRequest().build();
        }
    }

    @Override
    public HttpEntity<Resource> preview(String fileCode, String childFlag) {
        if (StrUtil.isBlank(fileCode)) {
            return ResponseEntity.badRequest().build();
        }
        try {
            // Returns the whole Resource entity from storage instead of a streaming body. Blank
            // codes and errors produce 400, the same as in download.
            return storageService.download(fileCode, ObjectUtil.defaultIfNull(childFlag, "DEFAULT"));
        } catch (Exception e) {
            log.error("下载文件失败：", e);
            return ResponseEntity.badRequest().build();
        }
    }

    @Override
    public ApiResult<String> preview(String fileCode, OutputStream outputStream, String childFlag) {
        if (StrUtil.isBlank(fileCode)) {
            return ApiResult.fail("文件的唯一标识为空");
        }
        // 简易的copy实现，但是存在大文件阻塞的情况
        try {
            // A null body, or a resource that is not readable, skips the copy and ends in the
            // "预览文件失败" failure below.
            Resource resource = storageService.download(fileCode, ObjectUtil.defaultIfNull(childFlag, "DEFAULT")).getBody();
            if (resource != null && resource.isReadable()) {
                try (InputStream inputStream = resource.getInputStream()) {
                    // Copies the whole stream into the caller's stream before returning, so the
                    // call blocks until the file is fully written.
                    IoUtil.copy(inputStream, outputStream);
                }
                // 传递了 outputStream 就不需要返回任何值
                return null;
            }
        } catch (Exception e) {
            log.error("下载文件失败：", e);
        }
        return ApiResult.fail("预览文件失败");
    }

    @Override
    public ApiResult<String> delete(String fileCode) {
        if (StrUtil.isBlank(fileCode)) {
            return ApiResult.fail("删除失败，文件的唯一标识为空");
        }
        try {
            storageService.delete(fileCode);
        } catch (Exception e) {
            log.error("删除文件失败：", e);
            return ApiResult.fail(ExceptionUtil.getRootCause(e).getMessage());
        }
        // On success the deleted code is echoed back as the result data.
        return ApiResult.ok(fileCode);
    }

    @Override
    public ApiResult<List<String>> delete(List<String> fileCodes) {
        if (CollectionUtil.isEmpty(fileCodes)) {
            return ApiResult.fail("删除失败，文件的唯一标识为空");
        }
        try {
            storageService.delete(fileCodes);
        } catch (Exception e) {
            log.error("删除文件失败：", e);
            return ApiResult.fail(ExceptionUtil.getRootCause(e).getMessage());
        }
        // The input list is echoed back unchanged. Whether each code existed is not reported here.
        return ApiResult.ok(fileCodes);
    }

    @Override
    public ApiResult<Boolean> existsAll(String fileCode) {
        if (StrUtil.isBlank(fileCode)) {
            return ApiResult.fail("文件的唯一标识为空");
        }
        try {
            boolean res = storageService.exists(fileCode);
            // The result is the storage answer as a boolean. A missing file is still an ok result,
            // carrying false.
            return ApiResult.ok(res);
        } catch (Exception e) {
            log.error("判断文件是否存在失败：", e);
            return ApiResult.fail(ExceptionUtil.getRootCause(e).getMessage());
        }
    }

    @Override
    public ApiResult<Boolean> existsAll(List<String> fileCodes) {
        if (CollectionUtil.isEmpty(fileCodes)) {
            return ApiResult.fail("文件的唯一标识为空");
        }
        try {
            boolean res = storageService.exists(fileCodes);
            return ApiResult.ok(res);
        } catch (Exception e) {
            log.error("判断文件是否存在失败：", e);
            // Unlike the single-code version, this builds the message from a prefix plus the
            // top-level exception message, not the root cause.
            return ApiResult.fail("判断文件是否存在失败：" + e.getMessage());
        }
    }

    @Override
    public ApiResult<FileObjRespVO<T>> get(String fileCode) {
        if (StrUtil.isBlank(fileCode)) {
            return ApiResult.fail("文件的唯一标识为空");
        }
        FileObjDTO<T> fileObjDTO = null;
        try {
            fileObjDTO = storageService.getByFileCode(fileCode);
        } catch (Exception e) {
            log.error("获取文件是否存在失败：", e);
            return ApiResult.fail(ExceptionUtil.getRootCause(e).getMessage());
        }
        if (fileObjDTO == null) {
            // A null lookup is a failure here, while the list query below turns an empty lookup
            // into success.
            return ApiResult.fail("文件不存在");
        }
        return ApiResult.ok(handlable.uploadDtoToRespVo(fileObjDTO));
    }

    @Override
    public ApiResult<FileObjDTO<T>> getForDto(String fileCode) {
        if (StrUtil.isBlank(fileCode)) {
            return ApiResult.fail("文件的唯一标识为空");
        }
        FileObjDTO<T> fileObjDTO = null;
        try {
            fileObjDTO = storageService.getByFileCode(fileCode);
        } catch (Exception e) {
            log.error("获取文件是否存在失败：", e);
            return ApiResult.fail(ExceptionUtil.getRootCause(e).getMessage());
        }
        if (fileObjDTO == null) {
            return ApiResult.fail("文件不存在");
        }
        // Fills the DTO in place and returns the same object, where get converts it into a
        // response VO instead.
        handlable.fillFileObj(fileObjDTO);
        return ApiResult.ok(fileObjDTO);
    }

    @Override
    public ApiResult<List<FileObjRespVO<T>>> query(List<String> fileCodes) {
        if (CollectionUtil.isEmpty(fileCodes)) {
            return ApiResult.fail("文件的唯一标识为空");
        }
        List<FileObjDTO<T>> files = null;
        try {
            files = storageService.queryByFileCode(fileCodes);
        } catch (Exception e) {
            log.error("判断文件是否存在失败：", e);
            return ApiResult.fail(ExceptionUtil.getRootCause(e).getMessage());
        }
        if (CollectionUtil.isEmpty(files)) {
            // No matches is a success with an empty list, not a failure.
            return ApiResult.ok(Collections.emptyList());
        }
        List<FileObjRespVO<T>> respVOList = files.stream().map(handlable::uploadDtoToRespVo).collect(Collectors.toList());
        return ApiResult.ok(respVOList);
    }

    @Override
    public ApiResult<List<FileObjDTO<T>>> queryDto(List<String> fileCodes) {
        if (CollectionUtil.isEmpty(fileCodes)) {
            return ApiResult.fail("文件的唯一标识为空");
        }
        List<FileObjDTO<T>> files = null;
        try {
            files = storageService.queryByFileCode(fileCodes);
        } catch (Exception e) {
            log.error("判断文件是否存在失败：", e);
            return ApiResult.fail(ExceptionUtil.getRootCause(e).getMessage());
        }
        if (CollectionUtil.isEmpty(files)) {
            return ApiResult.ok(Collections.emptyList());
        }
        // fillFileObj is called from several threads at once on different DTOs, so a Handlable
        // implementation must tolerate concurrent calls.
        files.parallelStream().forEach(handlable::fillFileObj);
        return ApiResult.ok(files);
    }

    private Resource byte2Resource(byte[] file, String filename) {
        // Subclasses ByteArrayResource so that getFilename returns the caller's name, which lets
        // the upload read a name from a byte upload.
        return new ByteArrayResource(file) {
            @Nonnull
            @Override
            public String getDescription() {
                return "byte文件流";
            }

            @Override
            public String getFilename() {
                return filename;
            }
        };
    }

    /**
     * The order matters. Validation runs before beforeHandle, and storage runs only if neither of
     * them stops the upload. Children are processed after the parent is stored, because processors
     * receive the stored parent object.
     */
    private ApiResult<FileObjRespVO<T>> upload(UploadFileParam<T> uploadFileParam) {
        // 校验失败返回了信息，则直接返回
        String msg = validateUploadFile(uploadFileParam);
        if (msg != null) {
            return ApiResult.fail("上传文件失败，" + msg);
        }
        // 执行上传文件之前的动作
        ApiResult<FileObjRespVO<T>> result = handlable.beforeHandle(uploadFileParam);
        // Any non-null result from beforeHandle replaces the whole upload, so nothing is stored.
        if (result != null) {
            return result;
        }
        // 执行文件的上传存储
        FileObjDTO<T> fileObj = null;
        try {
            fileObj = storageService.upload(handlable.paramToUploadDTO(uploadFileParam));
        } catch (Exception e) {
            log.error("文件存储失败：", e);
            msg = ExceptionUtil.getRootCause(e).getMessage();
            // On a storage failure no child processing or afterHandle runs.
            return ApiResult.fail(msg);
        }
        // 处理上传文件的子文件
        dealChildFile(uploadFileParam, fileObj);

        // msg is always null at this point, because both earlier paths that set it return first.
        return handlable.afterHandle(uploadFileParam, fileObj, msg);
    }

    /**
     * 包装上传文件。可能产生异常,注意异常信息,可直接显示给最终用户，在调用出捕获异常并返回相应的报错
     *
     * @param uploadFile  上传的文件
     * @param uploadParam 上传的相关参数
     * @return the upload file param
     * @throws IOException 获取文件的元信息时IO异常
     */
    private UploadFileParam<T> wrapperUploadFile(Resource uploadFile, Map<String, String[]> uploadParam) throws IOException {
        if (uploadFile == null) {
            // This message is meant to be shown to the user; the callers' catch blocks turn it
            // into the failure text.
            throw new BusinessException("上传的文件为空");
        }
        // An unchecked cast. The parameter object from FileUploadUtil is used as
        // UploadFileParam<T> with no type check.
        return (UploadFileParam<T>) FileUploadUtil.resource2UploadFileParam(uploadFile, uploadParam);
    }

    /**
     * 校验文件。可能产生异常,注意异常信息,可直接显示给最终用户，在调用出捕获异常并返回相应的报错
     *
     * @param uploadFileParam the upload file
     * @return the string
     */
    private String validateUploadFile(UploadFileParam<T> uploadFileParam) {
        // 没有校验处理类则直接返回空
        if (validatableList.isEmpty()) {
            return null;
        }
        String msg = null;
        for (Validatable<T> validatable : validatableList) {
            // For example, with validators A and B, if A returns "too large" then B never runs and
            // the upload fails with that message.
            msg = validatable.validate(uploadFileParam);
            if (msg != null) {
                return msg;
            }
        }
        return null;
    }

    /**
     * 处理子文件。 <strong>跟业务相关性较大,防止子文件与父文件成为环形引用</strong>
     *
     * @param uploadFileParam the upload file params
     * @param parentFile      the parent file
     */
    private void dealChildFile(UploadFileParam<T> uploadFileParam, FileObjDTO<T> parentFile) {
        // 没有子文件处理类则直接返回空
        if (childProcessorList.isEmpty()) {
            return;
        }
        // "_child" holds the flags that choose child processors, for example two flags give two
        // candidates for each processor.
        String[] childrenFile = uploadFileParam.getUploadParam().get("_child");
        // 上传的文件没有用于修饰的参数
        if (ArrayUtil.isEmpty(childrenFile)) {
            return;
        }
        // 有子文件且有子文件的处理类
        for (ChildProcessor<T> processor : childProcessorList) {
            // Each processor is checked against each flag. A processor that accepts two of the
            // flags runs twice for the same parent.
            for (String child : childrenFile) {
                // 找到标记对应的处理类
                if (processor.accept(child)) {
                    processor.process(uploadFileParam, parentFile, fileUploadDTO -> {
                        try {
                            // Children go through the same storageService.upload as the parent but
                            // skip validation and the before and after hooks.
                            return storageService.upload(fileUploadDTO);
                        } catch (Exception e) {
                            log.error("处理子文件失败：", e);
                            throw new BusinessException("上传文件失败");
                        }
                    });
                }
            }
        }
    }

}
