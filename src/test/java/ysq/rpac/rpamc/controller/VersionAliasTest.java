/*
 * Tests two HTTP endpoints through Api: the version check, which compares the requested version
 * with the platform version row in ysq_sys_config, and the robot alias update. The alias update
 * finds the robot by the token header. Business answers sit in a "data" object holding code, msg
 * and result. A request refused by the permission check instead carries a top-level errorCode.
 */
package ysq.rpac.rpamc.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ysq.rpac.rpamc.Api;
import ysq.rpac.rpamc.common.cache.RobotCache;

class VersionAliasTest {

    @BeforeEach
    void load() {
        // Runs before each test, so each one starts from the data that Api.reset() sets up. A test
        // may therefore delete config rows or clear permissions without breaking the others.
        Api.reset();
    }

    @Test
    void platformVersionIsActivated() {
        // A version equal to the platform's configured one answers code 0 and activated true.
        JSONObject data = Api.get("/ver/ver/activated?version=2.3.0").getJSONObject("data");
        assertEquals(0, data.getIntValue("code"));
        assertTrue(data.getJSONObject("result").getBooleanValue("activated"));
    }

    @Test
    void versionFailures() {
        // A version that differs from the configured one answers code -1, msg "版本不一致" and
        // activated false.
        JSONObject other = Api.get("/ver/ver/activated?version=2.2.9").getJSONObject("data");
        assertEquals(-1, other.getIntValue("code"));
        assertEquals("版本不一致", other.getString("msg"));
        assertFalse(other.getJSONObject("result").getBooleanValue("activated"));
        // An empty version parameter fails with the empty-parameter message before any comparison.
        assertEquals("ver参数不能为空", Api.get("/ver/ver/activated?version=").getJSONObject("data").getString("msg"));
        // This must come after the checks above, because it deletes the ysq_platform_version row
        // they depend on. The matching version 2.3.0 then fails too, which shows the configured
        // value is read on each request.
        DeleteServiceHelper.delete("ysq_sys_config", new QFilter[]{new QFilter("ysq_key", "=", "ysq_platform_version")});
        JSONObject noConfig = Api.get("/ver/ver/activated?version=2.3.0").getJSONObject("data");
        assertEquals(-1, noConfig.getIntValue("code"));
        assertTrue(noConfig.getString("msg").startsWith("平台预置version失败"));
    }

    @Test
    void aliasChangesInStoreAndCache() {
        // The robot is chosen by the token in the CommToken header. The new alias must show both
        // in stored agent row 12 and in the RobotCache entry for that token.
        JSONObject data = Api.get("/alias/alias/update?alias=line-7", "CommToken", "tok-robot-01").getJSONObject("data");
        assertEquals(0, data.getIntValue("code"));
        assertEquals("line-7", BusinessDataServiceHelper.loadSingle(12L, "ysq_rpa_agent").getString("ysq_agent_alias"));
        assertEquals("line-7", RobotCache.getInstance().get("tok-robot-01").getAgentAlias());
    }

    @Test
    void aliasFailures() {
        assertEquals("别名不能为空", Api.get("/alias/alias/update?alias=", "commtoken", "tok-robot-01").getJSONObject("data").getString("msg"));
        String longAlias = StringUtils.repeat('a', 101);
        // A 101-character alias is rejected with code 1.
        assertEquals(1, Api.get("/alias/alias/update?alias=" + longAlias, "commtoken", "tok-robot-01").getJSONObject("data").getIntValue("code"));
        // A token that matches no robot also answers code 1.
        JSONObject unknown = Api.get("/alias/alias/update?alias=x", "commtoken", "no-such-token").getJSONObject("data");
        assertEquals(1, unknown.getIntValue("code"));
        // None of the failed calls above changed row 12, which still holds its original alias.
        assertEquals("robot-01", BusinessDataServiceHelper.loadSingle(12L, "ysq_rpa_agent").getString("ysq_agent_alias"));
    }

    @Test
    void userWithoutApiPermissionIsRefused() {
        // With no permissions granted, both endpoints answer errorCode "-3" at the top level
        // instead of a data object.
        PermissionServiceHelper.granted().clear();
        assertEquals("-3", Api.get("/ver/ver/activated?version=2.3.0").getString("errorCode"));
        assertEquals("-3", Api.get("/alias/alias/update?alias=x", "commtoken", "tok-robot-01").getString("errorCode"));
    }
}
