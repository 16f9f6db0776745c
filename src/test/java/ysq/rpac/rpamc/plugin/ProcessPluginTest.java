package ysq.rpac.rpamc.plugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;
import stubs.Store;
import ysq.rpac.rpamc.Api;

class ProcessPluginTest {
    /**
     * A Redis list of queued job numbers.
     */
    private static final String QUEUE = "ysq:job:queue";
    /**
     * A Redis hash from job number to the robot holding it.
     */
    private static final String PENDING = "ysq:robot:pending:job";
    /**
     * Order matters: counts()[i] is the size of ENTITIES[i], and the delete test asserts the
     * counts by position.
     */
    private static final String[] ENTITIES = {"ysq_rpa_process", "ysq_process_schedule", "ysq_rpa_process_ver", "ysq_rpa_job", "sch_job", "sch_schedule", "bos_attachment"};
    private String upload;

    @BeforeEach
    void load() throws IOException {
        Api.reset();
        Path pkg = Files.createTempFile("proc", ".ipkg");
        // The package content is plain text, not a zip. Publishing still accepts it, except in the
        // ysq_is_app check below, which reports that the import failed.
        Files.write(pkg, "package".getBytes());
        upload = "upload attachmentpanel " + pkg;
    }

    private static Jedis redis() {
        // Opens a new connection on each call. Callers close it with try-with-resources.
        return new Jedis(URI.create(System.getProperty("ysq.redis.url", "redis://127.0.0.1:6379")));
    }

    private static int[] counts() {
        return Arrays.stream(ENTITIES).mapToInt(e -> Store.find(e, null).size()).toArray();
    }

    @Test
    void storedProcessShowsItsParameterTable() {
        // Opens stored process 601. "show" prints each parameter row as comma-separated key=value
        // pairs.
        String out = Api.console("form ysq_rpa_process 601", "show");
        assertTrue(out.contains("ysq_params_name=invoiceDir, ysq_params_desc=发票目录, ysq_params_type=text, ysq_params_def_value=D:/invoices, ysq_params_required=是, ysq_params_help=发票所在目录"));
        assertTrue(out.contains("ysq_params_name=notify, ysq_params_desc=完成后通知, ysq_params_type=checkbox, ysq_params_def_value=false, ysq_params_required=否"));
        assertTrue(out.contains("ysq_params_def_value=data/in.xlsx, ysq_params_required=否"));
    }

    @Test
    void newProcessIsPublished() {
        String out = Api.console("form ysq_rpa_process", "set ysq_proc_code PROC_NEW", "set ysq_proc_name 新流程",
                "set ysq_proc_ver 1.0.0", upload, "click ysq_btn_publish");
        DynamicObject saved = QueryServiceHelper.queryOne("ysq_rpa_process", "id", new QFilter[]{new QFilter("ysq_proc_code", "=", "PROC_NEW")});
        // The output must end with the save of exactly the row found by its code. The output is
        // passed as the failure message.
        assertTrue(out.endsWith("save: ysq_rpa_process " + saved.getPkValue() + System.lineSeparator()), out);
        String file = saved.getString("ysq_proc_file");
        // The stored path is /doc/ipkg/ followed by 32 hex characters and .ipkg. The attachment's
        // name is that last part.
        assertTrue(file.matches("/doc/ipkg/[0-9a-f]{32}\\.ipkg"), file);
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("ysq_rpa_process", saved.getPkValue(), "attachmentpanel");
        assertEquals(file.substring("/doc/ipkg/".length()), attachments.get(0).get("name"));
        assertTrue(FileServiceFactory.getAttachmentFileService().exists((String) attachments.get(0).get("path")));
    }

    @Test
    void publishChecksStopTheSaveOrAskFirst() {
        int[] before = counts();
        // With no package uploaded, publishing stops with an error.
        assertTrue(Api.console("form ysq_rpa_process", "set ysq_proc_code PROC_NEW", "set ysq_proc_name 新流程", "click ysq_btn_publish")
                .contains("error: 流程包不可为空。"));
        // Each check changes one field of an otherwise valid form. For example, "1.0.0.0.0.01" is
        // 12 characters, one over the 11 allowed, so it gives a tip. The other checks use a name,
        // an app flag and a code that each cause an error.
        String[][] checks = {
                {"set ysq_proc_ver 1.0.0.0.0.01", "tip: 流程版本过长，只能为1~11字符"},
                {"set ysq_proc_name 发票识别", "error: “流程名”已存在。"},
                {"set ysq_is_app 1", "error: 导入失败，请上传正确的流程包。"},
                {"set ysq_proc_code PROC_REPORT", "error: 流程已存在。请删除同名流程或修改流程包名称后再上传。"}};
        for (String[] check : checks) {
            String out = Api.console("form ysq_rpa_process", "set ysq_proc_code PROC_NEW", "set ysq_proc_name 新流程", upload, check[0], "click ysq_btn_publish");
            assertTrue(out.contains(check[1]), out);
        }
        // Matching the code and name of the stored PROC_INVOICE asks for confirmation instead of
        // failing.
        String out = Api.console("form ysq_rpa_process", "set ysq_proc_code PROC_INVOICE", "set ysq_proc_name 发票识别", upload, "click ysq_btn_publish");
        assertTrue(out.contains("confirm (OKCancel): 流程已存在。替换后，旧版本的等待任务将会被取消。确定是否替换"), out);
        // Checked after all the failed publishes and the unanswered confirmation, so none of them
        // wrote a row.
        assertArrayEquals(before, counts());
        assertTrue(Api.console("confirm yes").startsWith("save: ysq_rpa_process"));
        // After replacing, the store holds two PROC_INVOICE rows.
        assertEquals(2, QueryServiceHelper.query("ysq_rpa_process", "id", new QFilter[]{new QFilter("ysq_proc_code", "=", "PROC_INVOICE")}).size());
    }

    @Test
    void deleteClearsTheProcessAndItsData() {
        try (Jedis redis = redis()) {
            // Clears both keys so leftovers from other runs can't change the result.
            redis.del(QUEUE, PENDING);
            redis.rpush(QUEUE, "JOB-0001", "JOB-0002", "JOB-OTHER");
            assertEquals("delete: ysq_rpa_process 601" + System.lineSeparator(), Api.console("delete ysq_rpa_process 601"));
            // Delete removes the two job numbers of process 601 from the list and keeps JOB-OTHER.
            assertEquals(Collections.singletonList("JOB-OTHER"), redis.lrange(QUEUE, 0, -1));
        }
        // left: process 642, the dispatch job 641 and its schedule 640, now disabled
        assertArrayEquals(new int[]{1, 0, 0, 0, 1, 1, 0}, counts());
        // Only one schedule remains, and delete has disabled it.
        assertFalse(Store.find("sch_schedule", null).get(0).getBoolean("enable"));
        // The input file of the deleted job 631 is deleted too.
        assertFalse(FileServiceFactory.getAttachmentFileService().exists("/example/ysq_rpa_job/631/job-in.xlsx"));
    }

    @Test
    void deleteRefusedWhileAJobIsWithARobot() {
        int[] before = counts();
        try (Jedis redis = redis()) {
            redis.del(QUEUE, PENDING);
            redis.rpush(QUEUE, "JOB-0001");
            // Marks JOB-0001 as held by robot 12, which must make delete refuse.
            redis.hset(PENDING, "JOB-0001", "12");
            assertEquals("error: PROC_INVOICE流程有任务已加入处理队列，不能删除。" + System.lineSeparator(), Api.console("delete ysq_rpa_process 601"));
            // The refusal leaves the queue untouched.
            assertEquals(1, redis.llen(QUEUE));
        }
        assertArrayEquals(before, counts());
        // Both schedules remain, and the second one is still enabled.
        assertTrue(Store.find("sch_schedule", null).get(1).getBoolean("enable"));
    }
}
