/*
 * Reads this tenant's cloud resource application registration and uses it to call a remote
 * resource server. It can list apps, list an app's editions, get an edition's package file URL,
 * and download that file. The three list/URL calls share one pattern: getHeader fills the common
 * headers, a fresh nonce and timestamp are made, and the JSON body is signed with the
 * registration's public key through getSignature and posted. The download instead trades the app
 * secret for an app token, then for an access token, and opens the file URL with that token.
 * startSchedule turns on the sync schedule once, records that in a config row, and runs a sync
 * right away.
 */
package ysq.rpac.rpamc.common.servicehelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.validation.constraints.NotNull;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.open.res.model.ThirdAppApplyDto;
import kd.bos.open.res.util.ResourceClientUtil;
import kd.bos.openapi.base.security.api.impl.ApiSecurityFactory;
import kd.bos.openapi.base.util.HttpClientOpenUtils;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.DateUtil;
import kd.bos.openapi.security.ApiSecurityService;
import kd.bos.openapi.security.model.SignInfoDto;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.constant.YsqSysConfigConstant;
import ysq.rpac.rpamc.common.task.AppUpdateTask;

/*
1. Run data synchronization schedule task
 */
public class Source2AppServiceHelper {

    private static Log log = LogFactory.getLog(Source2AppServiceHelper.class);

    private static String HmacSHA256 = "HmacSHA256";

    /**
     * Fetches the registration and throws a Data_NotFound OpenApiException when none exists, so
     * every caller gets a non-null DTO or an exception.
     */
    private static ThirdAppApplyDto getResourceClientInfo(){

        //remoteApi
        log.info("----------------获取thirdAppApplyDto---start------------------");
        ThirdAppApplyDto thirdAppApplyDto = ResourceClientUtil.findResourceClientInfo();
        log.info("----------------获取thirdAppApplyDto----end-----------------");

        if(thirdAppApplyDto == null){
            log.info("获取thirdAppApplyDto失败");
            throw new OpenApiException(ApiErrorCode.Data_NotFound, ResManager.loadKDString("云资源应用未开通，请前往【资源中心】-【应用密钥申请】界面提交云资源密钥开通申请。", "OpenApiCloudUpdatePlugin_4", "bos-open-formplugin"),new Object[0]);
        }

        return thirdAppApplyDto;

    }

    /**
     * Flattens the registration into the string keys the request builders read. "number" becomes
     * the appId and user, "publickey" is the signing key, "accesstoken" is the app secret,
     * "server_accountid" is the remote account, and "accountid" goes into the signature info.
     */
    public static Map<String,String> getSourceInfo(){

        ThirdAppApplyDto thirdAppApplyDto = getResourceClientInfo();

        HashMap<String, String> hashMap = new HashMap<>();

        hashMap.put("number",thirdAppApplyDto.getThirdcode());
        hashMap.put("name",thirdAppApplyDto.getName());
        hashMap.put("publickey",thirdAppApplyDto.getPublickey());
        hashMap.put("accesstoken",thirdAppApplyDto.getAccesstoken());
        hashMap.put("status",thirdAppApplyDto.getBillstatus());
        hashMap.put("fileserver",thirdAppApplyDto.getFileserver());
        hashMap.put("server_accountid",thirdAppApplyDto.getTargetaccountid());
        hashMap.put("phone",thirdAppApplyDto.getPhone());

        String targeturl = thirdAppApplyDto.getTargeturl();
        if(StringUtils.isNotBlank(targeturl)){
            char c = targeturl.charAt(targeturl.length() - 1);
            if(c != '/'){
                targeturl += "/";
            }
            hashMap.put("server_url",targeturl);
        }
        hashMap.put("tenantid",thirdAppApplyDto.getTenantid());
        hashMap.put("accountid",thirdAppApplyDto.getAccountid());


        return hashMap;
    }

    /**
     * Posts peimitCode, permitGroupId and productType to the app-list endpoint and returns the
     * response's "data" array as maps. A null response or any exception gives an empty list.
     */
    public static List<Map> getProcessList(@NotNull String peimitCode,@NotNull String permitGroupId,
                                           @NotNull String productType){

        Map<String, String> apply = getSourceInfo();
        if(apply == null){
            return null;
        }
        List<Map> result = new ArrayList<>();
        Map<String, String> header = new HashMap<>();
        Map<String, Object> body = new HashMap<>();
        // The nonce and timestamp go into both the headers and the signature, so each pair must be
        // created once per request and shared by both.
        String signatureNonce = UUID.randomUUID().toString();
        String timestamp = DateUtil.convertToStr("yyyy-MM-dd HH:mm:ss", new Date());
        log.info("timestamp："+timestamp);
        getHeader(header,apply,signatureNonce,timestamp);

        body.put("peimitCode", peimitCode);
        body.put("permitGroupId", permitGroupId);
        body.put("productType", productType);

        // The serialized params string is exactly what gets signed and exactly what gets sent;
        // rebuilding it after signing could change key order and break the signature.
        JSONObject object = (JSONObject)JSON.toJSON(body);
        String params = object.toString();
        String signature = getSignature(apply,apply.get("publickey"),params,timestamp,signatureNonce);

        // The signature is added last because it depends on the finished body and on the header
        // values chosen above.
        header.put("signature", signature);

        String response = "";
        try{
            String url = apply.get("server_url") + getAppListUrl;
            log.info("资源云请求地址" + url);
            response = HttpClientOpenUtils.postjson(url,header,params);
            log.info("getProcessList请求返回response" + response);
            // If "data" is missing, getJSONArray yields null and toJavaList throws; the catch
            // below logs it and result stays the empty list.
            if(response != null){
                JSONObject resultObj = JSON.parseObject(response);
                result = resultObj.getJSONArray("data").toJavaList(Map.class);
            }
        }catch (Exception e){
            log.error(e.getMessage());
        }

        return result;
    }

    /**
     * Same signed-post pattern as getProcessList, with a body of just {"id": id}, sent to the
     * all-edition endpoint. Failures leave an empty list.
     */
    public static List<Map> getAllEdition(@NotNull long id){

        Map<String, String> apply = getSourceInfo();
        if(apply == null){
            return null;
        }
        List<Map> result = new ArrayList<>();
        Map<String, String> header = new HashMap<>();
        Map<String, Object> body = new HashMap<>();
        String signatureNonce = UUID.randomUUID().toString();
        String timestamp = DateUtil.convertToStr("yyyy-MM-dd HH:mm:ss", new Date());
        getHeader(header,apply,signatureNonce,timestamp);

        body.put("id", id);

        JSONObject object = (JSONObject)JSON.toJSON(body);
        String params = object.toString();
        String signature = getSignature(apply,apply.get("publickey"),params,timestamp,signatureNonce);

        header.put("signature", signature);

        String response = "";
        try{
            String url = apply.get("server_url") + getAllEditionUrl;
            log.info("资源云应用版本请求id" + id);
            log.info("资源云应用版本请求地址" + url);
            response = HttpClientOpenUtils.postjson(url,header,params);
            log.info("资源云应用版本请求结果" + response);
            if(response != null){
                JSONObject resultObj = JSON.parseObject(response);
                result = resultObj.getJSONArray("data").toJavaList(Map.class);
            }
        }catch (Exception e){
            log.error(e.getMessage());
        }

        return result;
    }

    /**
     * Asks for the package file URL of one edition of an app. Returns the "data" field as a
     * string: "" when the response is null or the call fails, and null when "data" is absent.
     */
    public static String getEditionIpkgFileUrl(@NotNull long appId, @NotNull long editionId){

        Map<String, String> apply = getSourceInfo();
        if(apply == null){
            return null;
        }
        String result = "";
        Map<String, String> header = new HashMap<>();
        Map<String, Object> body = new HashMap<>();
        String signatureNonce = UUID.randomUUID().toString();
        String timestamp = DateUtil.convertToStr("yyyy-MM-dd HH:mm:ss", new Date());
        getHeader(header,apply,signatureNonce,timestamp);

        body.put("appId", appId);
        body.put("editionId", editionId);

        JSONObject object = (JSONObject)JSON.toJSON(body);
        String params = object.toString();
        String signature = getSignature(apply,apply.get("publickey"),params,timestamp,signatureNonce);

        header.put("signature", signature);

        String response = "";
        try{
            String url = apply.get("server_url") + getEditionIpkgFileUrl;
            log.info("资源云ipkg文件请求appId" + appId + "editionId" + editionId);
            log.info("资源云ipkg文件请求地址" + url);
            response = HttpClientOpenUtils.postjson(url,header,params);
            log.info("资源云ipkg文件请求结果" + response);
            if(response != null){
                JSONObject resultObj = JSON.parseObject(response);
                result = resultObj.getString("data");
            }
        }catch (Exception e){
            log.error(e.getMessage());
        }

        return result;
    }

    /**
     * Endpoint paths are relative and are appended to server_url, which getSourceInfo has already
     * ended with '/'.
     */
    private static String getAppListUrl = "kapi/v2/kdec/kdec_rpac_resource/basic/getAppList";

    private static String getAllEditionUrl = "kapi/v2/kdec/kdec_rpac_resource/basic/getAllEdition";

    private static String getEditionIpkgFileUrl = "kapi/v2/kdec/kdec_rpac_resource/basic/getEditionIpkgFileUrl";

    /**
     * Fills the caller's map in place; the caller adds "signature" afterwards. The app number is
     * sent as both appId and user, and accountId uses the remote account id, not the local one.
     */
    private static void getHeader(Map<String, String> header,Map<String, String> apply,String signatureNonce,String timestamp){

        header.put("appId", apply.get("number"));
        header.put("timestamp", timestamp);
        header.put("signatureNonce", signatureNonce);
        header.put("user", apply.get("number"));
        header.put("usertype", "UserName");
        header.put("accountId", apply.get("server_accountid"));
        header.put("Content-Type", "application/json");
        header.put("Accept", "*/*");
        header.put("Connection", "Keep-Alive");
        header.put("User-agent",
                "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");

    }

    /**
     * The parameter named signature is the signing key; callers pass the registration's public
     * key. The signed payload is the body, timestamp, nonce, auth type "2", app number "RPA_APP"
     * and the local "accountid". The server presumably rebuilds the same payload to check the
     * signature, so changing any of these fields breaks verification.
     */
    private static String getSignature(Map<String, String> apply,String signature,String content,String timestamp,String uuid){
        SignInfoDto signInfo = new SignInfoDto();

        signInfo.setContent(content);
        signInfo.setDateTime(timestamp);
        signInfo.setSignatureNonce(uuid);
        signInfo.setAuthType("2");
        signInfo.setThirdAppNumber("RPA_APP");
        signInfo.setAccountId(apply.get("accountid"));

        ApiSecurityService apiSecurityService = ApiSecurityFactory.getApiSecurityService();

        String encyptString = apiSecurityService.signingBySha256(signature, signInfo);
        return encyptString;
    }

    /**
     * Token endpoints used only by getFileInputStream, also relative to server_url.
     */
    private static String getAppTokenUrl = "api/getAppToken.do";

    private static String getAccessTokenUrl = "api/login.do";

    /**
     * Downloads a package file in three steps. First it posts the app secret to get
     * data.app_token, then logs in with that token to get data.access_token, then opens the file
     * URL with the access token attached. A blank response or a false status at either step
     * returns null, and exceptions are printed and return null. The caller owns the returned
     * stream and must close it.
     */
    public static InputStream getFileInputStream(String ipkgFileUrl){

        Map<String, String> apply = getSourceInfo();
        // getSourceInfo throws rather than returning null, so this check only catches an empty
        // map.
        if(MapUtils.isEmpty(apply)){
            return null;
        }
        InputStream inputStream = null;
        try{
            String appTokenUrl = apply.get("server_url") + getAppTokenUrl;
            log.info("获取URL" + appTokenUrl);
            Map<String, String> header = new HashMap<>();
            // The same header map is reused for both token requests.
            header.put("Content-Type", "text/plain");
            header.put("Accept", "*/*");
            header.put("Accept-Encoding", "gzip, deflate, br");
            header.put("Connection", "keep-alive");
            Map<String, Object> appTokenReqBody = new HashMap<>();
            appTokenReqBody.put("appId", apply.get("number"));
            appTokenReqBody.put("appSecret", apply.get("accesstoken"));
            appTokenReqBody.put("accountId", apply.get("server_accountid"));
            appTokenReqBody.put("language", "zh_CN");

            JSONObject appTokenBodyJsonObj = (JSONObject) JSON.toJSON(appTokenReqBody);
            String appTokenParams = appTokenBodyJsonObj.toString();

            String appTokenResponse = HttpClientOpenUtils.postjson(appTokenUrl, header, appTokenParams);

            if(StringUtils.isBlank(appTokenResponse)){
                return null;
            }

            JSONObject appTokenJSONObj = JSON.parseObject(appTokenResponse);
            Boolean status = appTokenJSONObj.getBoolean("status");
            // A missing "status" key makes getBoolean return null; unboxing it then throws, the
            // catch below handles it, and the method returns null.
            if(!status){
                return null;
            }
            JSONObject appTokenData = appTokenJSONObj.getJSONObject("data");
            String appToken = appTokenData.getString("app_token");


            // The login request identifies the user by the app number with usertype "UserName" and
            // logintype "2", using the app token from the first step.
            String accessTokenUrl = apply.get("server_url") + getAccessTokenUrl;
            log.info("获取URL2");
            Map<String, Object> accessBody = new HashMap<>();
            accessBody.put("user", apply.get("number"));
            accessBody.put("usertype", "UserName");
            accessBody.put("apptoken", appToken);
            accessBody.put("accountId", apply.get("server_accountid"));
            accessBody.put("logintype", "2");

            JSONObject accessObj = (JSONObject) JSON.toJSON(accessBody);
            String accessParams = accessObj.toString();

            String accessTokenResponse = HttpClientOpenUtils.postjson(accessTokenUrl, header, accessParams);
            log.info("获取结果3");

            if(StringUtils.isBlank(accessTokenResponse)){
                return null;
            }

            JSONObject accessTokenJSONObj = JSON.parseObject(accessTokenResponse);
            Boolean accessTokenRespStatus = accessTokenJSONObj.getBoolean("status");

            if(!accessTokenRespStatus){
                return null;
            }
            JSONObject accessTokenData = accessTokenJSONObj.getJSONObject("data");
            String accessToken = accessTokenData.getString("access_token");

            log.info("携带tk请求ipkg地址"+ipkgFileUrl);

            URL path = new URL(ipkgFileUrl + "&access_token=" + accessToken);
            // 获取文件URL连接
            HttpURLConnection conn = (HttpURLConnection) path.openConnection();

            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.9");
            conn.setRequestProperty("Content-Type","application/json");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("User-agent",
                    "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");
            // No request body is written; getInputStream sends the POST and returns the response
            // body stream.
            conn.setDoOutput(true);
            conn.setDoInput(true);
            inputStream = conn.getInputStream();
            // available() only counts bytes readable without blocking, so the logged number can be
            // smaller than the file.
            log.info("请求Ipkg后拿到的流的大小：" + inputStream.available());

        }catch (Exception e){
            e.printStackTrace();
        }

        return inputStream;
    }

    /**
     * Runs the one-time setup for app synchronization, controlled by the "app_synchronize" row of
     * ysq_sys_config. When its ysq_value flag is false, it enables the fixed schedules and jobs,
     * sets the flag to true, saves it, and then runs AppUpdateTask in the calling thread. Later
     * calls do nothing while the flag stays true.
     */
    public static void startSchedule(){
        QFilter statusFilter = new QFilter("ysq_key", "=", "app_synchronize");
        DynamicObject config = BusinessDataServiceHelper.loadSingle("ysq_sys_config", YsqSysConfigConstant.selAllFileds(),new QFilter[]{statusFilter});
        // 未启用时才启用调度并同步
        if(!config.getBoolean("ysq_value")){
            ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
            String ids = "2YAHW11H34LR"; //Schedule id
            String jobIds = "2YAE7Y8O=8VF"; //Job id
            // Both id strings are split on commas, so more schedules or jobs can be listed in the
            // same string; each one is enabled in turn.
            String[] idList = ids.split(",");
            String[] jobIdList = jobIds.split(",");
            for (String id : idList) {
                scheduleManager.enableSchedule(id);
            }
            for (String id : jobIdList) {
                scheduleManager.enableJob(id);
            }
            // The flag is saved before the sync runs, so an exception thrown by AppUpdateTask does
            // not cause the schedules to be enabled again on the next call.
            config.set("ysq_value", "true");
            SaveServiceHelper.save(new DynamicObject[]{config});
            //同步数据
            new AppUpdateTask().doTask();

        }
    }


}
