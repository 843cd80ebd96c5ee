/*
 * Implements file storage by forwarding each operation to a remote file service through one
 * FsmApiRequest, built from the configured server URL and the given RestTemplate. A whole-file
 * upload takes two calls in a fixed order: applyAuthForUpload registers the file and gets back a
 * file code and token, then startUpload sends the content together with that pair. Chunked uploads
 * are split differently: applyChunk only registers the file and returns the id the service gives,
 * and uploadChunk sends the parts. Remote results are turned into FileObjDTO by two vo2DTO
 * overloads that copy the same fields. Calls that check isSuccess turn a failed result into a
 * BusinessException, while the chunk and exists calls treat a missing result as null or false.
 */
package com.el.coordinator.boot.fsm.service.storage.remote;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.BooleanUtil;
import cn.hutool.core.util.StrUtil;

import com.el.coordinator.boot.fsm.config.FileConfigProperties;
import com.el.coordinator.boot.fsm.model.dto.FileObjDTO;
import com.el.coordinator.boot.fsm.model.dto.FileUploadDTO;
import com.el.coordinator.boot.fsm.service.storage.FileStorageService;
import com.el.coordinator.boot.fsm.util.FileUploadUtil;
import com.el.coordinator.core.common.api.ApiResult;
import com.el.coordinator.core.common.exception.BusinessException;
import com.el.coordinator.core.common.jpa.vo.PagingVO;
import com.el.coordinator.file.api.FsmApiRequest;
import com.el.coordinator.file.enums.FsmUploadAttributeEnum;
import com.el.coordinator.file.enums.FsmUploadTypeEnum;
import com.el.coordinator.file.parameter.CreatFileUploadInfoParam;
import com.el.coordinator.file.parameter.FileUploadInfoQueryParam;
import com.el.coordinator.file.parameter.StartFileUploadParam;
import com.el.coordinator.file.vo.CreatFileUploadInfoVO;
import com.el.coordinator.file.vo.FileChunkReqVO;
import com.el.coordinator.file.vo.FileChunkSaveVO;
import com.el.coordinator.file.vo.FileUploadInfoVO;
import com.el.coordinator.file.vo.StartFileUploadVO;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

@Slf4j
public class RemoteFileStorageServiceImpl<T> implements FileStorageService<T> {

    /** 接口请求 */
    private final FsmApiRequest apiRequest;

    /** 配置参数 */
    private final FileConfigProperties.StorageRemote configProperties;

    public RemoteFileStorageServiceImpl(FileConfigProperties.StorageRemote configProperties, RestTemplate restTemplate) {
        this.configProperties = configProperties;
        // The server URL is read once, when the client is built, and the same client is then used
        // by every method.
        apiRequest = new FsmApiRequest(configProperties.getServerUrl(), restTemplate);
    }

    /***
     * 文件上传
     * @param uploadDTO 文件信息
     * @return 文件信息
     */
    @Override
    public FileObjDTO<T> upload(FileUploadDTO<T> uploadDTO) {
        // Authorization must come first, because its file code and token are what startUpload
        // sends; if it fails, the BusinessException stops the upload before any content goes out.
        CreatFileUploadInfoVO creatFileUploadInfoVO = applyAuthForUpload(uploadDTO);
        StartFileUploadVO startFileUploadVO = startUpload(uploadDTO.getFileParam().getUploadFile(), creatFileUploadInfoVO);
        return vo2DTO(startFileUploadVO);
    }

    @Override
    public Long applyChunk(FileChunkReqVO reqVO) {
        // Uses the same fixed registration values as applyAuthForUpload (tenant "EL", business
        // "common", uploader "backend", ACTIVITY, FILE). Name, size and MIME type come from the
        // request, and no parent code, child flag or extra attributes are set.
        CreatFileUploadInfoParam uploadInfoParam = new CreatFileUploadInfoParam();
        uploadInfoParam.setTenant("EL");
        uploadInfoParam.setProject(configProperties.getProjectFlag());
        uploadInfoParam.setBusiness("common");
        uploadInfoParam.setAttribute(FsmUploadAttributeEnum.ACTIVITY);
        uploadInfoParam.setType(FsmUploadTypeEnum.FILE);
        uploadInfoParam.setUploaderCode("backend");
        uploadInfoParam.setOriginalFilename(reqVO.getFilename());
        uploadInfoParam.setSize(reqVO.getSize());
        uploadInfoParam.setMimeType(reqVO.getMimeType());
        final ApiResult<Long> result = apiRequest.applyChunk(uploadInfoParam);
        // isSuccess is not checked here, and a missing response gives null instead of an
        // exception, so callers must handle a null id.
        return result == null ? null : result.getData();
    }

    @Override
    public FileObjDTO<T> uploadChunk(@Nullable Resource file, FileChunkSaveVO saveVO) {
        // The file may be null, as the annotation allows, and is passed on unchanged.
        final ApiResult<StartFileUploadVO> result = apiRequest.uploadChunk(file, saveVO);
        // Returns null when the response or its data is missing, without checking isSuccess.
        return result == null || result.getData() == null
            ? null
            : vo2DTO(result.getData());
    }

    /***
     * 下载文件
     * @param fileCode 文件编码
     * @param childFlag 子系统标记
     * @return 文件内容
     */
    @Override
    public HttpEntity<Resource> download(String fileCode, String childFlag) throws Exception {
        return apiRequest.download(fileCode, childFlag);
    }

    @Override
    public HttpEntity<StreamingResponseBody> downloadStreaming(String fileCode, String childFlag) throws Exception {
        return apiRequest.downloadStreaming(fileCode, childFlag);
    }

    /***
     * 删除文件
     * @param fileCode 文件编码
     */
    @Override
    public void delete(String fileCode) throws Exception {
        apiRequest.deleteFile(fileCode);
    }

    /***
     * 删除文件
     * @param fileCodes 文件编码
     */
    @Override
    public void delete(List<String> fileCodes) throws Exception {
        // Deletes one code per request in list order. An exception from any call stops the loop,
        // so earlier codes are already deleted and later ones are not tried.
        for (String fileCode : fileCodes) {
            apiRequest.deleteFile(fileCode);
        }
    }

    /***
     * 判断文件是否存在
     * @param fileCode 文件编码
     */
    @Override
    public boolean exists(String fileCode) throws Exception {
        ApiResult<Boolean> res = apiRequest.exsits(fileCode);
        // BooleanUtil.isTrue treats null data as false, so a missing response and a missing flag
        // both read as "does not exist".
        return res != null && BooleanUtil.isTrue(res.getData());

    }

    /***
     * 判断文件是否存在
     * @param fileCodes 文件编码
     */
    @Override
    public boolean exists(List<String> fileCodes) throws Exception {
        // The whole list goes in one request, and the answer is a single flag for all the codes,
        // not one flag per code.
        ApiResult<Boolean> res = apiRequest.exsits(fileCodes);
        return res != null && BooleanUtil.isTrue(res.getData());
    }

    @Override
    public FileObjDTO<T> getByFileCode(String fileCode) throws Exception {
        final ApiResult<FileUploadInfoVO> queryResult = apiRequest.findFileCodeOne(fileCode);
        // A failed lookup becomes a BusinessException carrying the server's message. On success
        // the data is mapped with the FileUploadInfoVO overload.
        if (!queryResult.isSuccess()) {
            throw new BusinessException(queryResult.getMsg());
        }
        return vo2DTO(queryResult.getData());
    }

    @Override
    public List<FileObjDTO<T>> queryByFileCode(List<String> fileCodes) throws Exception {
        FileUploadInfoQueryParam<Object> queryParam = new FileUploadInfoQueryParam<>();
        queryParam.setFileCode(fileCodes);
        // The page size is set to the number of codes so every requested record fits in one page;
        // for example, three codes ask for a page of three.
        queryParam.setSize(fileCodes.size());
        final ApiResult<PagingVO<FileUploadInfoVO>> queryResult = apiRequest.search(queryParam);
        if (!queryResult.isSuccess()) {
            throw new BusinessException(queryResult.getMsg());
        }
        // A null or empty records list returns an empty list, so the mapping step never runs on
        // it.
        if (CollUtil.isEmpty(queryResult.getData().getRecords())) {
            return Collections.emptyList();
        }
        // Collecting an ordered parallel stream with toList keeps the order of the records as the
        // server returned them.
        return queryResult.getData().getRecords()
            .parallelStream()
            .map(this::vo2DTO)
            .collect(Collectors.toList());
    }


    /***
     * 申请文件上传授权
     * @param uploadDTO
     * @return
     */
    private CreatFileUploadInfoVO applyAuthForUpload(FileUploadDTO<T> uploadDTO) {
        CreatFileUploadInfoParam<Object> uploadInfoParam = new CreatFileUploadInfoParam<>();
        uploadInfoParam.setTenant("EL");
        uploadInfoParam.setProject(configProperties.getProjectFlag());
        uploadInfoParam.setBusiness("common");
        uploadInfoParam.setAttribute(FsmUploadAttributeEnum.ACTIVITY);
        uploadInfoParam.setType(FsmUploadTypeEnum.FILE);
        uploadInfoParam.setUploaderCode("backend");
        // blankToDefault turns an empty or whitespace-only parent code or child flag into null, so
        // blank values are sent as absent.
        uploadInfoParam.setParentFileCode(StrUtil.blankToDefault(uploadDTO.getParentFileCode(), null));
        uploadInfoParam.setChildFlag(StrUtil.blankToDefault(uploadDTO.getChildFlag(), null));
        uploadInfoParam.setAttribute1(uploadDTO.getAttribute1());
        uploadInfoParam.setAttribute2(uploadDTO.getAttribute2());
        uploadInfoParam.setAttribute3(uploadDTO.getAttribute3());
        uploadInfoParam.setAttribute4(uploadDTO.getAttribute4());
        uploadInfoParam.setAttribute5(uploadDTO.getAttribute5());
        ApiResult<CreatFileUploadInfoVO> authResult = apiRequest.applyFileUploadInfo(uploadInfoParam);
        // A failed authorization is raised here, so startUpload is only reached with a valid file
        // code and token.
        if (!authResult.isSuccess()) {
            throw new BusinessException(authResult.getMsg());
        }
        return authResult.getData();
    }


    /***
     * 文件上传
     * @param resource
     * @param creatFileUploadInfoVO
     * @return
     */
    private StartFileUploadVO startUpload(Resource resource, CreatFileUploadInfoVO creatFileUploadInfoVO) {
        StartFileUploadParam<Object> startFileUploadParam = new StartFileUploadParam<>();
        // The code and token must be the ones from the authorization step of the same upload.
        startFileUploadParam.setFileCode(creatFileUploadInfoVO.getFileCode());
        startFileUploadParam.setFileToKen(creatFileUploadInfoVO.getFileToKen());
        ApiResult<StartFileUploadVO> uploadResult = apiRequest.startFileUploadResource(resource, startFileUploadParam);
        if (!uploadResult.isSuccess()) {
            throw new BusinessException(uploadResult.getMsg());
        }
        return uploadResult.getData();
    }


    /**
     * Besides copying fields, fileType is derived from the MIME type by FileUploadUtil, bucketName
     * is filled from the file directory path, and uploadTime comes from the creation time.
     */
    private FileObjDTO<T> vo2DTO(final StartFileUploadVO uploadVO) {
        FileObjDTO<T> fileObjDTO = new FileObjDTO<>();
        fileObjDTO.setFileCode(uploadVO.getFileCode());
        fileObjDTO.setOriginalName(uploadVO.getOriginalName());
        fileObjDTO.setFileSize(uploadVO.getFileSize());
        fileObjDTO.setSuffix(uploadVO.getSuffix());
        fileObjDTO.setMimeType(uploadVO.getMimeType());
        fileObjDTO.setFileType(FileUploadUtil.obtainFileType(uploadVO.getMimeType()));
        fileObjDTO.setUploadTime(uploadVO.getCreated());
        fileObjDTO.setDownloadPath(uploadVO.getDownloadPath());
        fileObjDTO.setBucketName(uploadVO.getFileDirectoryPath());
        // 文件地址
        fileObjDTO.setUrl(uploadVO.getUrl());
        fileObjDTO.setFilePath(uploadVO.getFilePath());
        fileObjDTO.setAttribute1(uploadVO.getAttribute1());
        fileObjDTO.setAttribute2(uploadVO.getAttribute2());
        fileObjDTO.setAttribute3(uploadVO.getAttribute3());
        fileObjDTO.setAttribute4(uploadVO.getAttribute4());
        fileObjDTO.setAttribute5(uploadVO.getAttribute5());
        return fileObjDTO;
    }


    /**
     * Uses the same field mapping as the StartFileUploadVO overload, here for query results; if a
     * field is added, both overloads need it so uploads and lookups give matching DTOs.
     */
    private FileObjDTO<T> vo2DTO(FileUploadInfoVO infoVO) {
        FileObjDTO<T> fileObjDTO = new FileObjDTO<>();
        fileObjDTO.setFileCode(infoVO.getFileCode());
        fileObjDTO.setOriginalName(infoVO.getOriginalName());
        fileObjDTO.setFileSize(infoVO.getFileSize());
        fileObjDTO.setSuffix(infoVO.getSuffix());
        fileObjDTO.setMimeType(infoVO.getMimeType());
        fileObjDTO.setFileType(FileUploadUtil.obtainFileType(infoVO.getMimeType()));
        fileObjDTO.setUploadTime(infoVO.getCreated());
        fileObjDTO.setDownloadPath(infoVO.getDownloadPath());
        fileObjDTO.setBucketName(infoVO.getFileDirectoryPath());
        fileObjDTO.setUrl(infoVO.getUrl());
        fileObjDTO.setFilePath(infoVO.getFilePath());
        fileObjDTO.setAttribute1(infoVO.getAttribute1());
        fileObjDTO.setAttribute2(infoVO.getAttribute2());
        fileObjDTO.setAttribute3(infoVO.getAttribute3());
        fileObjDTO.setAttribute4(infoVO.getAttribute4());
        fileObjDTO.setAttribute5(infoVO.getAttribute5());
        return fileObjDTO;
    }
}
