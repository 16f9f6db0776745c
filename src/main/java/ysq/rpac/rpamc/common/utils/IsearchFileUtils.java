/*
 * Reads attachment URLs and flow package (ipkg) metadata. readIpkgFile turns the package's
 * project.json into a map whose Inputs and GlobalVar values are JSON text. analysisParam then
 * parses that text into ParamsVo lists, taking default values from matching global variables.
 */
package ysq.rpac.rpamc.common.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.servicehelper.AttachmentServiceHelper;

import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.model.ParamsVo;

/**
 * 附件与流程包（ipkg）文件工具
 */
public class IsearchFileUtils {
    /** 流程包中的工程描述文件 */
    private static final String PROJECT_FILE = "project.json";

    /**
     * 单据附件面板（attachmentpanel）中第一个附件的地址，没有附件时返回 null
     */
    public static String getOneAttachments(String formId, Object pk) {
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(formId, pk, "attachmentpanel");
        return attachments.isEmpty() ? null : (String) attachments.get(0).get("url");
    }

    /**
     * 流程包参数（Inputs 的 JSON 文本），为空时返回空列表
     */
    public static List<ParamsVo> analysisParam(String inputs) {
        // Blank covers null, empty and whitespace-only text; the returned list is a new ArrayList.
        if (StringUtils.isBlank(inputs)) {
            return new ArrayList<>();
        }
        return JSON.parseArray(inputs, ParamsVo.class);
    }

    /**
     * 流程包参数，参数默认值优先取全局变量（GlobalVar）中同名且有值的变量
     */
    public static List<ParamsVo> analysisParam(String inputs, String globalVar) {
        List<ParamsVo> params = analysisParam(inputs);
        JSONObject vars = StringUtils.isBlank(globalVar) ? new JSONObject() : JSON.parseObject(globalVar);
        // Example: a parameter named path with globalVar {"path":"x"} gets default x, while a
        // blank global value keeps the parameter's own default.
        for (ParamsVo param : params) {
            String value = vars.getString(param.getParamsName());
            if (StringUtils.isNotBlank(value)) {
                param.setParamsDefValue(value);
            }
        }
        return params;
    }

    /**
     * 读取流程包中的 project.json；Inputs 和 GlobalVar 转为 JSON 文本。没有 project.json 时返回 null
     */
    public static Map<String, Object> readIpkgFile(InputStream inputStream) throws IOException {
        // Entry names are decoded as GBK, while the project.json content below is decoded as
        // UTF-8. Only an entry whose full name is project.json matches, so one inside a folder is
        // skipped.
        ZipInputStream zip = new ZipInputStream(inputStream, Charset.forName("GBK"));
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            if (PROJECT_FILE.equals(entry.getName())) {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = zip.read(buffer)) != -1; ) {
                    content.write(buffer, 0, n);
                }
                JSONObject project = JSON.parseObject(new String(content.toByteArray(), StandardCharsets.UTF_8));
                // Re-serializing Inputs and GlobalVar into strings lets callers pass them straight
                // to analysisParam, which expects JSON text.
                for (String key : new String[]{"Inputs", "GlobalVar"}) {
                    if (project.containsKey(key)) {
                        project.put(key, JSON.toJSONString(project.get(key)));
                    }
                }
                return project;
            }
        }
        return null;
    }
}
