/*
 * Exposes template-driven data import and export over HTTP. Every handler forwards its arguments
 * straight to DataChannelService and returns its result unchanged. A client fetches a template by
 * code, then posts either a filled data file or an export query against that same code. Progress
 * and the finished export file are later looked up by a numeric record id. The controller is
 * hidden from the generated API docs, and its two download routes override the class-wide JSON
 * media type with octet-stream.
 */
package com.el.coordinator.boot.fsm.controller;

import com.el.coordinator.boot.fsm.model.vo.ExportResultRespVO;
import com.el.coordinator.boot.fsm.model.vo.ImportRateRespVO;
import com.el.coordinator.boot.fsm.model.vo.ImportResultRespVO;
import com.el.coordinator.boot.fsm.service.DataChannelService;
import com.el.coordinator.core.common.api.ApiResult;
import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.github.xiaoymin.knife4j.annotations.ApiSupport;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

import springfox.documentation.annotations.ApiIgnore;

/**
 * 数据导入导出服务
 *
 **/
@Api(tags = "数据导入导出服务", hidden = true)
@ApiIgnore
@ApiSupport(order = 2, author = "zhang san")
@RestController
@RequestMapping(value = "/com/import", produces = "application/json")
public class DataChannelController {

    /**
     * This service is the sole collaborator; the controller holds no other state and adds no logic
     * of its own.
     */
    @Autowired
    private DataChannelService dataChannelService;

    /**
     * The octet-stream produces value replaces the class-level JSON type, so clients must accept
     * binary content on this route.
     */
    @GetMapping(value = "/{tmplCode}/tmpl", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ApiOperation("下载模板文件")
    @ApiOperationSupport(order = 1)
    @ApiImplicitParams(
            @ApiImplicitParam(name = "tmplCode", value = "模板编号", required = true, paramType = "path")
    )
    public ResponseEntity<InputStreamResource> downloadTmpl(@PathVariable String tmplCode) {
        // Status, headers and body all come from the service, which builds the whole download
        // response.
        return dataChannelService.downloadByCode(tmplCode);
    }

    @PostMapping("/{tmplCode}/data")
    @ApiOperation("根据模板导入数据")
    @ApiOperationSupport(order = 2)
    @ApiImplicitParams({
            @ApiImplicitParam(name = "tmplCode", value = "模板编号", required = true, paramType = "path"),
            @ApiImplicitParam(name = "file", value = "数据文件", required = true)
    })
    public ApiResult<ImportResultRespVO> importData(@PathVariable String tmplCode, MultipartFile file) {
        // The upload is bound from the multipart part named file and handed over together with the
        // template code.
        return dataChannelService.importData(tmplCode, file);
    }

    @PostMapping("/{tmplCode}/export")
    @ApiOperation("根据模板导出数据")
    @ApiOperationSupport(order = 3)
    @ApiImplicitParams({
            @ApiImplicitParam(name = "tmplCode", value = "模板编号", required = true, paramType = "path"),
            @ApiImplicitParam(name = "queryParam", value = "查询参数", paramType = "body", dataType = "map"),
    })
    public ApiResult<ExportResultRespVO> exportData(@PathVariable String tmplCode,
                                                    @RequestBody(required = false) Object queryParam) {
        // The body is optional, so queryParam may be null. It is bound as a plain Object and then
        // cast, so a JSON object is the body shape that fits the Map parameter.
        return dataChannelService.exportData(tmplCode, (Map) queryParam);
    }

    @GetMapping(value = "/export/{recordId}/file", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ApiOperation("下载导出的数据文件")
    @ApiOperationSupport(order = 4)
    @ApiImplicitParams(@ApiImplicitParam(name = "recordId", value = "导出记录ID", required = true))
    public HttpEntity<StreamingResponseBody> downloadExportFile(@PathVariable Long recordId) {
        // A StreamingResponseBody writes its content after this method returns, so the file is
        // produced outside this handler call.
        return dataChannelService.downloadExportFile(recordId);
    }

    @GetMapping("/{recordId}/rate")
    @ApiOperation("查询导入（或导出）进度")
    @ApiOperationSupport(order = 5)
    @ApiImplicitParams(@ApiImplicitParam(name = "recordId", value = "记录标识", required = true))
    public ApiResult<ImportRateRespVO> getRate(@PathVariable Long recordId) {
        // One progress endpoint serves both import and export records, keyed only by the record
        // id.
        return dataChannelService.getRate(recordId);
    }
}
