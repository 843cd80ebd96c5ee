/*
 * MapStruct mapper that turns an ImportRateDTO into the progress VO, through one shared instance.
 */
package com.el.coordinator.boot.fsm.convert;

import com.el.coordinator.boot.fsm.model.vo.ImportRateRespVO;
import com.el.coordinator.file.business.dto.ImportRateDTO;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.factory.Mappers;

@Mapper
public interface TmplImportConvert {

    TmplImportConvert INSTANCE = Mappers.getMapper(TmplImportConvert.class);

    /**
     * rate is left null here, so whoever uses this mapping has to set the percentage string.
     */
    @Mapping(target = "rate", ignore = true)
    ImportRateRespVO dto2Vo(ImportRateDTO dto);
}
