/*
 * Collects rows from an EasyExcel read, turning each row's column-indexed cells into a map keyed
 * by property name, or by column index when no names are known. Names come either from a list
 * given up front or from one chosen header row captured in invokeHead. Each row is converted into
 * a bean of dataType when both a type and names exist. With a consumer set, full batches are
 * passed on as rows arrive, and doAfterAllAnalysed passes the remainder and marks the read
 * finished.
 */
package com.el.coordinator.boot.fsm.util.excel.support;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.map.MapUtil;

import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.metadata.CellData;
import com.alibaba.excel.metadata.CellExtra;
import com.alibaba.excel.read.listener.ReadListener;
import com.el.coordinator.core.common.exception.BusinessException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateDeserializer;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;

public class DataReadListener implements ReadListener<Map<Integer, Object>> {

    /**
     * 属性列表索引
     */
    private Integer attributeRowIndex;

    /**
     * excel源头表头数据
     */
    private Map<Integer, String> attributeMap;

    /**
     * 属性
     */
    private List<String> attributeList;

    private Class<?> dataType;

    /**
     * 每次读取达到此大小，回调之
     */
    private Integer dataSize = 10_000;

    /**
     * 1-based position of the current row within the batch being filled.
     */
    private Integer dataIndex;

    private List<Object> dataList;

    private Consumer<ImportDataModel> dataConsumer;

    /**
     * 1-based number of the next header row to arrive; set to 1 when the listener is built.
     */
    private Integer headIndex;

    private boolean finish;

    public DataReadListener() {
        init();
    }

    public DataReadListener(Integer attributeRowIndex) {
        this.attributeRowIndex = attributeRowIndex;
        init();
    }

    public DataReadListener(List<String> attributeList) {
        this.attributeList = attributeList;
        init();
    }

    @Override
    public void onException(Exception exception, AnalysisContext context) throws Exception {
        throw exception;
    }

    @Override
    public void invokeHead(Map<Integer, CellData> headMap, AnalysisContext context) {
        // Names are captured once, only from the configured header row; a name list given to the
        // constructor already fills attributeMap, so headers are then ignored.
        if (attributeMap == null && attributeRowIndex != null && attributeRowIndex.intValue() == headIndex && MapUtil.isNotEmpty(headMap)) {
            attributeMap = new HashMap<>(headMap.size());
            headMap.forEach((k, v) -> attributeMap.put(k, v.getStringValue()));
        }
        headIndex++;
    }

    @Override
    public void invoke(Map<Integer, Object> data, AnalysisContext context) {
        Map<Object, Object> dataConvert = new HashMap<>(data.size());
        data.forEach((key, value) -> {
            // Null or blank cells are left out, so the bean property keeps its default value.
            if (value == null || "".equals(value.toString().trim())) {
                return;
            }
            // Columns without a name are dropped; with no name map the key stays the Integer
            // column index.
            Object attr = attributeMap == null ? key : attributeMap.get(key);
            if (attr == null) {
                return;
            }
            dataConvert.put(attr, value);
        });
        // If a header row number was set but that row never arrived, rows stay as maps even when
        // dataType is set.
        if (dataType == null || attributeMap == null) {
            this.dataList.add(dataConvert);
        } else {
            try {
                this.dataList.add(objectMapper.convertValue(dataConvert, this.dataType));
            } catch (IllegalArgumentException e) {
                throw new BusinessException("转换数据至bean失败");
            }
        }
        // With dataSize 3, rows 1 to 3 raise dataIndex to 3, the batch of three is passed on, and
        // the reset to 0 plus the increment below start the next batch at 1. The list handed over
        // is this listener's own buffer and is emptied as soon as accept returns.
        if (this.dataConsumer != null && this.dataSize != null && this.dataSize.intValue() == dataIndex) {
            this.dataConsumer.accept(new ImportDataModel(false, this.dataList));
            this.dataList.clear();
            this.dataIndex = 0;
        }
        this.dataIndex++;
    }

    @Override
    public void extra(CellExtra extra, AnalysisContext context) {
    }

    @Override
    public void doAfterAllAnalysed(AnalysisContext context) {
        // Passes the rows left after the last full batch, which may be an empty list.
        if (this.dataConsumer != null) {
            this.dataConsumer.accept(new ImportDataModel(true, this.dataList));
        }
        this.finish = true;
    }

    @Override
    public boolean hasNext(AnalysisContext context) {
        // Always true, so every row is read.
        return true;
    }

    private void init() {
        generateAttributeMap();
        // Runs inside the constructor, so dataSize still holds its field default here; later calls
        // to setDataSize change the batch size but not this capacity.
        this.dataList = new ArrayList<>(this.dataSize == null ? 256 : this.dataSize);
        // 从第一条数据开始
        this.dataIndex = 1;
    }

    /**
     * Maps list positions 0, 1, 2 to the given names; with no list, a header row number below 1 is
     * rejected.
     */
    private void generateAttributeMap() {
        if (CollUtil.isNotEmpty(this.attributeList)) {
            this.attributeMap = new HashMap<>(this.attributeList.size());
            int attrIndex =  0;
            for (String attr : this.attributeList) {
                this.attributeMap.put(attrIndex++, attr);
            }
        } else if (attributeRowIndex != null && attributeRowIndex < 1) {
            throw new BusinessException("请设置有效的属性参数");
        }
        // 从第一行开始
        this.headIndex =  1;
    }

    public void setDataType(Class<?> dataType) {
        this.dataType = dataType;
    }

    public void setDataSize(Integer dataSize) {
        this.dataSize = dataSize;
    }

    public void setDataConsumer(Consumer<ImportDataModel> dataConsumer) {
        this.dataConsumer = dataConsumer;
    }

    public List<Object> getDataList() {
        return dataList;
    }

    public boolean isFinish() {
        return finish;
    }

    /**
     * 忽略未知属性，并指定日期时间格式
     */
    private static final ObjectMapper objectMapper = Jackson2ObjectMapperBuilder.json().failOnUnknownProperties(false)
            .deserializerByType(LocalDateTime.class, new LocalDateTimeDeserializer(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
            .deserializerByType(LocalDate.class, new LocalDateDeserializer(DateTimeFormatter.ofPattern("yyyy-MM-dd")))
            .build();
}
