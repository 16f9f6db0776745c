/*
 * Answers whether a robot client's version matches the platform version returned by
 * YsqClientDownloadUrlConstant.getStudioVer(). Apart from the permission failure, every outcome is
 * wrapped in CustomApiResult.success. The real outcome is in the inner result: its code is 0 for a
 * match and -1 otherwise, alongside a message and a map whose single activated entry holds the
 * boolean answer.
 */
package ysq.rpac.rpamc.controller.config;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import ysq.rpac.rpamc.common.constant.YsqClientDownloadUrlConstant;
import ysq.rpac.rpamc.common.constant.YsqSysConfigConstant;
import ysq.rpac.rpamc.common.model.ISearchCustomApiResultVO;
import ysq.rpac.rpamc.common.utils.UserUtils;

@ApiController(value = "/ver", desc = "服务器版本校验")
public class VersionController {
    /**
     * Config key named in the ERROR_DB message.
     */
    private static final String PLATFORM_VERSION_KEY="ysq_platform_version";
    private static Log log = LogFactory.getLog(VersionController.class);
    private static final String ERROR_VER_PARAM="ver参数不能为空";
    private static final String ERROR_DB="平台预置version失败,key为ysq_platform_version";
    @ApiGetMapping(value = "/ver/activated", desc = "平台版本校验")
    public CustomApiResult<ISearchCustomApiResultVO> versionActivated(@ApiParam("机器人版本") String version){
        if (!UserUtils.validApiPermission()) {
            return CustomApiResult.fail("-3", ResManager.loadKDString(
                    "该用户没有使用RPA接口的权限，请联系系统管理员", "VersionController", "rpac-rpacp-webapi"));
        }
        // Each branch puts exactly one activated entry into this map before returning it as the
        // result payload.
        Map<String, Boolean> res=new HashMap<>();
        if (version!=null && !version.isEmpty()){
            String value= YsqClientDownloadUrlConstant.getStudioVer();
            // A null or empty platform version is reported with ERROR_DB as a configuration
            // problem rather than as a version mismatch.
            if (value==null || value.isEmpty()){
                ISearchCustomApiResultVO result = new ISearchCustomApiResultVO();
                res.put("activated",false);
                result.setResult(res);
                result.setCode(-1);
                result.setMsg(ERROR_DB);
                return CustomApiResult.success(result);
            }
            // Both sides are trimmed before an exact, case-sensitive comparison, so " 1.2 "
            // matches "1.2" but "1.2.0" does not.
            if (!version.trim().equals(value.trim())){
                ISearchCustomApiResultVO result = new ISearchCustomApiResultVO();
                res.put("activated",false);
                result.setResult(res);
                result.setCode(-1);
                result.setMsg("版本不一致");
                return CustomApiResult.success(result);
            }else {
                ISearchCustomApiResultVO result = new ISearchCustomApiResultVO();
                res.put("activated",true);
                result.setResult(res);
                result.setCode(0);
                result.setMsg("ver与平台版本一致");
                return CustomApiResult.success(result);
            }
        }else {
            // A null or empty version parameter never reaches the platform lookup and is answered
            // with ERROR_VER_PARAM.
            ISearchCustomApiResultVO result = new ISearchCustomApiResultVO();
            res.put("activated",false);
            result.setResult(res);
            result.setCode(-1);
            result.setMsg(ERROR_VER_PARAM);
            return CustomApiResult.success(result);
        }
    }
    /**
     * Loads the single ysq_sys_config row whose ysq_key equals the given key, reading the fields
     * listed by YsqSysConfigConstant.selAllFileds().
     */
    private DynamicObject findConfigByVersion(String key){
        QFilter keyFilter=new QFilter("ysq_key","=",key);
        return BusinessDataServiceHelper.loadSingle(
                "ysq_sys_config",
                YsqSysConfigConstant.selAllFileds(),
                new QFilter[]{keyFilter}
        );
    }
}
