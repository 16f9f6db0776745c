/*
 * Exposes five OpenAPI endpoints for shared files: upload, paged listing, delete, single download
 * and batch download. Each endpoint first checks API permission through
 * UserUtils.validApiPermission and returns a "-3" failure when it is denied. Otherwise it builds a
 * model or query object from the request and passes the work to ShareFileServiceHelper. Caught
 * exceptions are turned into an ISearchCustomApiResultVO failure, with a message and a numeric
 * code, set as the data of a CustomApiResult. The two download endpoints also resolve attachment
 * URLs through IsearchFileUtils and record each matched file with EsUtils.addFileEsIndex, picking
 * a studio or agent download type by whether a commtoken header is present.
 */
package ysq.rpac.rpamc.controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiHeader;
import kd.bos.openapi.common.custom.annotation.ApiHeaders;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.service.context.ServiceApiContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.annotation.OperateFileLog;
import ysq.rpac.rpamc.common.constant.YsqRpaJobConstant;
import ysq.rpac.rpamc.common.enums.ResultStatusEnums;
import ysq.rpac.rpamc.common.model.CdaAgentVO;
import ysq.rpac.rpamc.common.model.FileQueryVO;
import ysq.rpac.rpamc.common.model.ISearchCustomApiResultVO;
import ysq.rpac.rpamc.common.model.ShareFileBatchDownModel;
import ysq.rpac.rpamc.common.model.ShareFileDelModel;
import ysq.rpac.rpamc.common.model.ShareFileModel;
import ysq.rpac.rpamc.common.model.ShareFileSimpleDownModel;
import ysq.rpac.rpamc.common.servicehelper.AgentServiceHelper;
import ysq.rpac.rpamc.common.servicehelper.ShareFileServiceHelper;
import ysq.rpac.rpamc.common.utils.EsUtils;
import ysq.rpac.rpamc.common.utils.IsearchFileUtils;
import ysq.rpac.rpamc.common.utils.UserUtils;

/**
 * Every endpoint below follows the same order: permission gate, then model building, then a helper
 * call, then wrapping the result. No instance state is shared between calls.
 */
@ApiController(value = "/", desc = "文件夹")
public class ShareFileController {
    /**
     * Only exception messages are logged, not stack traces, so a failure's cause shows only as far
     * as its message describes it.
     */
    private static Log log = LogFactory.getLog(ShareFileController.class);

    @ApiHeaders({@ApiHeader(name = "procCode", desc = "procCode", example = "procCode")})
    @ApiPostMapping(value = "/share/file/uploadFile", desc = "上传文件")
    public CustomApiResult<ISearchCustomApiResultVO> uploadFile(@ApiRequestBody ShareFileModel shareFile) {
        // 校验接口权限
        if (!UserUtils.validApiPermission()){
            // Returning here, before the try block, means a caller without permission never
            // reaches validation and the request body is never inspected.
            return CustomApiResult.fail("-3", ResManager.loadKDString("该用户没有使用RPA接口的权限，请联系系统管理员", "ShareFileController", "rpac-rpacp-webapi"));
        }
        try {
            // Validation runs before the tag check and the upload, and either one throwing skips
            // the upload entirely.
            ShareFileServiceHelper.validateUploadVO(shareFile);
            ShareFileServiceHelper.validateTags(shareFile);
            // The helper's own result is returned unchanged, whether it reports success or
            // failure.
            return ShareFileServiceHelper.pyUploadFile(shareFile);
        } catch (KDException e) {
            CustomApiResult customApiResult = new CustomApiResult();
            ErrorCode errorCode = e.getErrorCode();
            // The KDException's error code string is parsed into the numeric failure code. The
            // outer result comes from the no-arg constructor, so the failure is carried only in
            // its data.
            customApiResult.setData(ISearchCustomApiResultVO.fail(errorCode.getMessage(), Integer.parseInt(errorCode.getCode())));
            log.error(errorCode.getMessage());
            return customApiResult;
        } catch (Exception e) {
            CustomApiResult customApiResult = new CustomApiResult();
            // Any other exception maps to code -1 with the exception's message.
            customApiResult.setData(ISearchCustomApiResultVO.fail(e.getMessage(), -1));
            log.error(e.getMessage());
            return customApiResult;
        }
    }

    @ApiGetMapping("/share/file/fileList")
    public CustomApiResult<ISearchCustomApiResultVO> loadShareFile(
            @ApiParam("文件名") String fileName,
            @ApiParam("上传方式， user个人/proc流程") String upType,
            @ApiParam("任务编号") String jobNo,
            @ApiParam("页码") Integer page,
            @ApiParam("大小") Integer size,
            @ApiParam("标签") String fileTag) {
        // 校验接口权限
        if (!UserUtils.validApiPermission()){
            return CustomApiResult.fail("-3", ResManager.loadKDString("该用户没有使用RPA接口的权限，请联系系统管理员", "ShareFileController", "rpac-rpacp-webapi"));
        }
        // 页码从1开始，查询从0开始
        if (page != null) {
            // Clients send 1-based page numbers and the query expects 0-based ones. For example,
            // page=3 becomes 2.
            page = page - 1;
        }
        // 分页处理
        if (page == null || page <= 0) {
            page = 0;
        }
        // 大小处理
        if (size == null || size <= 0) {
            // 默认一页15条
            size = 15;
        }
        if (size > 100) {
            size = 100;
        }

        try {
            // The normalized page and size go in with the other parameters as received, and those
            // may be null.
            FileQueryVO queryVO = new FileQueryVO(fileName, upType, jobNo, page, size, fileTag);
            return ShareFileServiceHelper.pyLoadFile(queryVO);
        } catch (Exception e) {
            CustomApiResult customApiResult = new CustomApiResult();
            customApiResult.setData(ISearchCustomApiResultVO.fail(e.getMessage(), -1));
            log.error(e.getMessage());
            return customApiResult;
        }
    }

    @ApiPostMapping(value = "/share/file/deleteFile", desc = "删除文件")
    public CustomApiResult<ISearchCustomApiResultVO> deleteShareFile(@ApiRequestBody ShareFileDelModel fileDel) {
        // 校验接口权限
        if (!UserUtils.validApiPermission()){
            return CustomApiResult.fail("-3", ResManager.loadKDString("该用户没有使用RPA接口的权限，请联系系统管理员", "ShareFileController", "rpac-rpacp-webapi"));
        }
        // The result is created up front so the KDException branch can fill it. This method
        // catches only KDException, so other exceptions leave it uncaught.
        CustomApiResult customApiResult = new CustomApiResult();
        try {
            ShareFileServiceHelper.shareFileDelete(fileDel);
        } catch (KDException e) {
            ErrorCode errorCode = e.getErrorCode();
            customApiResult.setData(ISearchCustomApiResultVO.fail(errorCode.getMessage(), Integer.parseInt(errorCode.getCode())));
            log.error(errorCode.getMessage());
            return customApiResult;
        }
        // On success a fresh result carrying the ok data is returned, not the instance built
        // above.
        return CustomApiResult.success(ISearchCustomApiResultVO.ok());
    }

    @ApiGetMapping(value = "/share/file/download", desc = "下载文件")
    public CustomApiResult<ISearchCustomApiResultVO> downloadShareFile(
            @ApiParam("上传方式， user个人/proc流程") String upType,
            @ApiParam(value = "文件名,待后缀名会区分后缀搜索", required = true) String fileName,
            @ApiParam("任务编号") String jobNo,
            @ApiParam(value = "是否最新版本, 默认true", required = true) String isLaster) {
        // 校验接口权限
        if (!UserUtils.validApiPermission()){
            return CustomApiResult.fail("-3", ResManager.loadKDString("该用户没有使用RPA接口的权限，请联系系统管理员", "ShareFileController", "rpac-rpacp-webapi"));
        }
        // The request parameters are copied into the model as received. isLaster is passed as a
        // string with no default applied here.
        ShareFileSimpleDownModel simpleDown = new ShareFileSimpleDownModel();
        simpleDown.setFileName(fileName);
        simpleDown.setUpType(upType);
        simpleDown.setJobNo(jobNo);
        simpleDown.setIsLaster(isLaster);
        CustomApiResult customApiResult = new CustomApiResult();

        try {
            // A null from queryOneFile means no record matched the model, and the response is the
            // not-exist failure.
            DynamicObject shareFile = ShareFileServiceHelper.queryOneFile(simpleDown);
            if (null == shareFile) {
                customApiResult.setData(ISearchCustomApiResultVO.fail(ResultStatusEnums.RPA_SHARE_FILE_NOEXIST.getCodeMsg(),
                        ResultStatusEnums.RPA_SHARE_FILE_NOEXIST.getCode()));
                return customApiResult;
            } else {
                Map<String, String> file = new HashMap<>();
                // 获取文件url
                String oneAttachments = IsearchFileUtils.getOneAttachments("ysq_rpa_sfile", shareFile.getLong("id"));
                file.put("fileName", shareFile.getString("ysq_file_name"));
                file.put("url", oneAttachments);
                // A record that exists but has no attachment URL gets the same not-exist failure
                // as a missing record, yet the download is still logged below.
                if (StringUtils.isNotEmpty(oneAttachments)){
                    customApiResult.setData(ISearchCustomApiResultVO.success(file));
                }else{
                    customApiResult.setData(ISearchCustomApiResultVO.fail(ResultStatusEnums.RPA_SHARE_FILE_NOEXIST.getCodeMsg(),
                            ResultStatusEnums.RPA_SHARE_FILE_NOEXIST.getCode()));
                }
                // The commtoken header picks how the download is recorded. If it is absent or
                // empty, the download is logged as a studio download with no process and the
                // file's stored agent alias. If it is present, the download is logged as an agent
                // download.
                String commToken = ServiceApiContext.getRequest().getRequestHeaders().get("commtoken");
                // 添加到文件索引
                if (StringUtils.isEmpty(commToken)) {
                    // 无机器人token，按开发台下载记录
                    EsUtils.addFileEsIndex(shareFile.getLong("id"), shareFile.getString("ysq_file_name"), OperateFileLog.Type.STUDIO_DOWNLOUD.getType(), null,
                            UserUtils.getCurrUserId(), shareFile.getLong("ysq_org_id"), shareFile.getString("ysq_agent_alias"));
                } else {
                    // 校验token, comm_token
                    CdaAgentVO agent = AgentServiceHelper.checkCommonToken(commToken);
                    // If the token does not resolve to an agent, a placeholder agent carrying the
                    // file's stored alias is used, so the log entry still has an alias.
                    if (null == agent) {
                        agent = new CdaAgentVO();
                        agent.setAgentAlias(shareFile.getString("ysq_agent_alias"));
                    }
                    // The job is looked up by the jobNo request parameter. If no job matches, the
                    // process object keeps no name or code.
                    QFilter jobNoFilter = new QFilter("ysq_job_no", "=", jobNo);
                    DynamicObject job = BusinessDataServiceHelper.loadSingle("ysq_rpa_job", YsqRpaJobConstant.selAllFileds(), new QFilter[]{jobNoFilter});
                    // The process object is created in memory only, to carry the process name and
                    // code into the index entry.
                    DynamicObject process = BusinessDataServiceHelper.newDynamicObject("ysq_rpa_process");
                    if (job != null){
                        process.set("ysq_proc_name", job.get("ysq_proc_name"));
                        process.set("ysq_proc_code", job.get("ysq_proc_code"));
                    }

                    //  机器人下载
                    EsUtils.addFileEsIndex(shareFile.getLong("id"), shareFile.getString("ysq_file_name"), OperateFileLog.Type.AGENT_DOWNLOUD.getType(), process,
                            UserUtils.getCurrUserId(), shareFile.getLong("ysq_org_id"), agent.getAgentAlias());
                }
            }
        } catch (KDException e) {
            // Only KDException is mapped here, using its message and its code parsed to an
            // integer.
            customApiResult.setData(ISearchCustomApiResultVO.fail(e.getMessage(), Integer.parseInt(e.getErrorCode().getCode())));
        }
        return customApiResult;
    }

    @ApiGetMapping(value = "/share/file/batchDownload", desc = "批量下载文件")
    public CustomApiResult<ISearchCustomApiResultVO> batchDownloadShareFile(
            @ApiParam("上传方式， user个人/proc流程") String upType,
            @ApiParam(value = "文件名,待后缀名会区分后缀搜索", required = true) String fileName,
            @ApiParam("任务编号") String jobNo,
            @ApiParam("文件标签，逗号分隔，最多5个") String fileTag
    ) {
        // 校验接口权限
        if (!UserUtils.validApiPermission()){
            return CustomApiResult.fail("-3", ResManager.loadKDString("该用户没有使用RPA接口的权限，请联系系统管理员", "ShareFileController", "rpac-rpacp-webapi"));
        }
        ShareFileBatchDownModel batchDown = new ShareFileBatchDownModel();
        // The file name is lowercased before the query. It must be non-null, because the call runs
        // before the try block.
        batchDown.setFileName(fileName.toLowerCase());
        batchDown.setUpType(upType);
        batchDown.setJobNo(jobNo);
        batchDown.setFileTag(fileTag);
        CustomApiResult customApiResult = new CustomApiResult();
        try {
            // An empty array means nothing matched, and the response is the not-exist failure with
            // no logging.
            DynamicObject[] shareFileList = ShareFileServiceHelper.queryFileList(batchDown);
            if (shareFileList.length == 0) {
                customApiResult.setData(ISearchCustomApiResultVO.fail(ResultStatusEnums.RPA_SHARE_FILE_NOEXIST.getCodeMsg(),
                        ResultStatusEnums.RPA_SHARE_FILE_NOEXIST.getCode()));
                return customApiResult;
            } else {
                // The header and the job are read once, before the loop, and reused for every
                // matched file.
                String commToken = ServiceApiContext.getRequest().getRequestHeaders().get("commtoken");
                List<Map<String, String>> urls = new ArrayList<>();
                QFilter jobNoFilter = new QFilter("ysq_job_no", "=", jobNo);
                DynamicObject job = BusinessDataServiceHelper.loadSingle("ysq_rpa_job", YsqRpaJobConstant.selAllFileds(), new QFilter[]{jobNoFilter});
                // Every matched file is logged, but only files with a URL go into the response
                // list. For example, 3 matches where 2 have URLs give a list of 2 entries and 3
                // log entries.
                for (DynamicObject shareFile : shareFileList) {
                    Map<String, String> file = new HashMap<>();
                    // 获取文件url
                    String oneAttachments = IsearchFileUtils.getOneAttachments("ysq_rpa_sfile", shareFile.getLong("id"));
                    if (StringUtils.isNotEmpty(oneAttachments)){
                        file.put("fileName", shareFile.getString("ysq_file_name"));
                        file.put("url", oneAttachments);
                        urls.add(file);
                    }
                    // 添加到文件索引
                    if (StringUtils.isEmpty(commToken)) {
                        // 无机器人token，按开发台下载记录
                        EsUtils.addFileEsIndex(shareFile.getLong("id"), shareFile.getString("ysq_file_name"), OperateFileLog.Type.STUDIO_DOWNLOUD.getType(), null,
                                UserUtils.getCurrUserId(), shareFile.getLong("ysq_org_id"), shareFile.getString("ysq_agent_alias"));
                    } else {
                        // 校验token, comm_token
                        CdaAgentVO agent = AgentServiceHelper.checkCommonToken(commToken);
                        if (null == agent) {
                            agent = new CdaAgentVO();
                            agent.setAgentAlias(shareFile.getString("ysq_agent_alias"));
                        }
                        DynamicObject process = BusinessDataServiceHelper.newDynamicObject("ysq_rpa_process");
                        if (job != null){
                            process.set("ysq_proc_name", job.get("ysq_proc_name"));
                            process.set("ysq_proc_code", job.get("ysq_proc_code"));
                        }
                        //  机器人下载
                        EsUtils.addFileEsIndex(shareFile.getLong("id"), shareFile.getString("ysq_file_name"), OperateFileLog.Type.AGENT_DOWNLOUD.getType(), process,
                                UserUtils.getCurrUserId(), shareFile.getLong("ysq_org_id"), agent.getAgentAlias());
                    }
                }
                // If no matched file produced a URL, the response is the not-exist failure even
                // though every file was logged.
                if (urls.size() > 0){
                    customApiResult.setData(ISearchCustomApiResultVO.success(urls));
                }else{
                    customApiResult.setData(ISearchCustomApiResultVO.fail(ResultStatusEnums.RPA_SHARE_FILE_NOEXIST.getCodeMsg(),
                            ResultStatusEnums.RPA_SHARE_FILE_NOEXIST.getCode()));
                }
            }
        } catch (KDException e) {
            // As in the single download, only KDException is caught and its code is parsed to an
            // integer.
            customApiResult.setData(ISearchCustomApiResultVO.fail(e.getMessage(), Integer.parseInt(e.getErrorCode().getCode())));
        }
        return customApiResult;
    }

}
