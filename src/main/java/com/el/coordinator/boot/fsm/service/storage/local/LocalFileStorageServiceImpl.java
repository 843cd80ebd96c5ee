/*
 * Stores uploaded files on local disk under one configured directory that is created when the
 * service is built. Each upload gets a Snowflake id as its file code; a top-level file is saved as
 * "code.ext" in the directory, and a child file goes into a subdirectory named
 * "parentCode_childFlag". Lookups list the directory and match on the name without extension, or
 * open the child subdirectory and take its first entry, and child paths are checked to stay inside
 * the storage directory. Chunked upload is not supported and always throws.
 */
package com.el.coordinator.boot.fsm.service.storage.local;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.lang.Snowflake;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;

import com.el.coordinator.boot.fsm.config.FileConfigProperties;
import com.el.coordinator.boot.fsm.model.dto.FileObjDTO;
import com.el.coordinator.boot.fsm.model.dto.FileUploadDTO;
import com.el.coordinator.boot.fsm.service.storage.FileStorageService;
import com.el.coordinator.boot.fsm.util.FileUploadUtil;
import com.el.coordinator.file.vo.FileChunkReqVO;
import com.el.coordinator.file.vo.FileChunkSaveVO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StreamUtils;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

public class LocalFileStorageServiceImpl<T> implements FileStorageService<T> {

    private static final Logger log = LoggerFactory.getLogger(LocalFileStorageServiceImpl.class);

    private final FileConfigProperties.StorageLocal storageLocal;

    /**
     * File codes come from this generator, so codes are unique only as far as this one instance
     * hands them out.
     */
    private final Snowflake snowflake = new Snowflake(1, 1);

    /**
     * Set once by init from the constructor; all reads and writes resolve against it.
     */
    private File storageDir = null;

    public LocalFileStorageServiceImpl(FileConfigProperties.StorageLocal storageLocal) {
        this.storageLocal = storageLocal;
        this.init();
    }

    @Override
    public FileObjDTO<T> upload(FileUploadDTO<T> uploadDTO) throws Exception {
        // Only the parent/child pairing is validated here; the file content itself is not checked.
        checkForUpload(uploadDTO);

        String fileCode = snowflake.nextIdStr();
        Resource resource = uploadDTO.getFileParam().getUploadFile();
        String extName = FileUtil.extName(resource.getFilename());
        // Code "123" with upload name "a.pdf" is stored as "123.pdf", and a name without extension
        // gives just "123".
        String filename = fileCode + (StrUtil.isBlank(extName) ? "" : "." + extName);
        write2File(uploadDTO, filename, fileCode);

        // Metadata comes from the upload request, not from the written file, and the upload time
        // is the moment of return.
        return convert2FileObjDTO(uploadDTO, fileCode);
    }

    @Override
    public Long applyChunk(FileChunkReqVO reqVO) {
        // 本地模式不支持断点续传
        throw new IllegalStateException("暂不支持");
    }


    @Override
    public FileObjDTO<T> uploadChunk(@Nullable Resource file, FileChunkSaveVO saveVO) {
        // 本地模式不支持断点续传
        throw new IllegalStateException("暂不支持");
    }

    @Override
    public HttpEntity<Resource> download(String fileCode, String childFlag) throws Exception {
        File file = findFile(fileCode, childFlag);
        if (file == null) {
            return ResponseEntity.notFound().build();
        }

        // 构造输入流资源对象，流在响应写出后关闭
        Resource resource = new InputStreamResource(new FileInputStream(file));

        // 创建 ResponseEntity 对象并返回
        return ResponseEntity.ok(resource);
    }

    @Override
    public HttpEntity<StreamingResponseBody> downloadStreaming(String fileCode, String childFlag) throws Exception {
        // The file is only read when the framework writes the response; the lambda closes the
        // input stream and then the output stream.
        File file = findFile(fileCode, childFlag);
        if (file == null) {
            return ResponseEntity.notFound().build();
        }

        StreamingResponseBody responseBody = outputStream -> {
            try (FileInputStream inputStream = new FileInputStream(file)) {
                StreamUtils.copy(inputStream, outputStream);
            }
            outputStream.close();
        };
        // 返回ResponseEntity对象
        return ResponseEntity.ok(responseBody);
    }

    @Override
    public void delete(String fileCode) throws Exception {
        File file = findFile(fileCode, null);
        // A null childFlag searches only top-level files, so a child directory such as "123_x" is
        // never matched or removed by this call.
        FileUtil.del(file);
    }

    @Override
    public void delete(List<String> fileCodes) throws Exception {
        for (String fileCode : fileCodes) {
            delete(fileCode);
        }
    }

    @Override
    public boolean exists(String fileCode) throws Exception {
        File file = findFile(fileCode, null);
        return file != null;
    }

    @Override
    public boolean exists(List<String> fileCodes) throws Exception {
        // Stops at the first missing code; an empty list gives true.
        for (String fileCode : fileCodes) {
            if (!exists(fileCode)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public FileObjDTO<T> getByFileCode(String fileCode) throws Exception {
        File file = findFile(fileCode, null);
        if (file == null) {
            return null;
        }
        return convert2FileObjDTO(file);
    }

    @Override
    public List<FileObjDTO<T>> queryByFileCode(List<String> fileCodes) throws Exception {
        // Matching is by name prefix, so both "123.pdf" and a child directory "123_x" are picked
        // up for code "123".
        File[] files = storageDir.listFiles((dir, name) -> {
            for (String fileCode : fileCodes) {
                if (name.startsWith(fileCode)) {
                    return true;
                }
            }
            return false;
        });

        if (ArrayUtil.isNotEmpty(files)) {
            return Arrays.stream(files)
                    .flatMap(t -> {
                        if (t.isFile()) {
                            return Stream.of(t);
                        }
                        // A matched directory is replaced by its files, and an empty or unreadable
                        // one adds nothing to the result.
                        File[] children = t.listFiles();
                        if (children == null || children.length == 0) {
                            return Stream.empty();
                        }
                        return Arrays.stream(children);
                    })
                    .map(this::convert2FileObjDTO)
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    private void init() {
        final String path = storageLocal.getPath();
        Assert.notBlank(path, "本地文件服务创建失败，path为空");

        storageDir = new File(path);
        // An existing path is accepted as is; only a failed attempt to create a missing one aborts
        // construction.
        if (!storageDir.exists() && !storageDir.mkdirs()) {
            throw new RuntimeException("创建文件夹失败：" + path);
        }
    }

    private void checkForUpload(FileUploadDTO<T> uploadDTO) {
        if (StrUtil.isNotBlank(uploadDTO.getParentFileCode())) {
            // A child file needs both a parent code and a child flag, because together they name
            // its subdirectory.
            Assert.notBlank(uploadDTO.getChildFlag(), "子文件标识为空");
        }
    }

    private void write2File(FileUploadDTO<T> uploadDTO, String fileName, String fileCode) {
        File newFile = null;
        if (StrUtil.isBlank(uploadDTO.getParentFileCode())) {
            newFile = new File(storageDir, fileName);
        } else {
            File dir = new File(storageDir, uploadDTO.getParentFileCode() + "_" + uploadDTO.getChildFlag());
            // Stops a parent code or child flag whose ".." segments would resolve outside the
            // storage directory.
            if (!isInStorageDir(dir)) {
                throw new IllegalArgumentException("文件编码或子文件标识不合法");
            }
            if (!dir.exists()) {
                dir.mkdirs();
            }
            newFile = new File(dir, fileName);
        }
        try (InputStream inputStream = uploadDTO.getFileParam().getUploadFile().getInputStream();
             FileOutputStream outputStream = new FileOutputStream(newFile)) {
            IoUtil.copy(inputStream, outputStream);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private FileObjDTO<T> convert2FileObjDTO(FileUploadDTO<T> uploadDTO, String fileCode) {
        FileObjDTO<T> fileObjDTO = new FileObjDTO<>();
        fileObjDTO.setFileCode(fileCode);
        fileObjDTO.setOriginalName(uploadDTO.getFileParam().getOriginalName());
        // The request's size value is turned into a plain byte count.
        fileObjDTO.setFileSize(uploadDTO.getFileParam().getFileSize().toBytes());
        fileObjDTO.setSuffix(uploadDTO.getFileParam().getSuffix());
        fileObjDTO.setMimeType(uploadDTO.getFileParam().getMimeType());
        fileObjDTO.setFileType(uploadDTO.getFileParam().getFileType());
        fileObjDTO.setUploadTime(LocalDateTime.now());
        fileObjDTO.setAttribute1(uploadDTO.getAttribute1());
        fileObjDTO.setAttribute2(uploadDTO.getAttribute2());
        fileObjDTO.setAttribute3(uploadDTO.getAttribute3());
        fileObjDTO.setAttribute4(uploadDTO.getAttribute4());
        fileObjDTO.setAttribute5(uploadDTO.getAttribute5());
        return fileObjDTO;
    }

    private FileObjDTO<T> convert2FileObjDTO(File file) {
        FileObjDTO<T> fileObjDTO = new FileObjDTO<>();
        String filename = file.getName();
        int dotIndex = filename.lastIndexOf(".");
        if (dotIndex < 0) {
            fileObjDTO.setFileCode(filename);
        } else {
            // Only the text before the last dot is the code, so "123.pdf" gives "123" while "123"
            // stays "123"; for child files the code is the child's own stored name.
            fileObjDTO.setFileCode(filename.substring(0, dotIndex));
        }
        // The stored name is reported, because the name given at upload is not kept on disk.
        fileObjDTO.setOriginalName(filename);
        fileObjDTO.setFileSize(file.length());
        fileObjDTO.setSuffix(FileUtil.extName(filename));
        fileObjDTO.setMimeType(FileUtil.getMimeType(filename));
        fileObjDTO.setFileType(FileUploadUtil.obtainFileType(fileObjDTO.getMimeType()));
        // Modification time stands in for upload time, converted in the server's default zone.
        fileObjDTO.setUploadTime(LocalDateTime.ofInstant(Instant.ofEpochMilli(file.lastModified()), ZoneId.systemDefault()));
        return fileObjDTO;
    }

    private File findFile(String fileCode, String childFlag) {
        // "DEFAULT" is treated like no flag, so it looks for a top-level file rather than a
        // "code_DEFAULT" directory.
        if (StrUtil.isBlank(childFlag) || "DEFAULT".equals(childFlag)) {
            File[] files = storageDir.listFiles((dir, name) -> FileUtil.mainName(name).equals(fileCode));
            if (files == null || files.length == 0) {
                return null;
            }
            // If several files share the main name, the first one the listing returns is used, and
            // that order is not defined.
            return files[0];
        } else {
            File dir = new File(storageDir, fileCode + "_" + childFlag);
            if (!isInStorageDir(dir)) {
                return null;
            }
            File[] files = dir.listFiles();
            if (files == null || files.length == 0) {
                return null;
            }
            // A child directory may hold more than one file, but only its first listed entry is
            // ever returned here.
            return files[0];
        }
    }

    private boolean isInStorageDir(File file) {
        Path base = storageDir.toPath().toAbsolutePath().normalize();
        Path target = file.toPath().toAbsolutePath().normalize();
        // Both paths are made absolute and normalized first, so "x/../.." forms are resolved
        // before the prefix test, and the storage directory itself is rejected as a target.
        return target.startsWith(base) && !target.equals(base);
    }
}
