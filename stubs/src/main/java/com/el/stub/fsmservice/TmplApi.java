package com.el.stub.fsmservice;

import com.alibaba.excel.EasyExcelFactory;
import com.el.coordinator.core.common.api.ApiResult;
import com.el.coordinator.file.business.dto.ImportRateDTO;
import com.el.coordinator.file.business.dto.TmplDTO;
import com.el.coordinator.file.business.param.ImportResultDTO;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Data;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 替身（stubs/）：el-fsm-service 的模板及导入导出记录接口，如 FsmTmplSupport 所调用。
 * 未知的模板或记录返回成功且无数据。
 */
@RestController
@RequestMapping("/coordinator/el-fsm-service/api/tmpl")
public class TmplApi {

    private final Map<String, TmplDTO> templates;
    private final Map<Long, ImportRecord> records = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();

    public TmplApi(FsmServiceApplication.Settings settings) {
        this.templates = settings.getTemplates().stream().collect(Collectors.toMap(TmplDTO::getCode, Function.identity()));
    }

    @GetMapping("/byCode/{code}")
    public ApiResult<TmplDTO> byCode(@PathVariable String code) {
        return ApiResult.ok(templates.get(code));
    }

    /**
     * 模板文件：由模板的表头行生成的 xlsx
     */
    @GetMapping("/{code}/download")
    public ResponseEntity<byte[]> download(@PathVariable String code) {
        TmplDTO tmplDTO = templates.get(code);
        if (tmplDTO == null) {
            return ResponseEntity.notFound().build();
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        EasyExcelFactory.write(outputStream).sheet(tmplDTO.getName()).doWrite(tmplDTO.getAttributes());
        return ResponseEntity.ok().contentType(MediaType.APPLICATION_OCTET_STREAM)
                .header(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.attachment()
                        .filename(tmplDTO.getName() + ".xlsx", StandardCharsets.UTF_8).build().toString())
                .body(outputStream.toByteArray());
    }

    @PostMapping("/{code}/record")
    public ApiResult<Long> saveRecord(@PathVariable String code, @RequestParam Map<String, String> params) {
        ImportRecord importRecord = new ImportRecord();
        importRecord.setId(ids.incrementAndGet());
        importRecord.setTmplCode(code);
        importRecord.setParams(params);
        records.put(importRecord.getId(), importRecord);
        return ApiResult.ok(importRecord.getId());
    }

    @GetMapping("/record/{id}")
    public ApiResult<ImportRecord> getRecord(@PathVariable Long id) {
        return ApiResult.ok(records.get(id));
    }

    @PatchMapping("/{id}/numTotal")
    public ApiResult<Long> updateNumTotal(@PathVariable Long id, @RequestParam Long numTotal) {
        records.get(id).setNumTotal(numTotal);
        return ApiResult.ok(id);
    }

    @PatchMapping("/record/{id}/result")
    public ApiResult<Long> updateResult(@PathVariable Long id, @RequestBody ImportResultDTO result) {
        ImportRecord importRecord = records.get(id);
        importRecord.setResult(result);
        if (result.getFileCode() != null) {
            importRecord.setFileCode(result.getFileCode());
        }
        return ApiResult.ok(id);
    }

    @PostMapping("/export/{id}/file")
    public ApiResult<Long> saveExportFile(@PathVariable Long id, @RequestParam String fileCode, @RequestParam int order) {
        records.get(id).setFileCode(fileCode);
        return ApiResult.ok(id);
    }

    @GetMapping("/record/{id}/importRate")
    public ApiResult<ImportRateDTO> importRate(@PathVariable Long id) {
        ImportRecord importRecord = records.get(id);
        if (importRecord == null) {
            return ApiResult.ok();
        }
        ImportResultDTO result = importRecord.getResult();
        return ApiResult.ok(ImportRateDTO.builder().tmplCode(importRecord.getTmplCode()).total(importRecord.getNumTotal())
                .count(result == null ? 0L : result.getNumSuc()).finish(result != null).build());
    }

    @GetMapping("/record/{id}/fileCode")
    public ApiResult<String> fileCode(@PathVariable Long id) {
        ImportRecord importRecord = records.get(id);
        return ApiResult.ok(importRecord == null ? null : importRecord.getFileCode());
    }

    @GetMapping("/import/unfinished")
    public ApiResult<List<Long>> unfinished() {
        return ApiResult.ok(records.values().stream().filter(r -> r.getResult() == null)
                .map(ImportRecord::getId).collect(Collectors.toList()));
    }

    /**
     * 导入（导出）记录
     */
    @Data
    public static class ImportRecord {
        private Long id;
        private String tmplCode;
        /** 导出的查询参数或导入的用户 */
        private Map<String, String> params;
        private Long numTotal;
        private String fileCode;
        private ImportResultDTO result;
    }
}
