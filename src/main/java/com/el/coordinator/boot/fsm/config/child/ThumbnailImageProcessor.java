/*
 * Builds a smaller copy of an uploaded image and uploads it as a child of the parent file. process
 * skips non-images. generateThumbnail re-encodes the image until it fits in 50 KB.
 * buildFileUploadDto then wraps the bytes with the parent's file code, this processor's child flag
 * and the parent's five attributes, and the caller-supplied uploadMethod stores the result.
 */
package com.el.coordinator.boot.fsm.config.child;

import cn.hutool.core.img.Img;
import cn.hutool.core.util.StrUtil;

import com.el.coordinator.boot.fsm.common.FileTypeEnum;
import com.el.coordinator.boot.fsm.common.UploadFileParam;
import com.el.coordinator.boot.fsm.model.dto.FileObjDTO;
import com.el.coordinator.boot.fsm.model.dto.FileUploadDTO;
import com.el.coordinator.boot.fsm.util.FileUploadUtil;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.util.unit.DataSize;

/**
 * 生成图片缩略图
 *
 */
public class ThumbnailImageProcessor<T> implements ChildProcessor<T> {

    private static final Logger log = LoggerFactory.getLogger(ThumbnailImageProcessor.class);

    /**
     * 缩略图生成规则：
     *  - 小于此值不生成
     */
    private final DataSize SIZE_MAX = DataSize.ofKilobytes(50);

    /**
     * 子文件标识
     */
    private final String CHILD_FLAG = "imgThumbnail";

    @Override
    public boolean accept(String childType) {
        // The null-tolerant comparison means a null childType simply does not match.
        return StrUtil.equals(childType, CHILD_FLAG);
    }

    @Override
    public void process(UploadFileParam<T> uploadFileParam, FileObjDTO<T> parentFile, Function<FileUploadDTO<T>, FileObjDTO<T>> uploadMethod) {
        // 只处理图片文件
        if (uploadFileParam.getFileType() != FileTypeEnum.IMAGE) {
            // Non-image uploads produce no child file at all.
            return;
        }
        try {
            Resource resource = this.generateThumbnail(uploadFileParam);
            uploadMethod.apply(this.buildFileUploadDto(resource, parentFile));
        } catch (IOException e) {
            log.error("生成图片缩略图失败：", e);
            // process declares no checked exceptions, so a read or encode failure is rethrown
            // unchecked, and the underlying cause appears only in the log.
            throw new RuntimeException("生成图片缩略图失败");
        }
    }

    private FileUploadDTO<T> buildFileUploadDto(Resource resource, FileObjDTO<T> parentFile) throws IOException {
        FileUploadDTO<T> fileUploadDTO = new FileUploadDTO<>();
        // The re-encoded resource is turned back into an upload parameter with an empty map of
        // extra request values.
        fileUploadDTO.setFileParam((UploadFileParam<T>) FileUploadUtil.resource2UploadFileParam(resource, Collections.emptyMap()));
        // Linking by the parent's file code and copying attributes 1 to 5 is what ties the
        // thumbnail to its parent record.
        fileUploadDTO.setParentFileCode(parentFile.getFileCode());
        fileUploadDTO.setChildFlag(CHILD_FLAG);
        fileUploadDTO.setAttribute1(parentFile.getAttribute1());
        fileUploadDTO.setAttribute2(parentFile.getAttribute2());
        fileUploadDTO.setAttribute3(parentFile.getAttribute3());
        fileUploadDTO.setAttribute4(parentFile.getAttribute4());
        fileUploadDTO.setAttribute5(parentFile.getAttribute5());
        return fileUploadDTO;
    }

    /**
     * 反复压缩，直到图片大小不超过 SIZE_MAX
     */
    private Resource generateThumbnail(UploadFileParam<T> uploadFileParam) throws IOException {
        // 50 KB is 51200 bytes. The ratio of that limit to the file size doubles as the first
        // encoding quality, so a 204800-byte upload starts at quality 0.25.
        double max = SIZE_MAX.toBytes() * 1.0D;
        long size = uploadFileParam.getFileSize().toBytes();
        float quality = (float) (max / size);

        // 小于50K不生成缩略图
        if (quality >= 1) {
            // Files of 51200 bytes or less are returned unchanged, so in that case the child is a
            // copy of the original.
            return uploadFileParam.getUploadFile();
        }

        // 默认保持原图大小
        float scale = 1;

        Resource uploadFile = uploadFileParam.getUploadFile();
        Image image;
        // Decoding once up front lets the source stream close before the loop runs.
        try (InputStream inputStream = uploadFile.getInputStream()) {
            image = Img.from(inputStream).getImg();
        }
        ByteArrayOutputStream outputStream = null;
        do {
            outputStream = new ByteArrayOutputStream();
            // Each pass scales the previous pass's output again, so shrinking compounds. Scale is
            // 1 only on the first pass.
            Img.from(image).scale(scale).setQuality(quality).write(outputStream);
            size = outputStream.size();
            quality = (float) (max / size);
            // The next pass's factor depends on this output's size in KB. For example, an 80 KB
            // result gives quality 0.625 and scale 0.85.
            scale = getScale(size / 1024);
            if (quality >= 1) {
                break;
            }
            // Re-decoding the encoded bytes makes the next pass start from the lossy result rather
            // than the source image.
            image = Img.from(new ByteArrayInputStream(outputStream.toByteArray())).getImg();
        } while (true);

        // ByteArrayResource has no filename of its own, so the original name is kept for
        // resource2UploadFileParam to use.
        return new ByteArrayResource(outputStream.toByteArray()) {
            @Override
            public String getFilename() {
                return uploadFile.getFilename();
            }
        };
    }

    /**
     * Maps an output size in KB to the next shrink factor for width and height. For example, a
     * 2500 KB pass falls in the third band and is next scaled to 44 percent.
     */
    private static float getScale(long size) {
        if (size < 900) {
            return 0.85f;
        } else if (size < 2047) {
            return 0.60f;
        } else if (size < 3275) {
            return 0.44f;
        } else {
            return 0.4f;
        }
    }
}
