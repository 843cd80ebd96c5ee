package com.el.coordinator.file.api;

import com.el.coordinator.core.common.api.ApiResult;
import com.el.coordinator.core.common.jpa.vo.PagingVO;
import com.el.coordinator.file.parameter.CreatFileUploadInfoParam;
import com.el.coordinator.file.parameter.FileUploadInfoQueryParam;
import com.el.coordinator.file.parameter.StartFileUploadParam;
import com.el.coordinator.file.vo.CreatFileUploadInfoVO;
import com.el.coordinator.file.vo.FileChunkSaveVO;
import com.el.coordinator.file.vo.FileUploadInfoVO;
import com.el.coordinator.file.vo.StartFileUploadVO;

import java.util.List;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StreamUtils;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * 替身（stubs/）：代替厂商类库 el-fsm-api 的文件服务器客户端。
 * 以 HTTP 调用文件服务器 {@code <serverUrl>/coordinator/el-fsm-service/api/file}（stubs 中的 el-fsm-service 替身）。
 */
public class FsmApiRequest {

    private final String baseUrl;
    private final RestTemplate restTemplate;

    public FsmApiRequest(String serverUrl, RestTemplate restTemplate) {
        this.baseUrl = serverUrl + "/coordinator/el-fsm-service/api/file";
        this.restTemplate = restTemplate;
    }

    public ApiResult<CreatFileUploadInfoVO> applyFileUploadInfo(CreatFileUploadInfoParam<?> param) {
        return call(HttpMethod.POST, "/apply", param, new ParameterizedTypeReference<ApiResult<CreatFileUploadInfoVO>>() {
        });
    }

    public ApiResult<StartFileUploadVO> startFileUploadResource(Resource resource, StartFileUploadParam<?> param) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("file", resource);
        form.add("fileCode", param.getFileCode());
        form.add("fileToKen", param.getFileToKen());
        return call(HttpMethod.POST, "/upload", form, new ParameterizedTypeReference<ApiResult<StartFileUploadVO>>() {
        });
    }

    public ApiResult<Long> applyChunk(CreatFileUploadInfoParam<?> param) {
        return call(HttpMethod.POST, "/chunk/apply", param, new ParameterizedTypeReference<ApiResult<Long>>() {
        });
    }

    public ApiResult<StartFileUploadVO> uploadChunk(Resource file, FileChunkSaveVO saveVO) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        if (file != null) {
            form.add("file", file);
        }
        form.add("uploadId", String.valueOf(saveVO.getUploadId()));
        if (saveVO.getPartNumber() != null) {
            form.add("partNumber", String.valueOf(saveVO.getPartNumber()));
        }
        form.add("merge", String.valueOf(Boolean.TRUE.equals(saveVO.getMerge())));
        return call(HttpMethod.POST, "/chunk", form, new ParameterizedTypeReference<ApiResult<StartFileUploadVO>>() {
        });
    }

    /**
     * 下载文件，childFlag 为 DEFAULT 时下载文件本身，否则下载该标识的子文件
     */
    public ResponseEntity<Resource> download(String fileCode, String childFlag) {
        ResponseEntity<byte[]> response;
        try {
            response = restTemplate.getForEntity(baseUrl + "/{fileCode}/download?childFlag={childFlag}", byte[].class, fileCode, childFlag);
        } catch (HttpStatusCodeException e) {
            return ResponseEntity.status(e.getRawStatusCode()).build();
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(response.getHeaders().getContentType());
        headers.set(HttpHeaders.CONTENT_DISPOSITION, response.getHeaders().getFirst(HttpHeaders.CONTENT_DISPOSITION));
        return new ResponseEntity<>(new ByteArrayResource(response.getBody()), headers, HttpStatus.OK);
    }

    public HttpEntity<StreamingResponseBody> downloadStreaming(String fileCode, String childFlag) {
        ResponseEntity<Resource> response = download(fileCode, childFlag);
        Resource body = response.getBody();
        StreamingResponseBody streaming = body == null ? null : outputStream -> StreamUtils.copy(body.getInputStream(), outputStream);
        return new ResponseEntity<>(streaming, response.getHeaders(), response.getStatusCode());
    }

    public ApiResult<String> deleteFile(String fileCode) {
        return call(HttpMethod.DELETE, "/{fileCode}", null, new ParameterizedTypeReference<ApiResult<String>>() {
        }, fileCode);
    }

    public ApiResult<Boolean> exsits(String fileCode) {
        return exsits(List.of(fileCode));
    }

    public ApiResult<Boolean> exsits(List<String> fileCodes) {
        return call(HttpMethod.GET, "/exists?fileCodes={fileCodes}", null, new ParameterizedTypeReference<ApiResult<Boolean>>() {
        }, String.join(",", fileCodes));
    }

    public ApiResult<FileUploadInfoVO> findFileCodeOne(String fileCode) {
        return call(HttpMethod.GET, "/{fileCode}", null, new ParameterizedTypeReference<ApiResult<FileUploadInfoVO>>() {
        }, fileCode);
    }

    public ApiResult<PagingVO<FileUploadInfoVO>> search(FileUploadInfoQueryParam<?> queryParam) {
        return call(HttpMethod.POST, "/search", queryParam, new ParameterizedTypeReference<ApiResult<PagingVO<FileUploadInfoVO>>>() {
        });
    }

    private <R> R call(HttpMethod method, String path, Object body, ParameterizedTypeReference<R> type, Object... params) {
        return restTemplate.exchange(baseUrl + path, method, body == null ? null : new HttpEntity<>(body), type, params).getBody();
    }
}
