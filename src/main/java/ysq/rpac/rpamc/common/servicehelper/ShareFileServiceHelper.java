/*
 * Keeps shared files as versioned ysq_rpa_sfile rows, each holding its content as an attachment.
 * validateUploadVO and validateTags check a request; pyUploadFile then saves a row with the next
 * version number and attaches the decoded bytes, and shareFileDelete removes every version with
 * its attachments. The list and download queries share find, which narrows by up type and job
 * number in the database and applies name and tag tests in memory; the download queries also limit
 * personal files to their creator. Failures go through check as a KDException with the matching
 * ResultStatusEnums code.
 */
package ysq.rpac.rpamc.common.servicehelper;

import static ysq.rpac.rpamc.common.enums.ResultStatusEnums.*;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.service.context.ServiceApiContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.enums.ResultStatusEnums;
import ysq.rpac.rpamc.common.model.CdaAgentVO;
import ysq.rpac.rpamc.common.model.FileQueryVO;
import ysq.rpac.rpamc.common.model.ISearchCustomApiResultVO;
import ysq.rpac.rpamc.common.model.ShareFileBatchDownModel;
import ysq.rpac.rpamc.common.model.ShareFileDelModel;
import ysq.rpac.rpamc.common.model.ShareFileModel;
import ysq.rpac.rpamc.common.model.ShareFileSimpleDownModel;
import ysq.rpac.rpamc.common.utils.IsearchFileUtils;
import ysq.rpac.rpamc.common.utils.UserUtils;

/**
 * 共享文件（ysq_rpa_sfile），同一文件（同名、同上传方式、同任务编号）按版本保存，文件为其附件
 */
public class ShareFileServiceHelper {
    private static final String ENTITY = "ysq_rpa_sfile";
    private static final String FIELDS = "id,ysq_file_name,ysq_up_type,ysq_job_no,ysq_file_tag,ysq_version,ysq_org_id,ysq_agent_alias,ysq_creator_id";
    /** 个人文件，只有上传人可以下载 */
    private static final String UP_TYPE_USER = "user";
    /**
     * Ascending by version, so max gives the newest version and min the oldest.
     */
    private static final Comparator<DynamicObject> BY_VERSION = Comparator.comparingLong(row -> row.getLong("ysq_version"));

    /** 上传参数校验：文件名、文件内容（Base64）必填，上传方式为 user 或 proc */
    public static void validateUploadVO(ShareFileModel shareFile) {
        // Checks run in order and the first failure is thrown, so a blank name is reported even
        // when the content is also bad.
        check(StringUtils.isNotBlank(shareFile.getFileName()), RPA_SHARE_FILE_NAME_EMPTY);
        check(StringUtils.isNotBlank(shareFile.getFileContent()), RPA_SHARE_FILE_CONTENT_EMPTY);
        try {
            // Decodes only to test the text; the bytes are dropped here and decoded again on
            // upload.
            Base64.getDecoder().decode(shareFile.getFileContent());
        } catch (IllegalArgumentException e) {
            check(false, RPA_SHARE_FILE_CONTENT_ERROR);
        }
        // Case-sensitive: only "user" or "proc" pass, while null or "User" fail.
        check(Arrays.asList(UP_TYPE_USER, "proc").contains(shareFile.getUpType()), RPA_SHARE_FILE_UPTYPE_ERROR);
    }

    /** 文件标签最多5个（逗号分隔） */
    public static void validateTags(ShareFileModel shareFile) {
        // Counts tags after splitting and dropping blank parts, so "a,b,,c" counts as three, and
        // six tags fail.
        check(tags(shareFile.getFileTag()).size() <= 5, RPA_SHARE_FILE_TAG_OVER);
    }

    /** 保存文件的新版本：流程编码取请求头 procCode，机器人别名和组织取 commtoken 对应的机器人，没有时取当前用户的组织 */
    public static CustomApiResult<ISearchCustomApiResultVO> pyUploadFile(ShareFileModel shareFile) {
        // validateUploadVO should run first, since the row is saved before the content is decoded
        // and bad Base64 would throw after the row exists.
        Map<String, String> headers = ServiceApiContext.getRequest().getRequestHeaders();
        // A missing or unknown token gives a null agent, and the org then comes from the request
        // context with no agent alias.
        CdaAgentVO agent = AgentServiceHelper.checkCommonToken(headers.get("commtoken"));
        String name = shareFile.getFileName();
        // The next version is one above the highest among rows with the same name, up type and job
        // number: existing versions 1 and 2 give 3, and none gives 1.
        long version = Arrays.stream(BusinessDataServiceHelper.load(ENTITY, FIELDS, sameFile(shareFile)))
                .mapToLong(row -> row.getLong("ysq_version")).max().orElse(0L) + 1;
        DynamicObject file = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        file.set("ysq_file_name", name);
        file.set("ysq_up_type", shareFile.getUpType());
        file.set("ysq_job_no", shareFile.getJobNo());
        file.set("ysq_proc_code", headers.get("procCode"));
        file.set("ysq_file_tag", shareFile.getFileTag());
        file.set("ysq_version", version);
        file.set("ysq_org_id", agent == null ? RequestContext.get().getOrgId() : agent.getOrgFid());
        file.set("ysq_agent_alias", agent == null ? null : agent.getAgentAlias());
        file.set("ysq_creator_id", UserUtils.getCurrUserId());
        file.set("ysq_create_time", new Date());
        // Saved before the upload because the new primary key is part of the storage path and of
        // the attachment binding.
        SaveServiceHelper.save(new DynamicObject[]{file});
        Object id = file.getPkValue();
        byte[] content = Base64.getDecoder().decode(shareFile.getFileContent());
        // Stores the bytes at /ysq_rpa_sfile/<id>/<name> and uses the returned path to bind the
        // file to the row's attachment panel.
        String path = FileServiceFactory.getAttachmentFileService()
                .upload(new FileItem(name, "/" + ENTITY + "/" + id + "/" + name, new ByteArrayInputStream(content)));
        AttachmentServiceHelper.upload(ENTITY, id, "attachmentpanel",
                Collections.singletonList(new JSONObject().fluentPut("name", name).fluentPut("path", path)));
        return CustomApiResult.success(ISearchCustomApiResultVO.success(info(file)));
    }

    /** 文件列表（文件名包含，不区分大小写），一页及总数 */
    public static CustomApiResult<ISearchCustomApiResultVO> pyLoadFile(FileQueryVO query) {
        // A null or empty name matches every row; otherwise the name must contain it ignoring
        // case, so "rep" matches "Report.xlsx", and the tag test applies as well.
        List<DynamicObject> rows = find(query, row -> (StringUtils.isEmpty(query.getFileName())
                || StringUtils.containsIgnoreCase(row.getString("ysq_file_name"), query.getFileName())) && tagged(row, query));
        // Page is 0-based here with no default or bounds check: page 2 with size 10 skips 20 rows,
        // and a size of 0 returns an empty page.
        List<Map<String, Object>> page = rows.stream().skip((long) query.getPage() * query.getSize()).limit(query.getSize())
                .map(ShareFileServiceHelper::info).collect(Collectors.toList());
        return CustomApiResult.success(ISearchCustomApiResultVO.success(new JSONObject().fluentPut("total", rows.size()).fluentPut("list", page)));
    }

    /** 删除同名、同上传方式、同任务编号的所有版本及其附件 */
    public static void shareFileDelete(ShareFileDelModel fileDel) {
        QFilter[] filters = sameFile(fileDel);
        // Loads the rows under the same filters the delete uses, so each attachment can be removed
        // by its row key first.
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, FIELDS, filters);
        // Finding nothing to delete is an error, not a no-op.
        check(rows.length > 0, RPA_SHARE_FILE_NOEXIST);
        for (DynamicObject row : rows) {
            AttachmentServiceHelper.remove(ENTITY, row.getPkValue());
        }
        DeleteServiceHelper.delete(ENTITY, filters);
    }

    /** 按文件名查一个文件：取最新版本，isLaster 为 false 时取最早版本；没有时返回 null */
    public static DynamicObject queryOneFile(ShareFileSimpleDownModel simpleDown) {
        // Reversing the order makes max pick the lowest version: for versions 1, 2 and 3, "false"
        // gives 1 and any other value, null included, gives 3.
        Comparator<DynamicObject> order = "false".equalsIgnoreCase(simpleDown.getIsLaster()) ? BY_VERSION.reversed() : BY_VERSION;
        return named(simpleDown, row -> true).stream().max(order).orElse(null);
    }

    /** 按文件名和标签（任一）查文件，每个文件名取最新版本 */
    public static DynamicObject[] queryFileList(ShareFileBatchDownModel batchDown) {
        // Groups by exact stored name and keeps the higher version on a clash, while LinkedHashMap
        // keeps the first-seen order of names; asking for "report" keeps report.xlsx and
        // report.csv as two entries.
        return named(batchDown, row -> tagged(row, batchDown)).stream()
                .collect(Collectors.toMap(row -> row.getString("ysq_file_name"), Function.identity(),
                        BinaryOperator.maxBy(BY_VERSION), LinkedHashMap::new))
                .values().toArray(new DynamicObject[0]);
    }

    /** 文件名匹配（带后缀名时完全匹配，不带时匹配任意后缀，不区分大小写）的文件；个人文件只取当前用户的 */
    private static List<DynamicObject> named(ShareFileDelModel model, Predicate<DynamicObject> test) {
        String wanted = model.getFileName();
        return find(model, row -> {
            String name = row.getString("ysq_file_name");
            // Asking for "report" compares "report.xlsx" as "report" and matches; asking for
            // "report.xlsx" must equal the whole name ignoring case. Rows of up type user pass
            // only when their creator id equals the current user id.
            return (wanted.contains(".") ? name : StringUtils.substringBeforeLast(name, ".")).equalsIgnoreCase(wanted)
                    && (!UP_TYPE_USER.equals(row.getString("ysq_up_type")) || row.getLong("ysq_creator_id") == UserUtils.getCurrUserId())
                    && test.test(row);
        });
    }

    /** 文件的 id、文件名、版本号和下载地址 */
    private static Map<String, Object> info(DynamicObject file) {
        // JSONObject(true) keeps keys in the order they are put: id, fileName, version, url.
        return new JSONObject(true).fluentPut("id", file.getPkValue()).fluentPut("fileName", file.get("ysq_file_name"))
                .fluentPut("version", file.get("ysq_version")).fluentPut("url", IsearchFileUtils.getOneAttachments(ENTITY, file.getPkValue()));
    }

    /** 上传方式、任务编号（有值时）相同且满足条件的文件 */
    private static List<DynamicObject> find(ShareFileDelModel model, Predicate<DynamicObject> test) {
        List<QFilter> filters = new ArrayList<>();
        // A blank up type or job number adds no filter, so with both blank every row of the entity
        // is loaded before the predicate runs.
        if (StringUtils.isNotBlank(model.getUpType())) {
            filters.add(new QFilter("ysq_up_type", "=", model.getUpType()));
        }
        if (StringUtils.isNotBlank(model.getJobNo())) {
            filters.add(new QFilter("ysq_job_no", "=", model.getJobNo()));
        }
        return Arrays.stream(BusinessDataServiceHelper.load(ENTITY, FIELDS, filters.toArray(new QFilter[0])))
                .filter(test).collect(Collectors.toList());
    }

    /** 同名、同上传方式、同任务编号（即同一文件的各版本） */
    private static QFilter[] sameFile(ShareFileDelModel model) {
        // Unlike find, all three equality filters are always added, even when a value is blank.
        return new QFilter[]{new QFilter("ysq_file_name", "=", model.getFileName()),
                new QFilter("ysq_up_type", "=", model.getUpType()), new QFilter("ysq_job_no", "=", model.getJobNo())};
    }

    /** 没有要求标签，或文件有其中任一标签 */
    private static boolean tagged(DynamicObject row, ShareFileBatchDownModel model) {
        List<String> wanted = tags(model.getFileTag());
        // Any shared tag is enough: asking for "a,b" matches a file tagged "b, c".
        return wanted.isEmpty() || !Collections.disjoint(wanted, tags(row.getString("ysq_file_tag")));
    }

    private static List<String> tags(String text) {
        // Splits on commas, trims each part and drops empty ones: " a, ,b," gives [a, b], and
        // blank or null gives an empty list.
        return StringUtils.isBlank(text) ? Collections.emptyList()
                : Arrays.stream(text.split(",")).map(String::trim).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
    }

    private static void check(boolean ok, ResultStatusEnums status) {
        // Throws the enum's KDException, whose code is the enum's number as text.
        if (!ok) {
            throw status.toException();
        }
    }
}
