/*
 * Reads every sheet of an Excel stream through EasyExcel and hands back the rows, either as one
 * list or in batches to a caller's consumer. A fluent builder configures the reader and, through
 * dataType, installs a DataReadListener that maps columns to property names and can convert each
 * row into a bean. With no listener, readAllSync falls back to EasyExcel's own synchronous read of
 * raw rows.
 */
package com.el.coordinator.boot.fsm.util.excel;

import com.alibaba.excel.EasyExcelFactory;
import com.alibaba.excel.read.builder.ExcelReaderBuilder;
import com.el.coordinator.boot.fsm.util.excel.support.DataReadListener;
import com.el.coordinator.boot.fsm.util.excel.support.ImportDataModel;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

public class ExcelImportUtil {

    private final ExcelReaderBuilder excelReaderBuilder;
    private DataReadListener readListener;

    /**
     * The stream is closed after reading, cell text is trimmed and empty rows are skipped before
     * any listener sees them.
     */
    private ExcelImportUtil(InputStream inputStream) {
        excelReaderBuilder =
                EasyExcelFactory.read(inputStream)
                        .autoCloseStream(true)
                        .autoTrim(true)
                        .ignoreEmptyRow(true);
    }

    public static ExcelImportUtil instance(InputStream inputStream) {
        return new ExcelImportUtil(inputStream);
    }

    /**
     * Number of leading rows treated as header; each is passed to the listener's invokeHead, which
     * counts them from 1.
     */
    public ExcelImportUtil headRow(Integer headRow) {
        this.excelReaderBuilder.headRowNumber(headRow);
        return this;
    }

    /**
     * Replaces any listener set earlier; list entry 0 names column 0, entry 1 names column 1, and
     * so on.
     */
    public ExcelImportUtil dataType(Class<?> dataType, List<String> dataTypeAttr) {
        this.readListener = new DataReadListener(dataTypeAttr);
        this.readListener.setDataType(dataType);
        return this;
    }

    /**
     * The integer is the 1-based header row whose cells supply the property names; a value below 1
     * throws a BusinessException.
     */
    public ExcelImportUtil dataType(Class<?> dataType, Integer dataTypeAttr) {
        this.readListener = new DataReadListener(dataTypeAttr);
        this.readListener.setDataType(dataType);
        return this;
    }

    public List<?> readAllSync() throws Exception {
        if (this.readListener == null) {
            return excelReaderBuilder.doReadAllSync();
        }
        excelReaderBuilder.registerReadListener(this.readListener);
        // The read runs on the common fork-join pool while this thread blocks in get, so any
        // failure reaches the caller wrapped in an ExecutionException.
        CompletableFuture<Boolean> completableFuture = CompletableFuture.supplyAsync(() -> {
            this.excelReaderBuilder.doReadAll();
            return readListener.isFinish();
        });
        if (Boolean.TRUE.equals(completableFuture.get())) {
            return this.readListener.getDataList();
        }
        return Collections.emptyList();
    }

    public void readAllAsync(Consumer<ImportDataModel> dataConsumer) throws Exception {
        readAllAsync(dataConsumer, null);
    }

    /**
     * A null batch size disables intermediate batches, so the consumer gets a single final call
     * carrying every row.
     */
    public void readAllAsync(Consumer<ImportDataModel> dataConsumer, Integer batchSize) throws Exception {
        if (this.readListener == null) {
            this.readListener = new DataReadListener();
        }
        this.readListener.setDataSize(batchSize);
        this.readListener.setDataConsumer(dataConsumer);
        excelReaderBuilder.registerReadListener(this.readListener);
        excelReaderBuilder.doReadAll();
    }
}
