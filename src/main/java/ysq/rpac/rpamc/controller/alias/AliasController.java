/*
 * Lets a robot rename itself through a GET endpoint. After the API permission check and alias
 * validation, the caller is identified by the commtoken request header. The new alias is then
 * written to the stored ysq_rpa_agent record, and the cached agent entry for that token is
 * replaced. Validation and lookup failures come back as a normal result whose data carries code 1
 * and a message, while a missing permission uses CustomApiResult.fail with code "-3".
 */
package ysq.rpac.rpamc.controller.alias;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.service.context.ServiceApiContext;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import ysq.rpac.rpamc.common.cache.RobotCache;
import ysq.rpac.rpamc.common.model.BaseVO;
import ysq.rpac.rpamc.common.model.CdaAgentVO;
import ysq.rpac.rpamc.common.model.ISearchCustomApiResultVO;
import ysq.rpac.rpamc.common.servicehelper.AgentServiceHelper;
import ysq.rpac.rpamc.common.utils.UserUtils;

@ApiController(value = "alias", desc = "更改别名")
public class AliasController {
    /**
     * Header name whose value identifies the calling robot; the same value is the key under which
     * the updated agent is put into robotCache.
     */
    private static final String TOKEN = "commtoken";
    private RobotCache robotCache = RobotCache.getInstance();

    @ApiGetMapping(value = "/alias/update", desc = "更改机器人别名")
    public CustomApiResult<ISearchCustomApiResultVO> updateAlias(@ApiParam("机器人别名") String alias) {
        if (!UserUtils.validApiPermission()) {
            return CustomApiResult.fail("-3", ResManager.loadKDString(
                    "该用户没有使用RPA接口的权限，请联系系统管理员", "AliasController", "rpac-rpacp-webapi"));
        }
        // Only a null or zero-length alias is rejected here; an alias of only spaces passes, since
        // no trimming is done.
        if (alias == null || alias.isEmpty()) {
            CustomApiResult customApiResult = new CustomApiResult();
            customApiResult.setData(ISearchCustomApiResultVO.fail("别名不能为空", 1));
            return customApiResult;
        }
        // The limit is checked against 100 characters, so a 101-character alias is refused.
        if (alias.length() > 100) {
            CustomApiResult customApiResult = new CustomApiResult();
            customApiResult.setData(ISearchCustomApiResultVO.fail("机器人别名长度不能超过128", 1));
            return customApiResult;
        }
        final Map<String, String> requestHeaders = ServiceApiContext.getRequest().getRequestHeaders();//获取请求头
        String token = requestHeaders.get(TOKEN);
        // A null result means the token resolved to no agent, which ends the request with the
        // ROBOTNONE message.
        CdaAgentVO agent = AgentServiceHelper.checkCommonToken(token);
        if (null == agent) {
            CustomApiResult customApiResult = new CustomApiResult();
            customApiResult.setData(ISearchCustomApiResultVO.fail(BaseVO.ROBOTNONE, 1));
            return customApiResult;
        }
        agent.setAgentAlias(alias);
        agent.buildDynamicObject();
        Long fid = agent.getFid();
        // The stored record is loaded by the agent's fid and changed directly, so the save writes
        // the fetched entity with its new ysq_agent_alias value.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(fid, "ysq_rpa_agent");
        dynamicObject.set("ysq_agent_alias", alias);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        // Putting the agent into the cache after the save means the cached entry for this token
        // carries the new alias.
        robotCache.put(token, agent);
        ISearchCustomApiResultVO result = new ISearchCustomApiResultVO();

        result.setCode(0);
        result.setMsg("success");

        CustomApiResult customApiResult = new CustomApiResult();
        customApiResult.setData(result);
        return customApiResult;
    }
}
