/*
 * Builds a JSON document describing one file operation and POSTs it to the ysq_file_log index at
 * the Elasticsearch base URL read from the ysq.es.url system property. Failures never reach the
 * caller: an HTTP status of 300 or more is logged, and so is any IOException.
 */
package ysq.rpac.rpamc.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Elasticsearch 操作日志，地址取系统参数 ysq.es.url
 */
public class EsUtils {
    private static final Log log = LogFactory.getLog(EsUtils.class);
    /** 文件操作日志索引 */
    private static final String FILE_INDEX = "ysq_file_log";

    /** 记录一次文件操作（process 为流程，可为 null）；写入失败只记日志 */
    public static void addFileEsIndex(long fileId, String fileName, String operateType, DynamicObject process,
                                      long userId, long orgId, String agentAlias) {
        // Process name and code are stored as JSON null when no process is given; operateTime is
        // the current server time.
        JSONObject doc = new JSONObject().fluentPut("fileId", fileId).fluentPut("fileName", fileName)
                .fluentPut("operateType", operateType)
                .fluentPut("procName", process == null ? null : process.get("ysq_proc_name"))
                .fluentPut("procCode", process == null ? null : process.get("ysq_proc_code"))
                .fluentPut("userId", userId).fluentPut("orgId", orgId).fluentPut("agentAlias", agentAlias).fluentPut("operateTime", new Date());
        try {
            // Posting to the index's _doc endpoint lets Elasticsearch assign the document id.
            URL url = new URL(System.getProperty("ysq.es.url") + "/" + FILE_INDEX + "/_doc");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(doc.toJSONString().getBytes(StandardCharsets.UTF_8));
            }
            // Reading the response code sends the request and waits for the reply, so the write is
            // synchronous.
            if (conn.getResponseCode() >= 300) {
                log.error("文件操作日志写入失败: " + url + " " + conn.getResponseCode());
            }
            conn.disconnect();
        } catch (IOException e) {
            log.error("文件操作日志写入失败", e);
        }
    }
}
