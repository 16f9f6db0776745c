/*
 * Handles a package archive uploaded to an attachment panel and fills the form from it. Each
 * upload first clears three model fields. When the upload completes, each URL is resolved to a
 * temp-cache file, which is parsed and used to look up or create an app maintenance id. The
 * archive is then reopened so that default files for file-type parameters can be pushed to the
 * attachment file service. Those paths are stored as JSON in ysq_file_path_list, which remove
 * later reads to delete them. The form fields come from whichever parsed map was produced last.
 */
package ysq.rpac.rpamc.plugin.app;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.AttachmentMarkEvent;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.FileNameUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.model.ParamsVo;
import ysq.rpac.rpamc.common.model.dto.ParamDTO;
import ysq.rpac.rpamc.common.utils.IsearchFileUtils;
import ysq.rpac.rpamc.common.utils.StringUtil;

/**
 * 应用包文件上传插件
 */
public class AppFileUploadPlugin extends AbstractFormPlugin implements UploadListener, AttachmentMarkListener {

    /**
     * Parse failures and rejected packages are logged here with their exception; the user is shown
     * an error notification.
     */
    private static Log log = LogFactory.getLog(AppFileUploadPlugin.class);
    //ipkg文件附件信息（Json格式）
    private static final String YSQ_IPKG_INFO_TAG = "ysq_ipkg_info_tag";
    //入参文件附件上传地址(文件地址，文件名称，参数名称)
    private static final String YSQ_FILE_PATH_LIST = "ysq_file_path_list";

    //应用主键 ysq_app_mine_id
    private static final String YSQ_APP_MINE_ID = "ysq_app_mine_id";

    //解压文件总大小上限 1M
    private static final long MAX_TOTAL_FILE_SIZE = 1024 * 1024;

    // 最大文件数量
    private static final long MAX_FILE_COUNT = 1000;

    @Override
    public void registerListener(EventObject e) {
        // Upload, afterUpload, remove and mark on this panel only reach this plugin because of
        // these two registrations.
        AttachmentPanel panel = this.getView().getControl("ysq_attachmentpanelap");
        panel.addMarkListener(this);
        panel.addUploadListener(this);
    }

    //上传事件
    @Override
    public void upload(UploadEvent evt) {
        // Blanking these before each upload stops values from an earlier package surviving when
        // the new one fails to parse.
        this.getModel().setValue(YSQ_IPKG_INFO_TAG, "");
        this.getModel().setValue(YSQ_FILE_PATH_LIST, "");
        this.getModel().setValue(YSQ_APP_MINE_ID, "");
    }

    //上传完成事件
    @Override
    public void afterUpload(UploadEvent evt) {
        List<String> fileUrls = new ArrayList<>();
        Map<String, Object> map = null;

        String urlStr = null;
        // Each URL entry is cast to a Map and its "url" value read; urlStr ends up holding the
        // last one, which is what gets written to ysq_proc_file.
        for (Object url : evt.getUrls()) {
            urlStr = (String) ((Map) url).get("url");
            fileUrls.add(urlStr);
        }
        //获取URL，并解析文件流
        for (String fileUrl : fileUrls) {
            if (StringUtils.isNotBlank(fileUrl)) {
                // map is reassigned on every non-blank URL, including to null on a failed parse or
                // a rejected archive, so only the last such URL decides whether the form is filled
                // below.
                map = urlToStream(fileUrl);
                if (map == null) {
                    this.getView().showErrorNotification("文件解析失败。");
                } else {
                    // 根据应用编码，查询应用维护数据，若存在，则回填应用维护id，若不存在，则生成应用维护id
                    Map<String, Object> appInfo = MapUtils.getMap(map, "proAppInfos");
                    // The app code comes from appSn inside proAppInfos and is matched against
                    // ysq_proc_code of ysq_app_mine; a missing proAppInfos gives a null code.
                    String procCode = MapUtils.getString(appInfo, "appSn");
                    DynamicObject appMineObj = QueryServiceHelper.queryOne("ysq_app_mine", "id", new QFilter[]{new QFilter("ysq_proc_code", "=", procCode)});
                    if (appMineObj == null) {
                        // No existing record, so a fresh id is generated and kept in the model
                        // only; nothing is saved here.
                        long appMineId = ID.genLongId();
                        this.getModel().setValue(YSQ_APP_MINE_ID, appMineId);
                    } else {
                        this.getModel().setValue(YSQ_APP_MINE_ID, appMineObj.getLong("id"));
                    }

                    // 上传默认值设置的文件到文件服务器；应用包被拒绝时不回填表单
                    if (!uploadDefValueFile(map, fileUrl)) {
                        this.getModel().setValue(YSQ_APP_MINE_ID, "");
                        map = null;
                    }
                }
            }
        }

        //文件上传结束后，文件解析后的数据放在文件控件的实体属性中
        if (map != null) {
            Control control = (Control) evt.getSource();
            IDataModel model = control.getModel();

            //工程文件
            model.setValue("ysq_proc_file", urlStr);
            //工程编号
            model.setValue("ysq_proc_code", map.get("proCode"));
            //工程版本
            model.setValue("ysq_last_version", map.get("proVersion"));
            //工程说明
            model.setValue("ysq_app_explain", map.get("proDesc"));
            //工程变更说明
            model.setValue("ysq_pro_change", map.get("proChange"));
            //studio版本
            model.setValue("ysq_studio_ver", map.get("proStudio"));

            //参数
            String params = (String) map.get("Inputs");
            // Parameters are copied only when present and not the literal empty JSON array "[]",
            // so an empty list leaves the previous value.
            if (StringUtils.isNotBlank(params) && !StringUtils.equals(params, "[]")) {
                model.setValue("ysq_param_tag", map.get("Inputs"));
            }

            //应用包名称
            Map proAppExteInfoMap = (Map) map.get("proAppExteInfos");
            // MapUtils.getString yields null when proAppExteInfos is absent, which blanks the
            // name.
            model.setValue("ysq_app_name", MapUtils.getString(proAppExteInfoMap, "appName"));

            //ipkg文件附件信息
            model.setValue(YSQ_IPKG_INFO_TAG, JSONObject.toJSONString(map));
        }
    }

    //删除上传文件
    @Override
    public void remove(UploadEvent evt) {
        //针对入参文件，删除已上传的入参文件

        String paramDTOJson = (String) this.getModel().getValue(YSQ_FILE_PATH_LIST);
        //判断是否为空
        if (StringUtils.isNotBlank(paramDTOJson) && StringUtil.isJSON(paramDTOJson)) {
            // Every stored parameter file is deleted from the attachment service; the JSON field
            // itself is not cleared here.
            List<ParamDTO> paramDTOS = JSONObject.parseArray(paramDTOJson, ParamDTO.class);
            for (ParamDTO paramDTO : paramDTOS) {
                String filePath = paramDTO.getFilePath();
                FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
                attachmentFileService.delete(filePath);
            }
        }
    }

    //准备标记
    @Override
    public void mark(AttachmentMarkEvent evt) {
    }

    /**
     * 通过url读取数据流并解析ipkg文件
     *
     * @param url 文件URL
     * @return 解析后的ipkg文件信息
     */
    public Map<String, Object> urlToStream(String url) {
        // Splits the URL query on "&" and "=", e.g. "configKey=a&id=b" gives {configKey=a, id=b},
        // and fetches that temp-cache entry. Any exception, such as a URL without a query or a
        // parameter without "=", is caught, leaving null as the result. The stream is always
        // closed in finally.
        InputStream inStream = null;
        TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        Map<String, Object> map = null;
        try {
            URL url1 = new URL(url);
            String[] queryParams = url1.getQuery().split("&");
            Map<String, String> downloadFileParams = new HashMap<>();
            for (String queryParam : queryParams) {
                String[] keyValue = queryParam.split("=");
                downloadFileParams.put(keyValue[0], keyValue[1]);
            }
            TempFileCacheDownloadable.Content content = downLoad.get(downloadFileParams.get("configKey"), downloadFileParams.get("id"));
            inStream = content.getInputStream();
            // The returned map is whatever readIpkgFile produces, unchanged.
            map = IsearchFileUtils.readIpkgFile(inStream);
        } catch (Exception e) {
            log.error("文件解析失败。", e);
        } finally {
            try {
                if (inStream != null) {
                    inStream.close();
                }
            } catch (IOException e) {
                log.error("文件解析失败。");
            }
        }
        return map;
    }

    /**
     * Runs only when both Inputs and proAppInfos are present, and builds ParamDTO entries (name,
     * path, file name) for each file parameter whose default file is found in the archive. Answers
     * false when the archive is rejected; the files it uploaded are deleted again.
     */
    private boolean uploadDefValueFile(Map<String, Object> ipkgInfoMap, String url) {
        if (ipkgInfoMap.containsKey("Inputs") && ipkgInfoMap.containsKey("proAppInfos")) {
            List<ParamDTO> fileParamList = new ArrayList<>();
            // 1.获取ipkg文件中输入参数默认值
            String procParams = MapUtils.getString(ipkgInfoMap, "Inputs");
            String globalVar = MapUtils.getString(ipkgInfoMap, "GlobalVar");
            // Parameters are resolved from Inputs together with GlobalVar.
            List<ParamsVo> paramsVos = IsearchFileUtils.analysisParam(procParams, globalVar);
            for (ParamsVo paramsVo : paramsVos) {
                if (StringUtils.equals(paramsVo.getParamsType(), "file")) {
                    ParamDTO paramDTO = new ParamDTO();
                    paramDTO.setParamName(paramsVo.getParamsName());
                    // The default value serves as the archive entry name to search for.
                    paramDTO.setFileName(paramsVo.getParamsDefValue());

                    fileParamList.add(paramDTO);
                }
            }

            if (CollectionUtils.isNotEmpty(fileParamList)) {
                InputStream inStream = null;
                TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
                try {
                    // Same query parsing as urlToStream; if this fails inStream stays null, the
                    // ZipInputStream constructor then throws, and the archive is rejected.
                    URL url1 = new URL(url);
                    String[] queryParams = url1.getQuery().split("&");
                    Map<String, String> downloadFileParams = new HashMap<>();
                    for (String queryParam : queryParams) {
                        String[] keyValue = queryParam.split("=");
                        downloadFileParams.put(keyValue[0], keyValue[1]);
                    }
                    TempFileCacheDownloadable.Content content = downLoad.get(downloadFileParams.get("configKey"), downloadFileParams.get("id"));
                    inStream = content.getInputStream();
                } catch (Exception e) {
                    log.error("文件解析失败。");
                }

                List<ParamDTO> paramDTOS = new ArrayList<>();
                ZipEntry nextEntry = null;
                // 文件解压大小
                long totalExtractedSize = 0;
                // 文件数量
                long fileCount = 0;
                // Entry names are decoded as GBK.
                try (ZipInputStream zipInputStream = new ZipInputStream(inStream, Charset.forName("GBK"))) {
                    while ((nextEntry = zipInputStream.getNextEntry()) != null) {
                        // Throws for names resolving outside the working directory, which ends the
                        // whole loop through the outer catch and rejects the archive.
                        String name=sanitizeFileName(nextEntry.getName());

                        if (nextEntry.isDirectory()) {
                            continue; // 跳过文件夹
                        }
                        // 文件数量溢出
                        fileCount++;
                        // Exceeding 1000 files also ends the loop via the outer catch.
                        if (fileCount > MAX_FILE_COUNT) {
                            throw new IOException("ZIP文件过多！");
                        }
                        // The entry is read once; every parameter naming it gets the same bytes.
                        byte[] entryBytes = null;
                        for (ParamDTO paramDTO : fileParamList) {
                            // The full entry path must equal the default value; on a match the
                            // file takes its last segment, e.g. "data/in.xlsx" becomes "in.xlsx".
                            if (StringUtils.equals(paramDTO.getFileName(), name)) {
                                String[] split = name.split("/");
                                String shortName = split[split.length - 1];
                                if (entryBytes == null) {
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    byte[] buffer = new byte[9000];
                                    int len;
                                    while ((len = zipInputStream.read(buffer)) != -1) {
                                        // 文件大小控制（防zip bomb）
                                        totalExtractedSize += len;
                                        if (totalExtractedSize > MAX_TOTAL_FILE_SIZE) {
                                            throw new IOException("ZIP 文件解压超过最大允许大小，可能是 ZIP 炸弹！");
                                        }
                                        baos.write(buffer, 0, len);
                                    }
                                    entryBytes = baos.toByteArray();
                                    baos.close();
                                }

                                // The buffered bytes are uploaded under the short name; uploadFile
                                // closes this stream.
                                ByteArrayInputStream swapStream = new ByteArrayInputStream(entryBytes);
                                String filePath = uploadFile(swapStream, shortName);
                                ParamDTO param = new ParamDTO();
                                param.setFilePath(filePath);
                                param.setFileName(shortName);
                                param.setParamName(paramDTO.getParamName());
                                paramDTOS.add(param);
                            }
                        }
                    }
                } catch (Exception e) {
                    log.error("文件解析失败。", e);
                    for (ParamDTO param : paramDTOS) {
                        FileServiceFactory.getAttachmentFileService().delete(param.getFilePath());
                    }
                    this.getView().showErrorNotification("文件解析失败。" + StringUtils.defaultString(e.getMessage()));
                    return false;
                }
                // A package with no matching files stores "[]".
                this.getModel().setValue(YSQ_FILE_PATH_LIST, JSONObject.toJSONString(paramDTOS));
            }
        }
        return true;
    }

    // 路径安全校验
    private String sanitizeFileName(String fileName) throws IOException {
        // Resolves the name against the current directory and compares canonical paths, e.g.
        // "../x" lands outside and throws; the name is returned unchanged when accepted.
        File file = new File("./", fileName);
        String canonicalPath = file.getCanonicalPath();
        if (!canonicalPath.startsWith(new File("./").getCanonicalPath())) {
            throw new IOException("路径穿越漏洞: " + fileName);
        }
        return fileName;
    }

    /**
     * 上传文件
     */
    private String uploadFile(InputStream is, String fileName) {
        // Takes one string id for the bd_attachment table alias and a hyphen-free UUID as a
        // folder, builds the tenant/account attachment path, and returns the service's path, or
        // null on any exception; the input stream is closed in finally.
        String uploadPath = null;
        try {
            RequestContext context = RequestContext.get();
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            MainEntityType attaFiledEntityType = MetadataServiceHelper.getDataEntityType("bd_attachment");
            String tableName = attaFiledEntityType.getAlias();
            String[] ids = DBServiceHelper.genStringIds(tableName, 1);
            String attPk = null;
            // Without a generated id attPk stays null and is still passed into the path.
            if (ids != null && ids.length > 0) {
                attPk = ids[0];
            }
            String uuid = UUID.randomUUID().toString().replace("-", "");
            // 取得附件保存的个性化路径
            String path = FileNameUtils.getAttachmentFileName(context.getTenantId(), context.getAccountId(), attPk, uuid + "/" + fileName);
            // 创建FileItem，文件项
            FileItem fileItem = new FileItem(fileName, path, is);
            // 将文件上传到附件文件服务
            uploadPath = fileService.upload(fileItem);
            return uploadPath;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.close(is);
        }

        return uploadPath;
    }

    /**
     * Close errors are printed and swallowed so they never mask the upload result.
     */
    private void close(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
