/*
 * Checks license validation and agent unbinding through the runner's API, seeding the Redis status
 * change list by hand to show that queued changes are applied before each endpoint answers. Setup
 * reloads the example data and empties the list, so tests share no queued state.
 */
package ysq.rpac.rpamc.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ysq.rpac.rpamc.Api;
import ysq.rpac.rpamc.common.cache.RedisCache;
import ysq.rpac.rpamc.common.cache.RobotCache;
import ysq.rpac.rpamc.common.enums.RedisKeyItemsEnums;
import ysq.rpac.rpamc.common.servicehelper.AgentServiceHelper;
import ysq.rpac.rpamc.common.status.agent.model.AgentChangeBean;

class LicenseUnbindTest {
    private static final String KEY = RedisKeyItemsEnums.ROBOT_STATUS_MODIFY_H.getKey();
    private static final String VALIDATE = "/standardRobot/std-robot/license/validate";
    private static final String UNBIND = "/standardRobot/std-robot/agent/unbind";
    private final RedisCache redis = RedisCache.getInstance();

    @BeforeEach
    void load() {
        Api.reset();
        // Popping until null clears beans left by earlier tests, so the empty loop body is enough.
        while (redis.pop(KEY, AgentChangeBean.class) != null) {
        }
    }

    private void push(long agentId, String status, int failedTimes) {
        // Raw JSON lets a test preset failedTimes; lastHeartTime is epoch milliseconds, read back
        // as a Date.
        redis.rightPush(KEY, "{\"agentId\":" + agentId + ",\"lastHeartTime\":1700000000000,\"dataStatus\":\"" + status
                + "\",\"failedTimes\":" + failedTimes + "}");
    }

    private JSONObject data(String target) {
        return Api.get(target).getJSONObject("data");
    }

    @Test
    void validateRefusesAfterQueuedChangesApplied() {
        // Agent 12 is the example robot whose comm token is tok-robot-01, so its row, its cached
        // robot and the empty list all show the change applied.
        push(12, "3", 0);
        JSONObject data = data(VALIDATE);
        assertEquals(1, data.getIntValue("code"));
        assertEquals("无可用许可，请联系您的管理员。", data.getString("msg"));
        DynamicObject agent = BusinessDataServiceHelper.loadSingle(12L, "ysq_rpa_agent");
        assertEquals("3", agent.getString("ysq_data_status"));
        assertEquals(new Date(1700000000000L), agent.getDate("ysq_last_heart_time"));
        assertEquals("3", RobotCache.getInstance().get("tok-robot-01").getDataStatus());
        assertEquals(0, redis.size(KEY));
    }

    @Test
    void unbindDeletesAgentAndToken() {
        // Api.reset drops cached robots, so the token is looked up before unbinding; afterwards no
        // cached robot may remain for it.
        AgentServiceHelper.checkCommonToken("tok-robot-01");
        assertEquals(0, data(UNBIND + "?agentId=12").getIntValue("code"));
        assertThrows(IllegalStateException.class, () -> BusinessDataServiceHelper.loadSingle(12L, "ysq_rpa_agent"));
        assertNull(RobotCache.getInstance().get("tok-robot-01"));
    }

    @Test
    void unbindFailuresKeepAgent() {
        assertEquals("参数机器人id为空", data(UNBIND).getString("msg"));
        assertEquals("解绑失败,不存在此终端", data(UNBIND + "?agentId=599").getString("msg"));
        // The queued status 2 is applied during the unbind call, which then refuses a running
        // terminal and leaves the row in place.
        push(12, "2", 0);
        JSONObject running = data(UNBIND + "?agentId=12");
        assertEquals(1, running.getIntValue("code"));
        assertEquals("解绑失败,此终端正在运行中", running.getString("msg"));
        assertEquals("2", BusinessDataServiceHelper.loadSingle(12L, "ysq_rpa_agent").getString("ysq_data_status"));
    }

    @Test
    void failedBeanRequeuedThenDropped() {
        // Agent 599 does not exist, so apply fails: 9 rises to 10, and the bean is requeued and
        // popped here with 10. Pushed again with 10, it rises to 11 and is dropped, leaving the
        // list empty.
        push(599, "2", 9);
        data(VALIDATE);
        assertEquals(10, redis.pop(KEY, AgentChangeBean.class).getFailedTimes());
        push(599, "2", 10);
        data(VALIDATE);
        assertNull(redis.pop(KEY, AgentChangeBean.class));
    }
}
