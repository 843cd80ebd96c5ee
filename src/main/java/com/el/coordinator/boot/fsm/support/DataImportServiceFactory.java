/*
 * Indexes DataImport beans by template code once, at construction, so callers can check isSupport
 * and then get a ServiceMetaData with the import service and its data type. A null or empty list
 * leaves the index empty. A repeated template code throws a BusinessException, which stops
 * construction.
 */
package com.el.coordinator.boot.fsm.support;

import cn.hutool.core.collection.CollUtil;

import com.el.coordinator.boot.fsm.service.importdata.DataImport;
import com.el.coordinator.core.common.exception.BusinessException;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DataImportServiceFactory {

    private final Map<String, ServiceMetaData> dataImportMap = new HashMap<>(64);

    public DataImportServiceFactory(List<DataImport<?>> dataImportList) {
        init(dataImportList);
    }

    /**
     * 是否支持指定的数据导入（即是否存在对应的数据导入接口）
     *
     * @param tmplCode 模板标识
     * @return true：支持 / false：不支持
     */
    public boolean isSupport(String tmplCode) {
        return dataImportMap.containsKey(tmplCode);
    }

    /**
     * 获取指定的数据导入对应的数据导入接口
     *
     * @param tmplCode 模板标识
     * @return 对应的数据导入接口
     */
    public ServiceMetaData getDataImportService(String tmplCode) {
        return dataImportMap.get(tmplCode);
    }

    private void init(List<DataImport<?>> dataImportList) {
        if (CollUtil.isEmpty(dataImportList)) {
            return;
        }

        for (DataImport<?> dataImport : dataImportList) {
            // Checked before put so a duplicate code fails loudly and does not overwrite the
            // earlier bean.
            if (dataImportMap.containsKey(dataImport.getTmplCode())) {
                throw new BusinessException("存在重复的数据导入服务：" + dataImport.getTmplCode());
            }
            dataImportMap.put(dataImport.getTmplCode(), new ServiceMetaData(dataImport));
        }
    }

    @Data
    public static class ServiceMetaData {
        private final DataImport<Serializable> dataImport;
        private final Class<?> dataType;

        @SuppressWarnings("unchecked")
        public ServiceMetaData(DataImport<?> dataImport) {
            this.dataImport = (DataImport<Serializable>) dataImport;

            // dataType is the first type argument of the first interface the concrete class itself
            // declares; for a class declared as implementing DataImport<A>, it is A. A class that
            // does not declare a parameterized interface first fails the cast here.
            dataType = (Class<?>) ((ParameterizedType) dataImport.getClass().getGenericInterfaces()[0]).getActualTypeArguments()[0];
        }
    }
}
