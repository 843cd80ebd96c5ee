package com.el.coordinator.boot.fsm.service;

import com.el.coordinator.boot.fsm.model.vo.ExportResultRespVO;
import com.el.coordinator.boot.fsm.model.vo.ImportRateRespVO;
import com.el.coordinator.boot.fsm.model.vo.ImportResultRespVO;
import com.el.coordinator.core.common.api.ApiResult;

import java.util.Map;

import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * Entry point for template-driven import and export. Each operation is keyed by a template code,
 * except downloadExportFile and getRate, which take a stored file id. Results come wrapped in
 * ApiResult, while downloads return HTTP entities directly so the body can be streamed.
 */
public interface DataChannelService {
    /**
     * 下载导入模板
     *
     * @param tmplCode 导入类型（模板code）
     * @return 模板文件
     */
    ResponseEntity<InputStreamResource> downloadByCode(String tmplCode);

    /**
     * 导入数据
     *
     * @param code 导入类型（模板code）
     * @param file 导入的文件
     * @return 导入结果
     */
    ApiResult<ImportResultRespVO> importData(String code, MultipartFile file);

    /**
     * 导出数据
     *
     * @param tmplCode   导出类型（模板code）
     * @param paramsJson 导出参数（筛选条件）
     * @return 导出结果
     */
    ApiResult<ExportResultRespVO> exportData(String tmplCode, Map<String, Object> paramsJson);

    /**
     * 下载导出的文件
     *
     * @param id 文件的id
     * @return response
     */
    HttpEntity<StreamingResponseBody> downloadExportFile(Long id);

    /**
     * 查询导入进度
     *
     * @param id 文件id
     * @return api response
     */
    ApiResult<ImportRateRespVO> getRate(Long id);
}
