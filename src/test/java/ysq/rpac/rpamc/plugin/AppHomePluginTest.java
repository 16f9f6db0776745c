/*
 * Drives the ysq_app_upload form with .ipkg zip packages built on the fly. It reads the form's
 * fields back from the console's "show" output. The tests check how project.json fills the fields
 * and how file-type inputs become stored files. They also check that a package which is not a zip,
 * holds an entry named "../evil.txt" or holds too many entries leaves the form blank. One test
 * checks that the home form's float menu opens the client download address.
 */
package ysq.rpac.rpamc.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.Store;
import ysq.rpac.rpamc.Api;
import ysq.rpac.rpamc.common.model.dto.ParamDTO;

class AppHomePluginTest {
    /**
     * Holds three inputs. inputFile has a default path; tplFile has an empty default, and its path
     * comes from GlobalVar in upload(). dir is text, so only the two file inputs should yield
     * stored files.
     */
    private static final String INPUTS = "[{\"paramsName\":\"inputFile\",\"paramsType\":\"file\",\"paramsDefValue\":\"data/in.xlsx\"},"
            + "{\"paramsName\":\"tplFile\",\"paramsType\":\"file\",\"paramsDefValue\":\"\"},{\"paramsName\":\"dir\",\"paramsType\":\"text\"}]";
    /**
     * Reads and checks existence of the files that the form stores from package entries.
     */
    private static final FileService FILES = FileServiceFactory.getAttachmentFileService();
    @TempDir
    Path dir;

    @BeforeEach
    void load() {
        Api.reset();
    }

    /** Uploads a package (project.json, then entries holding their names) to a new form; answers its fields. */
    private Map<String, String> upload(String appSn, String... entries) throws IOException {
        // Created under @TempDir, so JUnit removes the package after the test.
        Path file = Files.createTempFile(dir, "app", ".ipkg");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
            // project.json is always the first entry. Only appSn varies between packages, so tests
            // can steer whether the app is known.
            zip.putNextEntry(new ZipEntry("project.json"));
            zip.write(("{\"proCode\":\"APP_INVOICE\",\"proVersion\":\"1.2.0\",\"proDesc\":\"发票\",\"proChange\":\"首版\",\"proStudio\":\"2.3.0\",\"Inputs\":" + INPUTS
                    + ",\"GlobalVar\":{\"tplFile\":\"data/tpl.docx\"},\"proAppInfos\":{\"appSn\":\"" + appSn + "\"},\"proAppExteInfos\":{\"appName\":\"发票应用\"}}")
                    .getBytes(StandardCharsets.UTF_8));
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                // Each entry's content is its own name, so reading a stored file's first line
                // shows which entry it came from.
                zip.write(entry.getBytes(StandardCharsets.UTF_8));
            }
        }
        return fields("upload ysq_attachmentpanelap " + file);
    }

    private static Map<String, String> fields(String upload) {
        Map<String, String> fields = new HashMap<>();
        // Opens a new form, runs the upload command, then "show", which prints one "key = value"
        // line per field. The limit of 2 keeps a value containing " = " whole. A line without " =
        // " maps to null.
        for (String line : Api.console("form ysq_app_upload", upload, "show").split("\\R")) {
            String[] field = line.split(" = ", 2);
            fields.put(field[0], field.length > 1 ? field[1] : null);
        }
        return fields;
    }

    private static List<ParamDTO> paramFiles(Map<String, String> fields) {
        // The field holds a JSON array of ParamDTO, one per file-type input found in the package.
        return JSON.parseArray(fields.get("ysq_file_path_list"), ParamDTO.class);
    }

    @Test
    void packageFillsTheFormAndRemoveDeletesItsFiles() throws IOException {
        // The "data/" directory entry is included so the package also holds a folder entry.
        Map<String, String> f = upload("APP_INVOICE", "data/", "data/in.xlsx", "data/tpl.docx");
        // All seven text fields are joined with "|", so one assertion covers them together with
        // the expected mine id.
        assertEquals("APP_INVOICE|1.2.0|发票|首版|2.3.0|发票应用|650", String.join("|", f.get("ysq_proc_code"), f.get("ysq_last_version"),
                f.get("ysq_app_explain"), f.get("ysq_pro_change"), f.get("ysq_studio_ver"), f.get("ysq_app_name"), f.get("ysq_app_mine_id")));
        // The package itself is kept in the temp file cache, whose address carries configKey and
        // id.
        assertTrue(f.get("ysq_proc_file").contains("?configKey=redis.serversession&id="));
        // Compared as parsed JSON, so key order and spacing in the field don't matter.
        assertEquals(JSON.parse(INPUTS), JSON.parse(f.get("ysq_param_tag")));
        assertEquals("APP_INVOICE", JSON.parseObject(f.get("ysq_ipkg_info_tag")).getString("proCode"));
        List<ParamDTO> files = paramFiles(f);
        assertEquals("inputFile in.xlsx tplFile tpl.docx", files.get(0).getParamName() + " " + files.get(0).getFileName() + " "
                + files.get(1).getParamName() + " " + files.get(1).getFileName());
        // The tplFile file holds "data/tpl.docx", so its path was taken from GlobalVar and not
        // from the empty paramsDefValue.
        assertEquals("data/tpl.docx", new Scanner(FILES.getInputStream(files.get(1).getFilePath()), "UTF-8").nextLine());
        // Removing the attachment must delete both stored input files.
        Api.console("remove ysq_attachmentpanelap");
        assertFalse(FILES.exists(files.get(0).getFilePath()) || FILES.exists(files.get(1).getFilePath()));
        Path notPackage = Files.write(dir.resolve("bad.ipkg"), "no zip".getBytes());
        Map<String, String> blank = fields("upload ysq_attachmentpanelap " + notPackage);
        assertNull(blank.get("ysq_proc_code"));
        // The joined text equals "" only if each of the three fields is an empty string. A null
        // field would print as "null".
        assertEquals("", blank.get("ysq_ipkg_info_tag") + blank.get("ysq_file_path_list") + blank.get("ysq_app_mine_id"));
    }

    @Test
    void packageRules() throws IOException {
        // An appSn with no existing record gets a new mine id above 650, and the store then holds
        // one ysq_app_mine row.
        Map<String, String> unknown = upload("APP_NEW", "data/in.xlsx");
        assertTrue(Long.parseLong(unknown.get("ysq_app_mine_id")) > 650);
        assertEquals(1, Store.find("ysq_app_mine", null).size());
        // When data/in.xlsx is missing from the package, that input is skipped rather than
        // failing, leaving one file parameter.
        assertEquals(1, paramFiles(upload("APP_INVOICE", "data/tpl.docx")).size());
        // This gives 1000 filler entries plus data/in.xlsx, 1001 entries beside project.json, and
        // the package must be rejected.
        String[] many = Stream.concat(IntStream.range(0, 1000).mapToObj(i -> "f" + i), Stream.of("data/in.xlsx")).toArray(String[]::new);
        for (Map<String, String> rejected : new Map[]{upload("APP_INVOICE", "../evil.txt", "data/in.xlsx"), upload("APP_INVOICE", many)}) {
            assertNull(rejected.get("ysq_proc_code"));
            assertEquals("", rejected.get("ysq_ipkg_info_tag") + rejected.get("ysq_file_path_list") + rejected.get("ysq_app_mine_id"));
        }
    }

    @Test
    void homeFloatMenuOpensTheClientDownload() {
        // "other" must leave no visible trace. ysq_download should end the output with the "(new)"
        // line followed by an open of the download address with its path percent-encoded.
        String out = Api.console("form ysq_home", "item floatmenu other", "item floatmenu ysq_download");
        assertTrue(out.endsWith("(new)" + System.lineSeparator() + "open: http://127.0.0.1:8080/attachment/download.do?path=%2Fclient%2Fysq-studio-setup.exe" + System.lineSeparator()));
    }
}
