/*
 * Runs the same starter with el.fsm.storage-type=REMOTE, so its files go to the file-service
 * server that StandInTest starts in the same JVM, and checks what the local tests do not: download
 * headers, content type, chunked upload and lookups of unknown codes. The payload and the PNG
 * generator come from FileServiceLocalTest. Because the extra property source changes the
 * configuration, Spring's test framework builds this class a separate application context from the
 * one the local tests share.
 */
package com.el.coordinator.boot.fsm;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.TestPropertySource;

/**
 * 文件服务 REMOTE 存储（el-fsm-service 替身）中与 LOCAL 不同的路径
 */
@TestPropertySource(properties = "el.fsm.storage-type=REMOTE")
class FileServiceRemoteTest extends StandInTest {

    @Test
    void uploadsAndDownloads() {
        String code = upload(FileServiceLocalTest.TEXT, "a.txt");
        // getForEntity keeps the response headers, so the original name in Content-Disposition is
        // checked along with the bytes.
        ResponseEntity<byte[]> download = rest.getForEntity("/com/file/v1/{code}/download", byte[].class, code);
        assertThat(download.getBody()).isEqualTo(FileServiceLocalTest.TEXT);
        assertThat(download.getHeaders().getContentDisposition().getFilename()).isEqualTo("a.txt");
        // Uploading through FileService must keep the original name in the returned data.
        assertThat(fileService.upload(FileServiceLocalTest.TEXT, "b.txt").getData().getOriginalName()).isEqualTo("b.txt");
    }

    @Test
    void storesAThumbnailChildForAnImage() throws IOException {
        byte[] png = FileServiceLocalTest.png();
        String code = upload(png, "pic.png", "_child", "imgThumbnail");

        ResponseEntity<byte[]> show = rest.getForEntity("/com/file/v1/{code}/show", byte[].class, code);
        assertThat(show.getBody()).isEqualTo(png);
        // The PNG must also be served with image/png as its content type.
        assertThat(show.getHeaders().getContentType()).isEqualTo(MediaType.IMAGE_PNG);
        byte[] thumbnail = rest.getForObject("/com/file/v1/{code}/show?thumbnail=true", byte[].class, code);
        assertThat(ImageIO.read(new ByteArrayInputStream(thumbnail))).isNotNull();
        assertThat(thumbnail.length).isLessThanOrEqualTo(50 * 1024);
    }

    @Test
    void mergesChunksIntoTheWholeFile() {
        // 3,000,000 random bytes from seed 2, the same size the local test saw pass the too-small
        // check.
        byte[] whole = new byte[3_000_000];
        new Random(2).nextBytes(whole);
        JsonNode apply = rest.postForObject("/com/file/v1/apply/chunk", Map.of("filename", "whole.bin", "size", whole.length), JsonNode.class);
        // The apply response's data is the upload id that ties the parts and the merge together.
        String uploadId = apply.get("data").asText();
        for (int part = 0; part < 3; part++) {
            // Loop index 0 to 2 sends parts numbered 1 to 3, each the slice from part * 1,000,000
            // up to (part + 1) * 1,000,000; the last covers bytes 2,000,000 to 2,999,999.
            byte[] chunk = Arrays.copyOfRange(whole, part * 1_000_000, (part + 1) * 1_000_000);
            assertThat(postFile("/com/file/v1/upload/chunk", named(chunk, "whole.bin"), "uploadId", uploadId,
                    "partNumber", String.valueOf(part + 1)).get("success").asBoolean()).isTrue();
        }
        // The merge call sends no file part, only the upload id and merge=true; its data carries
        // the code and size of the assembled file.
        JsonNode merged = postFile("/com/file/v1/upload/chunk", null, "uploadId", uploadId, "merge", "true");
        assertThat(merged.at("/data/fileSize").asLong()).isEqualTo(whole.length);
        // Downloading the merged code must return the original bytes, which checks both the order
        // and the completeness of the parts.
        assertThat(rest.getForObject("/com/file/v1/{code}/download", byte[].class, merged.at("/data/fileCode").asText())).isEqualTo(whole);
    }

    @Test
    void answersFileInfo() {
        String first = upload(FileServiceLocalTest.TEXT, "a.txt");
        String second = upload(FileServiceLocalTest.TEXT, "b.txt");
        JsonNode info = rest.getForObject("/com/file/v1/{code}", JsonNode.class, first);
        assertThat(info.at("/data/originalName").asText()).isEqualTo("a.txt");
        assertThat(info.at("/data/fileType").asText()).isEqualTo("TEXT");
        // Remote storage must report an unknown code with the file-does-not-exist message.
        assertThat(rest.getForObject("/com/file/v1/{code}", JsonNode.class, "404").get("msg").asText()).isEqualTo("文件不存在");

        // Unknown codes in a batch query are dropped rather than failing it: only the two real
        // names come back.
        JsonNode query = rest.postForObject("/com/file/v1/query", List.of(first, second, "404"), JsonNode.class);
        assertThat(query.get("data").findValuesAsText("originalName")).containsExactlyInAnyOrder("a.txt", "b.txt");
        assertThat(fileService.existsAll(List.of(first, second)).getData()).isTrue();
    }
}
