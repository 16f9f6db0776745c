/*
 * Exercises the /share/file routes and the schedule file lookup through a runner serving HTTP, so
 * returned download URLs can be fetched and the Elasticsearch file log can be searched. Uploads
 * send the file name as their Base64 content, which makes a downloaded body equal to the name.
 */
package ysq.rpac.rpamc.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.ServerSocket;
import java.net.URL;
import java.util.Base64;
import java.util.Scanner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.Runner;
import ysq.rpac.rpamc.Api;

class ShareFileTest {
    @BeforeAll
    static void start() throws Exception {
        // Binding port 0 finds a free port; the socket is closed again, and the number is passed
        // on in the host.port property before Runner.serve starts.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("host.port", String.valueOf(socket.getLocalPort()));
        }
        Runner.serve();
    }

    @BeforeEach
    void load() {
        Api.reset();
    }

    private static JSONObject upload(String name, String upType, String tags, String... headers) {
        JSONObject body = new JSONObject().fluentPut("fileName", name).fluentPut("upType", upType).fluentPut("jobNo", "JOB-0001")
                .fluentPut("fileTag", tags).fluentPut("fileContent", Base64.getEncoder().encodeToString(name.getBytes()));
        return post("uploadFile", body, headers);
    }

    private static JSONObject post(String target, JSONObject body, String... headers) {
        return Api.post("/share/file/" + target, body, headers).getJSONObject("data");
    }

    private static JSONObject data(String target, String... headers) {
        return Api.get("/share/file/" + target, headers).getJSONObject("data");
    }

    private static String url(JSONObject data) {
        return data.getJSONObject("result").getString("url");
    }

    private static JSONArray esHits() throws Exception {
        // Reads all hits of the ysq_file_log index that EsUtils posts to.
        return JSON.parseObject(fetch(System.getProperty("ysq.es.url") + "/ysq_file_log/_search")).getJSONObject("hits").getJSONArray("hits");
    }

    private static String fetch(String url) throws Exception {
        try (Scanner in = new Scanner(new URL(url).openStream(), "UTF-8")) {
            // The \A delimiter makes next() return the whole body at once.
            return in.useDelimiter("\\A").next();
        }
    }

    @Test
    void secondUploadIsVersion2() {
        assertEquals(1, upload("a.txt", "proc", "x").getJSONObject("result").getIntValue("version"));
        // The same name and type again gives version 2, and the procCode header and robot token
        // are stored on the row as proc code and agent alias.
        JSONObject second = upload("a.txt", "proc", "x", "procCode", "PROC_INVOICE", "commtoken", "tok-robot-01").getJSONObject("result");
        assertEquals(2, second.getIntValue("version"));
        DynamicObject row = BusinessDataServiceHelper.loadSingle(second.getLong("id"), "ysq_rpa_sfile");
        assertEquals("PROC_INVOICE robot-01", row.get("ysq_proc_code") + " " + row.get("ysq_agent_alias"));
    }

    @Test
    void fileListFiltersAndPages() {
        upload("Report.xlsx", "proc", "x");
        upload("other.txt", "proc", "y");
        // Name filtering matches any part of the name, ignoring case: repo matches Report.xlsx.
        JSONObject page = data("fileList?fileName=repo&page=1").getJSONObject("result");
        assertEquals(1, page.getIntValue("total"));
        assertEquals("Report.xlsx", page.getJSONArray("list").getJSONObject(0).getString("fileName"));
        assertEquals("other.txt", data("fileList?fileTag=y").getJSONObject("result").getJSONArray("list").getJSONObject(0).getString("fileName"));
        // With no granted permissions the request is refused, with errorCode -3 on the outer
        // reply.
        PermissionServiceHelper.granted().clear();
        assertEquals("-3", Api.get("/share/file/fileList").getString("errorCode"));
    }

    @Test
    void downloadServesFileAndLogsIt() throws Exception {
        upload("a.txt", "proc", "x");
        JSONArray hits = esHits();
        String download = "download?fileName=a.txt&jobNo=JOB-0001&isLaster=true";
        assertEquals("a.txt", fetch(url(data(download))));
        data(download, "commtoken", "tok-robot-01");
        JSONArray now = esHits();
        // Each download adds one log document, the studio one without a token first, and only the
        // robot's document carries a process name and code.
        assertEquals(hits.size() + 2, now.size());
        String[] expected = {"studio_download null null", "agent_download 发票识别 PROC_INVOICE"};
        for (int i = 0; i < 2; i++) {
            JSONObject doc = now.getJSONObject(hits.size() + i).getJSONObject("_source");
            assertEquals(expected[i], doc.get("operateType") + " " + doc.get("procName") + " " + doc.get("procCode"));
        }
    }

    @Test
    void batchDownloadGivesNewestOfEachName() {
        upload("a.txt", "proc", "x");
        String newest = url(upload("a.txt", "proc", "x"));
        upload("a.csv", "proc", "y");
        upload("a.doc", "proc", "z");
        // A matches a.txt, a.csv and a.doc ignoring case. The tags x,y leave out a.doc, and
        // a.txt's two versions collapse to the newest.
        JSONArray files = data("batchDownload?fileName=A&fileTag=x,y").getJSONArray("result");
        assertEquals(2, files.size());
        assertEquals(newest, files.getJSONObject(0).getString("url"));
        // 4001 when nothing matches.
        assertEquals(4001, data("batchDownload?fileName=b").getIntValue("code"));
    }

    @Test
    void deleteRemovesEveryVersion() {
        upload("a.txt", "proc", "x");
        upload("a.txt", "proc", "x");
        JSONObject del = new JSONObject().fluentPut("fileName", "a.txt").fluentPut("upType", "proc").fluentPut("jobNo", "JOB-0001");
        // One delete removes both versions, so a later download and a second delete both answer
        // 4001.
        assertEquals(0, post("deleteFile", del).getIntValue("code"));
        assertEquals(4001, data("download?fileName=a&isLaster=true").getIntValue("code"));
        assertEquals(4001, post("deleteFile", del).getIntValue("code"));
    }

    @Test
    void schFileFromScheduleThenJob() {
        // Each case is job id, parameter name and expected file name; split with limit -1 keeps
        // the empty last field, so job 632 expects no config file name.
        String[] cases = {"631 inputFile schedule-in.xlsx", "631 configFile job-config.json", "632 inputFile job2-in.xlsx", "632 configFile "};
        for (String c : cases) {
            String[] p = c.split(" ", -1);
            // Removing everything up to the last encoded slash %2F leaves just the file name of
            // the returned link.
            assertEquals(p[2], Api.get("/sch/getSchFile?jobId=" + p[0] + "&paramName=" + p[1]).getString("data").replaceAll(".*%2F", ""));
        }
    }

    @Test
    void uploadRules() {
        assertEquals(4002, upload("", "proc", "").getIntValue("code"));
        assertEquals(4005, upload("a.txt", "team", "").getIntValue("code"));
        // At most five tags: six give 4006 and five pass.
        assertEquals(4006, upload("a.txt", "proc", "1,2,3,4,5,6").getIntValue("code"));
        assertEquals(0, upload("a.txt", "proc", "1,2,3,4,5").getIntValue("code"));
        JSONObject body = new JSONObject().fluentPut("fileName", "a.txt").fluentPut("upType", "proc");
        // This raw body carries no fileContent, giving 4003; text that is not Base64 gives 4004.
        assertEquals(4003, post("uploadFile", body).getIntValue("code"));
        assertEquals(4004, post("uploadFile", body.fluentPut("fileContent", "@@")).getIntValue("code"));
    }

    @Test
    void downloadMatchesNameAndVersion() {
        String oldest = url(upload("Data.CSV", "proc", ""));
        String newest = url(upload("Data.CSV", "proc", ""));
        String mine = url(upload("mine.txt", "user", ""));
        assertEquals(newest, url(data("download?fileName=data.csv&isLaster=true")));
        // isLaster false picks the oldest version, and the name also matches without its
        // extension.
        assertEquals(oldest, url(data("download?fileName=data&upType=proc&isLaster=false")));
        assertEquals(mine, url(data("download?fileName=mine&isLaster=true")));
        // A different extension, a bare prefix or another job number all miss.
        for (String missing : new String[]{"data.txt", "dat", "data&jobNo=JOB-0002"}) {
            assertEquals(4001, data("download?isLaster=true&fileName=" + missing).getIntValue("code"));
        }
        // Files uploaded with upType user are hidden from another user.
        RequestContext.get().setCurrUserId(1002);
        assertEquals(4001, data("download?fileName=mine&isLaster=true").getIntValue("code"));
    }
}
