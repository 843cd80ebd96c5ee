/*
 * Shared helpers for export strategies that turn template-described data into xlsx files. A
 * template's attribute rows supply both the header rows and the field-name row, and data beans go
 * through Jackson into maps that are read in field order into string rows. Each file is created in
 * its own temporary directory, uploaded through the file service and then deleted with that
 * directory, and the resulting file code is stored on the import record. Finishing an export
 * records success or failure and then releases the template's concurrency slot.
 */
package com.el.coordinator.boot.fsm.service.impl.exportstrategy;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.excel.write.builder.ExcelWriterBuilder;
import com.el.coordinator.boot.fsm.model.bo.ExportStrategyParam;
import com.el.coordinator.boot.fsm.model.vo.FileObjRespVO;
import com.el.coordinator.boot.fsm.service.FileService;
import com.el.coordinator.boot.fsm.service.exportdata.DataExport;
import com.el.coordinator.boot.fsm.support.FsmTmplSupport;
import com.el.coordinator.boot.fsm.util.FileUploadUtil;
import com.el.coordinator.core.common.api.ApiResult;
import com.el.coordinator.core.common.exception.BusinessException;
import com.el.coordinator.file.business.dto.ImportRateDTO;
import com.el.coordinator.file.business.dto.TmplDTO;
import com.el.coordinator.file.business.param.ImportResultDTO;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.ResponseEntity;
import org.springframework.util.Assert;

abstract class BaseExportStrategy implements ExportStrategy {

    private static final Logger LOG = LoggerFactory.getLogger(BaseExportStrategy.class);
    /**
     * 导出数据转换用
     */
    protected static final ObjectMapper OBJECT_MAPPER = FileUploadUtil.createObjectMapper();

    protected final FileService fileService;
    protected final FsmTmplSupport fsmTmplSupport;

    public BaseExportStrategy(FileService fileService, FsmTmplSupport fsmTmplSupport) {
        this.fileService = fileService;
        this.fsmTmplSupport = fsmTmplSupport;
    }

    /**
     * 获取表头
     */
    protected List<List<String>> obtainHeaders(TmplDTO tmplDTO) {
        Assert.notEmpty(tmplDTO.getAttributes(), "未获取到模板的头部信息");
        // The rows before the field-type row are the header rows: with a fieldTypeRow of 3, rows
        // at index 0 and 1 are returned, and a fieldTypeRow of 1 gives an empty list.
        return tmplDTO.getAttributes().subList(0, tmplDTO.getFieldTypeRow() - 1);
    }

    /**
     * 获取字段
     */
    protected List<String> obtainAttributes(TmplDTO tmplDTO) {
        Assert.notEmpty(tmplDTO.getAttributes(), "未获取到模板的头部信息");
        // fieldTypeRow is 1-based, so a value of 3 reads index 2, the row just after the headers
        // that obtainHeaders returns.
        return tmplDTO.getAttributes().get(tmplDTO.getFieldTypeRow() - 1);
    }

    /**
     * 更新导入进度
     */
    protected void updateRate(long importId, ImportRateDTO rateDTO) {
        fsmTmplSupport.storeImportRate(importId, rateDTO);
    }

    /**
     * 更新导出完成
     */
    protected void updateExportFinish(ExportStrategyParam param, Long numSuc, String msg) {
        updateExportFinish(param, numSuc, msg, null);
    }

    /**
     * 更新导出完成
     */
    protected void updateExportFinish(ExportStrategyParam param, Long numSuc, String msg, File file) {
        // 上传文件并更新结果
        if (param.getImportId() != null) {
            // Uploading also deletes the local file, so the caller must not use the file after
            // this call.
            String fileCode = uploadImportFile(file);
            ImportResultDTO importResultDTO = ImportResultDTO.builder()
                    .success(StrUtil.isBlank(msg))
                    .numSuc(numSuc)
                    .failMsg(msg)
                    .fileCode(fileCode)
                    .build();
            fsmTmplSupport.updateImportResult(param.getImportId(), importResultDTO);
        } else {
            // Without an import id nothing is uploaded or stored, and only the message is logged.
            LOG.error("更新导入导出记录结果失败：{}", msg);
        }
        // 解除并发限制
        updateLimiter(param.getTmplDTO(), false);
    }

    /**
     * 更新导出文件
     */
    protected void updateExportFile(ExportStrategyParam param, File file, int fileIndex) {
        // The part file is uploaded and deleted before its code is saved under fileIndex on the
        // same import record.
        String fileCode = uploadImportFile(file);
        fsmTmplSupport.saveExportFile(param.getImportId(), fileCode, fileIndex);
    }

    /**
     * 转换导出数据
     * @param dataList 数据
     * @param fields 字段列表（顺序与模板一致）
     */
    protected List<List<String>> convertExportData(List<Serializable> dataList, List<String> fields) {
        // Each bean becomes a map, and each row holds one cell per entry of fields in that order;
        // a blank field gives an empty column, so the row width always equals fields.size().
        return OBJECT_MAPPER.convertValue(dataList, new TypeReference<List<Map<String, Object>>>() {}).stream()
                .map(data -> fields.stream()
                        .map(field -> obtainValue(data, field))
                        .collect(Collectors.toList()))
                .collect(Collectors.toList());
    }

    private String uploadImportFile(File file) {
        if (file != null) {
            ApiResult<FileObjRespVO> uploadResult = fileService.upload(file);
            // Deleting the parent too is possible because createExportFile gives every file its
            // own fresh directory; deletion runs whether or not the upload succeeded.
            file.delete();
            file.getParentFile().delete();

            if (uploadResult.isSuccess()) {
                return uploadResult.getData().getFileCode();
            } else {
                LOG.error("上传导入导出结果文件失败：{}", uploadResult);
            }
        }
        // Returns null when there is no file or the upload failed, which leaves the result record
        // without a file code.
        return null;
    }

    private String obtainValue(Map<String, Object> data, String field) {
        // 空列
        if (StrUtil.isBlank(field)) {
            return "";
        }
        Object value = data.get(field);
        if (value == null) {
            return "";
        }
        if (value instanceof LocalDateTime) {
            return FileUploadUtil.FORMATTER_DATETIME.format((LocalDateTime) value);
        }

        if (value instanceof LocalDate) {
            return FileUploadUtil.FORMATTER_DATE.format((LocalDate) value);
        }
        if (value instanceof Date) {
            return FileUploadUtil.SDF_DATE.format((Date) value);
        }
        if (value instanceof Double) {
            // Doubles and floats get two decimals with grouping, so 1234.5 becomes "1,234.50";
            // other numbers fall through to toString.
            return NumberUtil.decimalFormatMoney((Double) value);
        }
        if (value instanceof Float) {
            return NumberUtil.decimalFormatMoney((float)value);
        }
        return value.toString();
    }

    /**
     * 创建文件
     */
    protected File createExportFile(ExportStrategyParam param) {
        return createExportFile(param, null);
    }

    protected File createExportFile(ExportStrategyParam param, Integer order) {
        // The exporter's own file name wins unless it is blank, in which case the template name is
        // used.
        String fileName = CharSequenceUtil.blankToDefault(param.getDataExport().exportFileName(), param.getTmplDTO().getName());

        if (order != null) {
            // With order 2 and name "orders" the file becomes "orders_2.xlsx", which keeps split
            // parts of one export apart.
            fileName = fileName + "_" + order;
        }

        // A random directory under java.io.tmpdir per file lets parallel exports use the same file
        // name without clashing.
        File file = new File(FileUtil.mkdir(new File(System.getProperty("java.io.tmpdir"), IdUtil.fastSimpleUUID())), fileName + ".xlsx");
        try {
            file.createNewFile();
            return file;
        } catch (IOException e) {
            throw new RuntimeException("创建临时文件失败", e);
        }
    }

    /**
     * sheet限额
     */
    protected int sheetLimit(TmplDTO tmplDTO) {
        Integer limit = tmplDTO.getExportSheetLimit();
        if (limit == null) {
            // A missing limit means one million rows per sheet, which stays under the xlsx row
            // maximum of 1,048,576.
            return 1000000;
        }

        if (limit > 0 && limit <= 1000000) {
            return limit;
        }
        // Zero, negative values and anything above one million are rejected rather than clamped.
        throw new IllegalArgumentException(tmplDTO.getCode() + "参数" + limit + "不合法");
    }

    /**
     * 导出分页大小
     */
    protected Integer obtainPageSize(DataExport<Serializable, Serializable> dataExportService) {
        // 确定分页大小
        Integer pageSize = dataExportService.pageSize();
        // Sizes outside 1 to 1000, or none at all, fall back to 500 rows per page.
        if (pageSize != null && pageSize >= 1 && pageSize <= 1000) {
            return pageSize;
        }
        return 500;
    }

    /**
     * 加载模板
     */
    private void loadTmpl(String tmplCode, ExcelWriterBuilder writeBuilder) {
        ResponseEntity<InputStreamResource> tmplResp = fsmTmplSupport.downloadByCode(tmplCode);
        InputStreamResource tmplResource = tmplResp.getBody();
        if (tmplResource == null) {
            // A missing body is an error, but a failing stream below is only logged, leaving the
            // writer without a template.
            throw new BusinessException("未查询到模板文件");
        }

        try {
            writeBuilder.withTemplate(tmplResource.getInputStream());
        } catch (IOException e) {
            LOG.warn("加载导出模板失败");
        }
    }

    /**
     * 更新并发限制
     */
    private boolean updateLimiter(TmplDTO tmplDTO, boolean add) {
        // A null or -1 limit means unlimited, so no counter is touched and true is returned.
        if (tmplDTO.getConcurrentLimit() == null || tmplDTO.getConcurrentLimit() == -1) {
            return true;
        }

        return FsmTmplSupport.updateLimiter(tmplDTO.getCode(), tmplDTO.getConcurrentLimit().toString(), 1, add);
    }
}
