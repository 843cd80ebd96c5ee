/*
 * Serves the file-storage HTTP API under /com/file/v1, turning each request into a single
 * FileService call. The calls cover single and chunked uploads, lookups by file code, image
 * preview, download, and single or batch delete. A chunked upload takes two calls: applyChunk
 * answers with a Long, and parts are then posted to /upload/chunk. Preview and download catch any
 * service exception, log it and answer 400 with an empty body. The other handlers return whatever
 * ApiResult the service builds. Preview also writes caching and a fallback content type directly
 * onto the servlet response.
 */
package com.el.coordinator.boot.fsm.controller;

import cn.hutool.extra.servlet.ServletUtil;

import com.el.coordinator.boot.fsm.model.vo.FileObjRespVO;
import com.el.coordinator.boot.fsm.service.FileService;
import com.el.coordinator.core.common.api.ApiResult;
import com.el.coordinator.file.vo.FileChunkReqVO;
import com.el.coordinator.file.vo.FileChunkSaveVO;
import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.github.xiaoymin.knife4j.annotations.ApiSupport;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.time.Duration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * 文件服务
 *
 */
@Api(tags = "文件服务")
@ApiSupport(order = 1, author = "zhang san")
@RestController
@RequestMapping(value = "/com/file/v1", produces = "application/json")
public class FileController {

    /**
     * Only the preview and download handlers use this logger, to record failures before turning
     * them into 400 responses.
     */
    private static final Logger log = LoggerFactory.getLogger(FileController.class);

    /**
     * All file logic lives in this service; the controller adds only error mapping and the preview
     * headers.
     */
    @Autowired
    private FileService fileService;

    /**
     * 简单的文件上传
     */
    @ApiOperation("上传单文件")
    @ApiOperationSupport(order = 1)
    @ApiImplicitParams(
            {
                    @ApiImplicitParam(name = "file", value = "要上传的文件", required = true),
                    @ApiImplicitParam(name = "_child", value = "子文件标识", paramType = "form")
            }
    )
    @PostMapping("/upload")
    public ApiResult<FileObjRespVO<?>> upload(HttpServletRequest request, MultipartFile file) {
        // Every request parameter, including the optional _child form field, is collected into a
        // string map for the service, with repeated parameters joined into one comma-separated
        // value.
        return fileService.upload(file, ServletUtil.getParams(request));
    }

    /**
     * 请求分片上传
     */
    @ApiOperation(value = "请求分片上传")
    @ApiOperationSupport(order = 3)
    @PostMapping("/apply/chunk")
    public ApiResult<Long> applyChunk(@RequestBody FileChunkReqVO reqVO) {
        // The chunk request is read from a JSON body, unlike the chunk upload itself, which
        // arrives as multipart form data.
        return fileService.applyChunk(reqVO);
    }

    /**
     * 分片上传
     */
    @ApiOperation(value = "分片上传")
    @ApiOperationSupport(order = 4)
    @PostMapping("/upload/chunk")
    public ApiResult<FileObjRespVO<?>> uploadChunk(@RequestParam(value = "file", required = false) MultipartFile file, FileChunkSaveVO saveVO) {
        // The file part is optional, and FileChunkSaveVO has no annotation, so Spring fills it
        // from form and query fields by property name.
        return fileService.uploadChunk(file, saveVO);
    }

    /**
     * 查询单个文件信息
     */
    @ApiOperation(value = "查询单个文件信息")
    @ApiOperationSupport(order = 5)
    @ApiImplicitParams(
            @ApiImplicitParam(name = "fileCode", value = "文件唯一标识", required = true))
    @GetMapping("/{fileCode}")
    public ApiResult<FileObjRespVO<?>> get(@PathVariable String fileCode) {
        return fileService.get(fileCode);
    }

    /**
     * 查询多个文件信息
     */
    @ApiOperation(value = "查询多个文件信息")
    @ApiOperationSupport(order = 6)
    @ApiImplicitParams(
            @ApiImplicitParam(name = "fileCodes", value = "文件唯一标识", required = true, dataTypeClass = String.class, allowMultiple = true))
    @PostMapping("/query")
    public ApiResult<List<FileObjRespVO<?>>> query(@RequestBody List<String> fileCodes) {
        // The codes are read from a JSON array in the request body, so this lookup uses POST.
        return fileService.query(fileCodes);
    }

    /**
     * 预览图片
     */
    @ApiOperation(value = "显示图片")
    @ApiOperationSupport(order = 7)
    @ApiImplicitParams(
            {
                    @ApiImplicitParam(name = "fileCode", value = "文件唯一标识", required = true),
                    @ApiImplicitParam(name = "thumbnail", value = "是否预览缩略图", defaultValue = "true")
            }
    )
    @GetMapping("/{fileCode}/show")
    public HttpEntity<Resource> show(@PathVariable String fileCode, Boolean thumbnail, HttpServletResponse response) {
        HttpEntity<Resource> httpEntity = null;
        try {
            // A missing thumbnail parameter counts as false, so the original image is shown unless
            // thumbnail=true is sent. A true value asks for the child stored under imgThumbnail,
            // the flag that ThumbnailImageProcessor writes.
            httpEntity = fileService.preview(fileCode, thumbnail != null && thumbnail ? "imgThumbnail" : null);
        } catch (Exception e) {
            log.error("预览图片异常：", e);
            // Any failure from the service becomes a 400 with no body; its cause is only logged.
            return ResponseEntity.badRequest().build();
        }

        // 未识别内容类型时默认按 JPEG 返回
        if (httpEntity.getHeaders().getContentType() == null) {
            response.setContentType("image/jpeg");
        }
        // 设置缓存控制头，缓存时间为 7 天
        response.setHeader(HttpHeaders.CACHE_CONTROL, CacheControl.maxAge(Duration.ofDays(7)).cachePublic().getHeaderValue());

        return httpEntity;
    }

    /**
     * 下载文件
     */
    @ApiOperation(value = "下载文件")
    @ApiOperationSupport(order = 8)
    @ApiImplicitParams(
            @ApiImplicitParam(name = "fileCode", value = "文件唯一标识", required = true))
    @GetMapping(value = "/{fileCode}/download", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    public HttpEntity<StreamingResponseBody> download(@PathVariable String fileCode) {
        HttpEntity<StreamingResponseBody> httpEntity = null;
        try {
            // The second argument is null here, whereas preview passes imgThumbnail in that
            // position.
            httpEntity = fileService.download(fileCode, null);
        } catch (Exception e) {
            log.error("下载文件异常：", e);
            // Errors map to the same empty 400 as preview. The streaming body writes after this
            // method ends, so a failure during writing does not reach this catch.
            return ResponseEntity.badRequest().build();
        }
        return httpEntity;
    }

    /**
     * 删除文件
     */
    @ApiOperation(value = "删除文件")
    @ApiOperationSupport(order = 9)
    @ApiImplicitParams(
            @ApiImplicitParam(name = "fileCode", value = "文件唯一标识", required = true))
    @DeleteMapping("/{fileCode}")
    public ApiResult<String> delete(@PathVariable String fileCode) {
        // Deletes one file named in the path and returns the service's String result as is.
        return fileService.delete(fileCode);
    }

    /**
     * 批量删除
     */
    @ApiOperation(value = "批量删除文件")
    @ApiOperationSupport(order = 10)
    @ApiImplicitParams(
            @ApiImplicitParam(name = "fileCodes", value = "文件唯一标识", required = true, dataTypeClass = String.class, allowMultiple = true))
    @DeleteMapping("/delete")
    public ApiResult<List<String>> deleteByIdBatch(@RequestBody List<String> fileCodes) {
        // The batch form reads its codes from a JSON request body on a DELETE and calls the list
        // overload of delete, which answers with a list of strings.
        return fileService.delete(fileCodes);
    }
}
