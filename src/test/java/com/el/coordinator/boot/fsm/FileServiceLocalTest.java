/*
 * Exercises the file-service starter with local storage, both through the HTTP endpoints under
 * /com/file/v1 and through the injected FileService bean, using the context, REST client and
 * upload helpers inherited from StandInTest. Tests that need files upload their own and read each
 * code from the upload response, so no test reads a file another test uploaded. The payloads are a
 * short text and a generated PNG. The checks cover round trips, image thumbnails, info queries,
 * deletion, existence checks, refused uploads and the refusal of chunked upload.
 */
package com.el.coordinator.boot.fsm;

import static org.assertj.core.api.Assertions.assertThat;

import com.el.coordinator.boot.fsm.model.vo.FileObjRespVO;
import com.el.coordinator.core.common.api.ApiResult;
import com.fasterxml.jackson.databind.JsonNode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * 文件服务 F1–F8，LOCAL 存储
 */
class FileServiceLocalTest extends StandInTest {

    /**
     * Shared text payload whose UTF-8 length, 12 bytes, is what the size checks compare against;
     * FileServiceRemoteTest reuses it.
     */
    static final byte[] TEXT = "hello el-fsm".getBytes(StandardCharsets.UTF_8);

    /**
     * 随机像素的 PNG，大于 50KB
     */
    static byte[] png() throws IOException {
        // 200 x 150 random colours barely compress (30,000 pixels at 3 bytes is about 88 KB raw),
        // so the size check in storesAThumbnailChildForAnImage holds and a thumbnail capped at 50
        // KB must be smaller than the original.
        BufferedImage image = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
        // Seed 1 gives the same pixels on every run, so a failure reproduces with the same image.
        Random random = new Random(1);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 150; y++) {
                image.setRGB(x, y, random.nextInt(0xFFFFFF));
            }
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        ImageIO.write(image, "png", outputStream);
        return outputStream.toByteArray();
    }

    @Test
    void uploadsAndDownloads() throws IOException {
        // HTTP round trip: upload through the multipart endpoint, then download by the returned
        // code and expect identical bytes.
        String code = upload(TEXT, "a.txt");
        assertThat(rest.getForObject("/com/file/v1/{code}/download", byte[].class, code)).isEqualTo(TEXT);

        // A real temp file lets the File overload of FileService.upload be checked alongside the
        // byte-array overload.
        File file = Files.createTempFile("el-fsm", ".txt").toFile();
        Files.write(file.toPath(), TEXT);
        ApiResult<FileObjRespVO<Object>> fromFile = fileService.upload(file);
        ApiResult<FileObjRespVO<Object>> fromBytes = fileService.upload(TEXT, "b.txt");
        assertThat(List.of(fromFile, fromBytes)).allMatch(ApiResult::isSuccess);
        // Only the byte upload's reported size is checked, and it must equal TEXT.length, 12.
        assertThat(fromBytes.getData().getFileSize()).isEqualTo(TEXT.length);
    }

    @Test
    void storesAThumbnailChildForAnImage() throws IOException {
        byte[] png = png();
        assertThat(png.length).isGreaterThan(50 * 1024);
        // The extra form field _child with value imgThumbnail goes with the upload; preview below
        // passes the same flag and expects the thumbnail back.
        String code = upload(png, "pic.png", "_child", "imgThumbnail");

        // Without the thumbnail parameter, show must return the original bytes unchanged.
        assertThat(rest.getForObject("/com/file/v1/{code}/show", byte[].class, code)).isEqualTo(png);
        // With thumbnail=true the body must still decode as an image and be at most 50 KB, below
        // the original checked above.
        byte[] thumbnail = rest.getForObject("/com/file/v1/{code}/show?thumbnail=true", byte[].class, code);
        assertThat(ImageIO.read(new ByteArrayInputStream(thumbnail))).isNotNull();
        assertThat(thumbnail.length).isLessThanOrEqualTo(50 * 1024);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // preview writes into the given stream, and the test expects null from it when it
        // succeeds; the bytes written must equal the thumbnail served over HTTP.
        assertThat(fileService.preview(code, outputStream, "imgThumbnail")).isNull();
        assertThat(outputStream.toByteArray()).isEqualTo(thumbnail);
        // Once preview has returned, no open descriptor of this process may point at a path
        // containing the code, which checks that the stored files were closed.
        assertThat(openFiles()).noneMatch(path -> path.contains(code));
    }

    /**
     * 本进程打开着的文件
     */
    private static List<String> openFiles() throws IOException {
        // Each entry of /proc/self/fd is a symbolic link from a descriptor to the file it refers
        // to, so this only works on Linux; elsewhere newDirectoryStream throws.
        List<String> paths = new ArrayList<>();
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Path.of("/proc/self/fd"))) {
            for (Path fd : fds) {
                // A descriptor can close between listing and reading, including the one the
                // directory stream itself uses, so a failed readlink is skipped instead of failing
                // the check.
                try {
                    paths.add(Files.readSymbolicLink(fd).toString());
                } catch (IOException e) {
                    // 已关闭
                }
            }
        }
        return paths;
    }

    @Test
    void answersFileInfo() {
        // Two files are uploaded so that the batch lookups below have more than one code to
        // resolve.
        String first = upload(TEXT, "a.txt");
        String second = upload(TEXT, "b.txt");
        JsonNode info = rest.getForObject("/com/file/v1/{code}", JsonNode.class, first);
        assertThat(info.at("/data/fileCode").asText()).isEqualTo(first);
        assertThat(info.at("/data/fileSize").asLong()).isEqualTo(TEXT.length);
        assertThat(info.at("/data/mimeType").asText()).isEqualTo("text/plain");

        // The batch query takes a JSON list of codes as the POST body; findValuesAsText collects
        // every fileCode at any depth under data.
        JsonNode query = rest.postForObject("/com/file/v1/query", List.of(first, second), JsonNode.class);
        assertThat(query.get("data").findValuesAsText("fileCode")).containsExactlyInAnyOrder(first, second);
        // The same lookups through FileService must agree with the HTTP answers.
        assertThat(fileService.getForDto(first).getData().getFileCode()).isEqualTo(first);
        assertThat(fileService.queryDto(List.of(first, second)).getData()).hasSize(2);
    }

    @Test
    void deletesOneOrMany() {
        String first = upload(TEXT, "a.txt");
        String second = upload(TEXT, "b.txt");
        // Deleting by path variable removes only the first file: its info then gives the
        // file-does-not-exist message while the second still exists.
        rest.delete("/com/file/v1/{code}", first);
        assertThat(rest.getForObject("/com/file/v1/{code}", JsonNode.class, first).get("msg").asText()).isEqualTo("文件不存在");
        assertThat(fileService.existsAll(second).getData()).isTrue();

        // RestTemplate.delete cannot carry a body, so the batch delete goes through exchange with
        // the list of codes as the DELETE body.
        rest.exchange("/com/file/v1/delete", HttpMethod.DELETE, new HttpEntity<>(List.of(second)), JsonNode.class);
        assertThat(fileService.existsAll(second).getData()).isFalse();
    }

    @Test
    void tellsWhetherFilesExist() {
        String first = upload(TEXT, "a.txt");
        String second = upload(TEXT, "b.txt");
        // existsAll takes one code or a list, and a list is true only if every code exists; the
        // unknown code 404 makes it false.
        assertThat(fileService.existsAll(first).getData()).isTrue();
        assertThat(fileService.existsAll(List.of(first, second)).getData()).isTrue();
        assertThat(fileService.existsAll(List.of(first, "404")).getData()).isFalse();
    }

    @Test
    void refusesUploadsTheValidatorsAndChecksRefuse() {
        // A form with no file part expects the uploaded-file-is-empty message.
        assertThat(postFile("/com/file/v1/upload", null).get("msg").asText()).isEqualTo("上传的文件为空");
        // 6 * 1024 * 1024 = 6,291,456 bytes, over the 5 MB limit named in the expected message.
        assertThat(postFile("/com/file/v1/upload", named(new byte[6 * 1024 * 1024], "big.bin")).get("msg").asText())
                .isEqualTo("上传文件失败，文件大小不能超过5MB");
        // The name run.EXE, with an upper-case extension, expects a refusal naming EXE as a type
        // that may not be uploaded.
        assertThat(postFile("/com/file/v1/upload", named(TEXT, "run.EXE")).get("msg").asText())
                .isEqualTo("上传文件失败，不允许上传EXE类型的文件");
        // The service rejects a zero-length array with its own empty-upload message, worded
        // slightly differently from the HTTP one above.
        assertThat(fileService.upload(new byte[0], "empty.txt").getMsg()).isEqualTo("上传文件为空");
        // A blank code of one space and empty codes must all give the same empty-identifier
        // message from get, existsAll and getForDto.
        assertThat(List.of(fileService.get(" "), fileService.existsAll(""), fileService.getForDto("")))
                .extracting(ApiResult::getMsg).containsOnly("文件的唯一标识为空");
        assertThat(fileService.delete("").getMsg()).isEqualTo("删除失败，文件的唯一标识为空");
        // TestRestTemplate does not throw on error statuses, so getForEntity can read the 404
        // returned for an unknown code on download.
        assertThat(rest.getForEntity("/com/file/v1/{code}/download", byte[].class, "404").getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    void refusesChunksAsTheLocalStorageDoesNotTakeThem() {
        // 1000 bytes expects the too-small-for-chunked-upload message even under local storage, so
        // the size check answers before the storage type is considered.
        JsonNode tooSmall = rest.postForObject("/com/file/v1/apply/chunk", Map.of("filename", "c.bin", "size", 1000), JsonNode.class);
        assertThat(tooSmall.get("msg").asText()).isEqualTo("文件太小，请勿使用分片上传");
        // At 3,000,000 bytes the size check passes and local storage answers not-supported-yet
        // under a message field instead of msg, so this error body is shaped differently from the
        // ApiResult ones.
        ResponseEntity<JsonNode> local = rest.postForEntity("/com/file/v1/apply/chunk", Map.of("filename", "c.bin", "size", 3_000_000), JsonNode.class);
        assertThat(local.getBody().get("message").asText()).isEqualTo("暂不支持");
        // partNumber 10001 is one past the accepted range of 0 to 10000 given in the expected
        // message.
        assertThat(postFile("/com/file/v1/upload/chunk", named(TEXT, "c.bin"), "uploadId", "1", "partNumber", "10001")
                .get("msg").asText()).isEqualTo("分片序号有效范围：0 ~ 10000");
    }
}
