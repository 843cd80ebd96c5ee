/*
 * Runs template-driven Excel imports and exports. Each request looks up a template by code and
 * validates it, which also takes a concurrency slot. It then saves a record and processes the data
 * either on the request thread or on the shared task executor, depending on row count versus the
 * template's async threshold. Every finished or failed job goes through afterImport, which writes
 * the result to the record and releases the slot. Async imports store per-batch progress that
 * getRate reads. At startup, records left unfinished by a previous run are closed as failed.
 */
package com.el.coordinator.boot.fsm.service.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.exceptions.ExceptionUtil;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;

import com.el.coordinator.boot.fsm.convert.TmplImportConvert;
import com.el.coordinator.boot.fsm.model.bo.ExportStrategyParam;
import com.el.coordinator.boot.fsm.model.vo.ExportResultRespVO;
import com.el.coordinator.boot.fsm.model.vo.FileObjRespVO;
import com.el.coordinator.boot.fsm.model.vo.ImportRateRespVO;
import com.el.coordinator.boot.fsm.model.vo.ImportResultRespVO;
import com.el.coordinator.boot.fsm.service.DataChannelService;
import com.el.coordinator.boot.fsm.service.FileService;
import com.el.coordinator.boot.fsm.service.FileUserService;
import com.el.coordinator.boot.fsm.service.exportdata.DataExport;
import com.el.coordinator.boot.fsm.service.impl.exportstrategy.ExportStrategyDelegate;
import com.el.coordinator.boot.fsm.service.importdata.DataImport;
import com.el.coordinator.boot.fsm.support.DataExportServiceFactory;
import com.el.coordinator.boot.fsm.support.DataImportServiceFactory;
import com.el.coordinator.boot.fsm.support.FsmTmplSupport;
import com.el.coordinator.boot.fsm.util.FileUploadUtil;
import com.el.coordinator.boot.fsm.util.excel.ExcelImportUtil;
import com.el.coordinator.core.common.api.ApiResult;
import com.el.coordinator.core.common.exception.BusinessException;
import com.el.coordinator.core.common.jpa.vo.PagingVO;
import com.el.coordinator.file.business.dto.ImportRateDTO;
import com.el.coordinator.file.business.dto.TmplDTO;
import com.el.coordinator.file.business.param.ImportResultDTO;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.annotation.PostConstruct;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * Exposed as the DataChannelService implementation; all state is injected collaborators plus the
 * static mapper, so concurrent requests share only the executor and the support layer.
 */
@Service
public class DataImportServiceImpl implements DataChannelService {

    private static final Logger log = LoggerFactory.getLogger(DataImportServiceImpl.class);

    @Autowired
    private FsmTmplSupport fsmTmplSupport;
    @Autowired
    private DataImportServiceFactory dataImportServiceFactory;
    @Autowired
    private DataExportServiceFactory dataExportServiceFactory;
    /**
     * Optional dependency: when no FileUserService bean exists, saveRecord stores records with a
     * null user instead of failing startup.
     */
    @Autowired(required = false)
    private FileUserService fileUserService;
    @Autowired
    private FileService fileService;
    /**
     * One pool serves startup recovery, async import-count updates, async imports and async
     * exports, so long exports compete with imports for threads.
     */
    @Autowired
    @Qualifier("yst_el_taskExecutor")
    private ThreadPoolTaskExecutor taskExecutor;
    @Autowired
    private ExportStrategyDelegate exportStrategyDelegate;

    /**
     * Assigned once during init by initTempDir.
     */
    private File tempDir = null;
    /**
     * Shared static mapper; convertParam uses it to turn the raw query map into the export
     * service's parameter type.
     */
    private static final ObjectMapper OBJECT_MAPPER = FileUploadUtil.createObjectMapper();

    /**
     * Recovery runs on the executor so bean initialization does not wait on the support layer; any
     * failure there is only logged by exceptionally.
     */
    @PostConstruct
    private void init() {
        CompletableFuture.runAsync(() -> {
            //系统异常停止时的未结束导入
            List<Long> importIds = fsmTmplSupport.getUnFinished();
            if (CollUtil.isNotEmpty(importIds)) {
                ImportResultDTO resultDTO = null;
                ImportRateDTO rateDTO = null;
                for (Long id : importIds) {
                    // 最后查询一次缓存
                    rateDTO = fsmTmplSupport.getImportRateFromCache(id);
                    // Every leftover record is marked unsuccessful regardless of how far it got.
                    resultDTO = ImportResultDTO.builder().success(false).failMsg("系统异常停止").build();
                    if (rateDTO != null) {
                        resultDTO.setNumSuc(rateDTO.getCount());
                    }
                    fsmTmplSupport.updateImportResult(id, resultDTO);
                }
            }
        }, taskExecutor).exceptionally(throwable -> {
            log.warn("处理未导入结束的失败", throwable);
            return null;
        });
        // Runs on the initializing thread, so a failure to create the directory propagates out of
        // init.
        this.initTempDir();
    }

    private void initTempDir() {
        // Uses the JVM temporary directory; it normally already exists and the method returns
        // early.
        this.tempDir = new File(System.getProperty("java.io.tmpdir"));
        if (this.tempDir.exists()) {
            return;
        }
        if (!this.tempDir.mkdirs()) {
            throw new IllegalArgumentException("创建临时文件夹失败：" + this.tempDir.getAbsolutePath());
        }
    }

    @Override
    public ResponseEntity<InputStreamResource> downloadByCode(String code) {
        return fsmTmplSupport.downloadByCode(code);
    }

    /**
     * Order matters: validation reserves a limiter slot, so every failure after it must pass
     * through afterImport to release that slot. Sync imports are finished here; async ones are
     * finished by the callback in startImport.
     */
    @Override
    public ApiResult<ImportResultRespVO> importData(String code, MultipartFile dataFile) {
        // 校验模板
        TmplDTO tmplDTO = fsmTmplSupport.getTmplByCode(code);
        // A non-null message means no slot was taken (or the limiter refused), so returning
        // directly leaks nothing.
        String msg = this.validateBeforeImport(tmplDTO);
        if (msg != null) {
            return ApiResult.fail(msg);
        }
        // 保存导入记录
        Long importId = null;
        try {
            importId = this.saveRecord(tmplDTO, dataFile, null);
        } catch (Exception exception) {
            // importId is null here, so afterImport only logs the root cause and releases the
            // slot.
            afterImport(tmplDTO, null, null,
                    ExceptionUtil.getRootCause(exception).getMessage());
            return ApiResult.fail("导入失败，文件服务器异常");
        }
        DataImportServiceFactory.ServiceMetaData dataImportService =
                dataImportServiceFactory.getDataImportService(code);
        // 开始导入
        ImportResultRespVO respVO = null;
        try {
            respVO = this.startImport(importId, tmplDTO,
                    dataFile, dataImportService);
        } catch (Exception exception) {
            log.error("导入失败", exception);
            afterImport(tmplDTO, importId, 0L,
                    ExceptionUtil.getRootCause(exception).getMessage());
            // Only a BusinessException message is shown to the caller; other exceptions get the
            // generic text while their root cause is stored on the record.
            return ApiResult.fail("导入失败" + (exception instanceof BusinessException ? "，" + exception.getMessage() : ""));
        }
        // Only the sync path records its result here; an async response returns immediately with
        // the importId.
        if (Boolean.TRUE.equals(respVO.getSync())) {
            // A null success count is stored as 0, and failure records are joined with a
            // full-width semicolon into one message.
            afterImport(tmplDTO, importId, ObjectUtil.defaultIfNull(respVO.getSyncResult().getNumSuccess(), 0).longValue(),
                    String.join("；", respVO.getSyncResult().getFailRecords()));
        }
        return ApiResult.ok(respVO);
    }

    /**
     * Mirrors importData: validate and reserve a slot, save a record holding the query parameters,
     * resolve the export service, then run the export. Failures release the slot through
     * afterImport.
     */
    @Override
    public ApiResult<ExportResultRespVO> exportData(String code, Map<String, Object> queryParam) {
        // 校验模板
        TmplDTO tmplDTO = fsmTmplSupport.getTmplByCode(code);
        String msg = this.validateBeforeImport(tmplDTO);
        if (msg != null) {
            return ApiResult.fail(msg);
        }
        // 保存导入记录
        Long importId = null;
        try {
            importId = this.saveRecord(tmplDTO, null, queryParam);
        } catch (Exception exception) {
            afterImport(tmplDTO, null, null,
                    ExceptionUtil.getRootCause(exception).getMessage());
            return ApiResult.fail("导出失败，文件服务器异常");
        }
        DataExportServiceFactory.ServiceMetaData dataExportService =
                dataExportServiceFactory.getDataExportService(code);
        // 开始导出
        AnalyseResult result = null;
        try {
            result = this.startExport(importId, tmplDTO,
                    queryParam, dataExportService);
        } catch (Exception exception) {
            log.error("导出失败", exception);
            afterImport(tmplDTO, importId, 0L,
                    ExceptionUtil.getRootCause(exception).getMessage());
            return ApiResult.fail("导出失败" + (exception instanceof BusinessException ? "，" + exception.getMessage() : ""));
        }
        // Returns whether the export ran synchronously, the record id to download by, and the
        // total row count from the first query.
        return ApiResult.ok(new ExportResultRespVO(result.getSync(), importId, result.getTotal()));
    }

    @Override
    public HttpEntity<StreamingResponseBody> downloadExportFile(Long id) {
        // The record's file code may not exist yet while an export is still running, so the lookup
        // goes through retry with isNotBlank as the success test and a one-minute duration.
        String code = FileUploadUtil.retry(() -> fsmTmplSupport.getRecordFileCode(id),
                CharSequenceUtil::isNotBlank, Duration.ofMinutes(1));
        // Still blank after retrying means there is nothing to download, answered with 400.
        if (StrUtil.isBlank(code)) {
            return ResponseEntity.badRequest().build();
        }
        return fileService.download(code, null);
    }

    @Override
    public ApiResult<ImportRateRespVO> getRate(Long id) {
        ImportRateDTO rateDTO = null;
        try {
            // Reads cached progress first. A missing entry, or one whose count equals its total,
            // falls back to the stored rate. Because count holds successes, only an all-success
            // run reaches total.
            rateDTO = fsmTmplSupport.getImportRateFromCache(id);
            if (rateDTO == null || ObjectUtil.equals(rateDTO.getTotal(), rateDTO.getCount())) {
                rateDTO = fsmTmplSupport.getImportRate(id);
            }
        } catch (Exception exception) {
            log.error("查询导入进度失败", exception);
            return ApiResult.fail("查询导入进度失败");
        }
        if (rateDTO == null) {
            return ApiResult.fail("导入记录不存在");
        }
        ImportRateRespVO respVo = TmplImportConvert.INSTANCE.dto2Vo(rateDTO);
        // Percentage of count over total, truncated: count 37 of total 120 gives 30.83, shown as
        // "30%".
        respVo.setRate(BigDecimal.valueOf((double) rateDTO.getCount() / (double) rateDTO.getTotal() * 100d)
                .setScale(0, RoundingMode.DOWN) + "%");
        return ApiResult.ok(respVo);
    }

    /**
     * Passes the file for imports or the query map for exports; the other argument is null.
     */
    private Long saveRecord(TmplDTO tmplDTO, MultipartFile dataFile, Map<String, Object> param) {
        if (fileUserService == null) {
            return fsmTmplSupport.saveRecord(tmplDTO.getCode(), dataFile, null, param);
        }
        return fsmTmplSupport.saveRecord(tmplDTO.getCode(), dataFile, fileUserService.currentUser(), param);
    }

    /**
     * A null or -1 limit means unlimited and always succeeds. Otherwise the support layer adjusts
     * this template's counter by 1, adding when add is true and removing when it is false.
     */
    private boolean updateLimiter(TmplDTO tmplDTO, boolean add) {
        if (tmplDTO.getConcurrentLimit() == null || tmplDTO.getConcurrentLimit() == -1) {
            return true;
        }
        return FsmTmplSupport.updateLimiter(tmplDTO.getCode(), tmplDTO.getConcurrentLimit().toString(),
                1, add);
    }

    /**
     * 校验模板
     *
     * @param tmplDTO 模板
     * @return 错误提示
     */
    private String validateBeforeImport(TmplDTO tmplDTO) {
        // Only an explicit FALSE disables the template; a null enabled flag passes.
        if (tmplDTO == null || Boolean.FALSE.equals(tmplDTO.getEnabled())) {
            return "数据服务不存在或未启用";
        }
        if (CollectionUtil.isEmpty(tmplDTO.getAttributes())) {
            return "模板无效";
        }
        // A null export flag is treated as an import template.
        final boolean export = Boolean.TRUE.equals(tmplDTO.getExport());
        if (export) {
            if (!dataExportServiceFactory.isSupport(tmplDTO.getCode())) {
                return "未发现有效的数据导出服务";
            }
        } else if (!dataImportServiceFactory.isSupport(tmplDTO.getCode())) {
            return "未发现有效的数据导入服务";
        }
        // 校验限流
        if (!this.updateLimiter(tmplDTO, true)) {
            return "当前访问用户过多，请稍后再试";
        }
        return null;
    }

    private void afterImport(TmplDTO tmplDTO, Long importId, Long numSuc, String msg) {
        afterImport(tmplDTO, importId, numSuc, msg, null);
    }

    /**
     * With a record id, the outcome is success exactly when msg is blank; the success count,
     * message and any uploaded file code are saved. Without an id, there is no record to update,
     * so the message is only logged.
     */
    private void afterImport(TmplDTO tmplDTO, Long importId, Long numSuc, String msg, File file) {
        if (importId != null) {
            String fileCode = uploadImportFile(file);
            ImportResultDTO importResultDTO = ImportResultDTO.builder().success(StrUtil.isBlank(msg))
                    .numSuc(numSuc).failMsg(msg).fileCode(fileCode).build();
            fsmTmplSupport.updateImportResult(importId, importResultDTO);
        } else {
            log.error("更新导入导出记录结果失败：{}", msg);
        }
        // Runs on both branches so every reserved slot is released once the job ends.
        updateLimiter(tmplDTO, false);
    }

    /**
     * Uploads an optional result file and returns its code, or null when there is no file or the
     * upload reports failure.
     */
    private String uploadImportFile(File file) {
        if (file != null) {
            ApiResult<FileObjRespVO> uploadResult = fileService.upload(file);
            // The local file and its parent directory are deleted right after the upload attempt,
            // whether or not it succeeded.
            file.delete();
            file.getParentFile().delete();
            if (uploadResult.isSuccess()) {
                return uploadResult.getData().getFileCode();
            }
            log.error("上传导入导出结果文件失败：{}", uploadResult);
        }
        return null;
    }

    /**
     * 解析导入数据
     *
     * @param tmplDTO             模板
     * @param dataFile            文件
     * @param dataImportService   导入服务
     * @return 导入数据
     */
    private List<?> analyseData(TmplDTO tmplDTO, MultipartFile dataFile,
                                DataImportServiceFactory.ServiceMetaData dataImportService) {
        try {
            // The header row comes from the template. fieldTypeRow is 1-based, so the attribute
            // row at index fieldTypeRow - 1 supplies the column types for the service's data type.
            return ExcelImportUtil.instance(dataFile.getInputStream()).headRow(tmplDTO.getHeadRow())
                    .dataType(dataImportService.getDataType(),
                            tmplDTO.getAttributes().get(tmplDTO.getFieldTypeRow() - 1))
                    .readAllSync();
        } catch (Exception e) {
            log.error("解析导入数据失败", e);
        }
        // Any parsing exception is logged and replaced by a BusinessException, so importData shows
        // this message to the caller.
        throw new BusinessException("解析导入数据失败");
    }

    /**
     * 开始导出
     *
     * @param tmplDTO           模板
     * @return 导出数据大小及导出结果
     */
    private AnalyseResult startExport(Long importId, TmplDTO tmplDTO, Map<String, Object> queryParam,
                                      DataExportServiceFactory.ServiceMetaData dataExportService) {
        // The first page is fetched here with page index 0. Its total drives the limit check and
        // the sync decision, and the page itself is handed to the export strategy as the first
        // page.
        final DataExport<Serializable, Serializable> exportService = dataExportService.getDataExport();
        Serializable param = this.convertParam(queryParam, dataExportService.getParamType());
        PagingVO<Serializable> queryResult = exportService.execute(param,
                0, obtainPageSize(dataExportService.getDataExport()));
        // A null result or zero total fails the export before any file is written.
        if (queryResult == null || queryResult.getTotal() == 0) {
            throw new BusinessException("没有符合条件的数据");
        }
        // 校验单次最多导出数据量
        int limit = ObjectUtil.defaultIfNull(tmplDTO.getDataLimitPer(), -1);
        if (limit != -1 && queryResult.getTotal() > limit) {
            throw new BusinessException("每次最多允许导出" + limit + "条");
        }
        //更新导入数据条数
        CompletableFuture.runAsync(() -> fsmTmplSupport.updateImportNum(importId, queryResult.getTotal()), taskExecutor);
        // Sync when there is no threshold (null or -1) or the total fits under it: with threshold
        // 1000, total 800 runs sync and total 1500 runs async.
        boolean sync = (tmplDTO.getAsyncThreshold() == null || tmplDTO.getAsyncThreshold() == -1
                || queryResult.getTotal() <= tmplDTO.getAsyncThreshold());
        if (sync /*同步*/) {
            exportSync(importId, tmplDTO, queryResult, param, exportService);
            return new AnalyseResult(queryResult.getTotal(), true);
        } else {
            exportAsync(importId, tmplDTO, queryResult, param, exportService);
            return new AnalyseResult(queryResult.getTotal(), false);
        }
    }

    /**
     * 异步导出
     *
     * @param importId       导入记录主键
     * @param tmplDTO        模板
     * @param pageData       第一页数据
     * @param queryParam     查询参数
     * @param dataExport     导出服务
     */
    private void exportAsync(Long importId, TmplDTO tmplDTO, PagingVO<Serializable> pageData,
                       Serializable queryParam, DataExport<Serializable, Serializable> dataExport) {
        // Security context storage is thread-bound, so the caller's authentication is captured
        // here and installed on the pool thread.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        CompletableFuture.supplyAsync(() -> {
                    // 向异步执行的线程中传入认证信息
                    if (authentication != null) {
                        SecurityContextHolder.getContext().setAuthentication(authentication);
                    }
                    try {
                        return this.write2Excel(false, importId, tmplDTO,
                                pageData, queryParam, dataExport);
                    } finally {
                        // 清除线程中的认证信息，线程池中的后续任务不沿用
                        SecurityContextHolder.clearContext();
                    }
                }, taskExecutor)
                .whenComplete((ret, throwable) -> {
                    // Cached progress is dropped before the final result is written, so getRate
                    // then falls back to the stored record.
                    fsmTmplSupport.removeImportRate(importId);
                    if (throwable == null) {
                        this.afterImport(tmplDTO, importId, ret, null);
                    } else {
                        // A failed async export records zero successes with the root cause as its
                        // message.
                        this.afterImport(tmplDTO, importId, 0L,
                                ExceptionUtil.getRootCause(throwable).getMessage());
                        log.error("导出数据时出现异常：", throwable);
                    }
                });
    }

    /**
     * 获取分页查询的页大小
     *
     * @param dataExportService 导出服务
     * @return 页大小
     */
    private int obtainPageSize(DataExport<Serializable, Serializable> dataExportService) {
        // Null or out-of-range sizes (below 1 or above 1000) fall back to 500 rows per page.
        Integer pageSize = dataExportService.pageSize();
        return pageSize == null || pageSize < 1 || pageSize > 1000
                ? 500 : pageSize;
    }

    /**
     * 获取每批导入的数据量
     *
     * @param dataImport 导入服务
     * @return 每批数据量
     */
    private int obtainStepSize(DataImport<Serializable> dataImport) {
        // Null or out-of-range batch sizes (below 1 or above 1000) fall back to 10 rows per batch.
        Integer stepSize = dataImport.stepSize();
        return stepSize == null || stepSize < 1
                || stepSize > 1000
                ? 10 : stepSize;
    }

    /**
     * 同步导出数据
     *
     * @param importId       导入记录主键
     * @param tmplDTO        模板
     * @param pageData       分页查询结果
     * @param queryParam     查询参数
     * @param dataExport     导出服务
     */
    private void exportSync(Long importId, TmplDTO tmplDTO, PagingVO<Serializable> pageData, Serializable queryParam,
                            DataExport<Serializable, Serializable> dataExport) {
        // Runs on the request thread; an exception here propagates to exportData, which records
        // the failure and releases the slot.
        Long num = this.write2Excel(true, importId, tmplDTO,
                pageData, queryParam, dataExport);
        this.afterImport(tmplDTO, importId, num, null);
    }

    /**
     * 导出数据【同步/异步】
     *
     * @param sync       是否同步
     * @param importId   导入记录主键
     * @param tmplDTO    模板
     * @param pageData   第一页数据
     * @param queryParam 查询参数
     * @param dataExport 数据导出服务
     * @return 导出数据量
     */
    private Long write2Excel(boolean sync, Long importId, TmplDTO tmplDTO, PagingVO<Serializable> pageData,
                       Serializable queryParam, DataExport<Serializable, Serializable> dataExport) {
        // Bundles everything the strategy needs, including the already fetched first page; the
        // delegate returns the number of rows exported.
        ExportStrategyParam param = new ExportStrategyParam().setSync(sync).setImportId(importId)
                .setTmplDTO(tmplDTO).setFirstPageData(pageData).setQueryParam(queryParam)
                .setDataExport(dataExport);
        return exportStrategyDelegate.export(param);
    }

    /**
     * 转换查询参数
     *
     * @param queryParam 传递的参数
     * @param paramType  参数类型
     * @return 查询参数
     */
    private <E extends Serializable> E
    convertParam(Map<String, Object> queryParam, Class<E> paramType) {
        try {
            // convertValue signals a type mismatch with IllegalArgumentException, which is
            // rewrapped so the caller sees a readable message.
            return OBJECT_MAPPER.convertValue(queryParam, paramType);
        } catch (IllegalArgumentException e) {
            throw new BusinessException("转换查询参数失败，请检查参数格式", e);
        }

    }

    /**
     * 开始导入
     *
     * @param importId          导入主键
     * @param tmplDTO           模板
     * @param dataFile          文件
     * @param dataImportService 导入服务
     * @return 导入结果
     */
    private ImportResultRespVO startImport(Long importId, TmplDTO tmplDTO, MultipartFile dataFile,
                                           DataImportServiceFactory.ServiceMetaData dataImportService) {
        // Parsing is done fully in memory before any row is imported, so the size checks see the
        // whole file.
        List<?> dataList = this.analyseData(tmplDTO, dataFile, dataImportService);
        int total = dataList.size();
        if (total == 0) {
            throw new BusinessException("导入数据为空");
        }
        // 校验单次最多导入数
        int limit = ObjectUtil.defaultIfNull(tmplDTO.getDataLimitPer(), -1);
        if (limit != -1 && total > limit) {
            throw new BusinessException("每次最多允许导入" + limit + "条");
        }
        //更新导入数据条数
        fsmTmplSupport.updateImportNum(importId, (long) total);
        boolean sync = (tmplDTO.getAsyncThreshold() == null || tmplDTO.getAsyncThreshold() == -1
                || total <= tmplDTO.getAsyncThreshold());
        if (sync) {
            ImportResultRespVO.SyncResult syncResult = dataImportService.getDataImport()
                    .execute((List<Serializable>) dataList, tmplDTO.getHeadRow()+1);
            return ImportResultRespVO.builder().sync(true).syncResult(syncResult).build();
        } else {
            // The whole parsed list is handed to the pool thread, which imports it in batches
            // while this method returns immediately.
            CompletableFuture.supplyAsync(() -> importAsync(tmplDTO, importId, dataImportService.getDataImport(),
                    (List<Serializable>) dataList), taskExecutor)
                    .whenComplete((ret, throwable) -> {
                        fsmTmplSupport.removeImportRate(importId);
                        if (throwable == null) {
                            // importAsync always returns a non-null failure list and success
                            // count, so this branch can join and unbox them directly.
                            afterImport(tmplDTO, importId, ret.getNumSuccess().longValue(),
                                    String.join("；", ret.getFailRecords()));
                        } else {
                            // When the stage completes exceptionally, ret is null, so failMsg is
                            // empty and the stored message becomes the separator followed by the
                            // root cause.
                            String failMsg = ret == null || ret.getFailRecords() == null ? ""
                                    : String.join("；", ret.getFailRecords());
                            afterImport(tmplDTO, importId, 0L, failMsg + "；" +
                                    ExceptionUtil.getRootCause(throwable).getMessage());
                            log.error("导入数据时出现异常：", throwable);
                        }
                    });
            // The caller receives only the importId and polls getRate with it.
            return ImportResultRespVO.builder().sync(false)
                    .asyncResult(ImportResultRespVO.AsyncResult.builder().importId(importId).build()).build();
        }
    }

    /**
     * 异步导入
     *
     * @param tmplDTO           模板
     * @param importId          导入主键
     * @param dataImportService 导入服务
     * @param dataList          导入数据
     * @return 导入结果
     */
    private ImportResultRespVO.SyncResult importAsync(TmplDTO tmplDTO, Long importId,
                                                      DataImport<Serializable> dataImportService,
                                                      List<Serializable> dataList) {
        // Imports the list in fixed-size batches, accumulating successes and failure messages. A
        // batch that throws is logged and recorded without stopping later batches.
        final int total = dataList.size();
        final int size = obtainStepSize(dataImportService);
        int start = 0;
        int numSuc = 0;
        ImportResultRespVO.SyncResult tempResult = null;
        // The capacity is only an initial size; the list grows past it as needed.
        List<String> fail = new ArrayList<>(1024);
        for (int i = 0; ; i++) {
            start = i * size;
            tempResult = null;
            try {
                // Each batch's offset adds its start index: with headRow 1 and size 10, the third
                // batch starts at 2 + 20 = 22.
                tempResult = dataImportService.execute(dataList.subList(start, Math.min(start + size, total)),
                        tmplDTO.getHeadRow() + 1 + start);
            } catch (Exception exception) {
                log.error("导入失败", exception);
                fail.add(String.format("total：%s，start:%s，exception:%s",
                        total, start, exception.getMessage()));
            }
            if (tempResult != null) {
                numSuc += ObjectUtil.defaultIfNull(tempResult.getNumSuccess(), 0);
                if (CollUtil.isNotEmpty(tempResult.getFailRecords())) {
                    fail.addAll(tempResult.getFailRecords());
                }
            }
            // Example with total 25 and size 10: starts 0, 10 and 20 give 10, 20 and 30 for start
            // + size, so the third batch finishes the loop. An empty list would never reach here,
            // since startImport rejects it.
            boolean finish = start + size >= total;
            // Progress is stored after every batch, including failed ones; count is successes so
            // far, not rows processed.
            fsmTmplSupport.storeImportRate(importId, ImportRateDTO.builder()
                    .finish(finish).total((long) total).count((long) numSuc)
                    .tmplCode(dataImportService.getTmplCode()).build());
            if (finish) {
                break;
            }
        }
        return ImportResultRespVO.SyncResult.builder().total(total)
                .numSuccess(numSuc).failRecords(fail)
                .build();
    }

    @Data
    @AllArgsConstructor
    @EqualsAndHashCode
    @ToString
    static class AnalyseResult {
        private Long total;
        private Boolean sync;
    }

}
