/*
 * Walks the /queue/item routes through the runner, posting as a plain user or, with the commtoken
 * header, as the example robot tok-robot-01. Bodies are written in relaxed JSON with single
 * quotes, which fastjson parses before they are posted. Each check reads the data object of the
 * reply.
 */
package ysq.rpac.rpamc.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ysq.rpac.rpamc.Api;
import ysq.rpac.rpamc.common.model.BaseVO;

class QueueItemTest {
    private static final String ROBOT = "tok-robot-01";

    @BeforeEach
    void load() {
        Api.reset();
    }

    private static JSONObject post(String route, String body, String... headers) {
        return Api.post("/queue/item/" + route, JSON.parseObject(body), headers).getJSONObject("data");
    }

    private static JSONObject pop(String query, String... headers) {
        return Api.get("/queue/item/popQueueItem?" + query, headers).getJSONObject("data");
    }

    @Test
    void itemGoesThroughItsLife() {
        // The robot adds an item to the invoices queue, which already holds example item 301.
        long id = post("addQueueItem", "{queueName:'invoices',content:'c1'}", "commtoken", ROBOT).getLongValue("result");
        // The older example item comes out first, marked status 1 and stamped with the popping job
        // number.
        JSONObject first = pop("queueName=invoices&jobNo=JOB-0001&procCode=PROC_INVOICE").getJSONObject("result");
        assertEquals(301, first.getLongValue("id"));
        assertEquals("1", first.getString("status"));
        assertEquals("JOB-0001", first.getString("jobNo"));
        // A robot pop records the robot's alias on the item.
        JSONObject second = pop("queueName=invoices&jobNo=JOB-0002", "commtoken", ROBOT).getJSONObject("result");
        assertEquals(id, second.getLongValue("id"));
        assertEquals("robot-01", second.getString("agentAlias"));
        // Code 3003 once both items have been taken.
        assertEquals(3003, pop("queueName=invoices").getIntValue("code"));
        assertEquals(0, post("updateQueueItem", "{id:" + id + ",status:'2',remark:'done'}", "commtoken", ROBOT).getIntValue("code"));
        // Status succ is expected to match the one item updated to status 2.
        JSONObject succ = post("listQueueItem", "{status:'succ'}");
        assertEquals(1, succ.getLongValue("total"));
        assertEquals("done", succ.getJSONArray("result").getJSONObject(0).getString("remark"));
        // Deleting answers with how many ids were removed.
        assertEquals(2, post("deleteQueueItem", "{ids:[301," + id + "]}").getIntValue("result"));
        assertEquals(0, post("listQueueItem", "{}", "commtoken", ROBOT).getLongValue("total"));
    }

    @Test
    void failures() {
        for (String route : new String[]{"addQueueItem", "updateQueueItem", "deleteQueueItem", "listQueueItem"}) {
            // An unknown token gets the robot-not-found message on every route, even with an empty
            // body.
            assertEquals(BaseVO.ROBOTNONE, post(route, "{}", "commtoken", "no-such").getString("msg"));
        }
        assertEquals(BaseVO.ROBOTNONE, pop("queueName=invoices", "commtoken", "no-such").getString("msg"));
        // Whitespace-only content counts as empty.
        assertEquals(3002, post("addQueueItem", "{queueName:'invoices',content:' '}").getIntValue("code"));
        assertEquals(3004, post("updateQueueItem", "{id:399,status:'2'}").getIntValue("code"));
        assertEquals(3005, post("updateQueueItem", "{id:301,status:'9'}").getIntValue("code"));
        assertEquals(3006, post("deleteQueueItem", "{ids:[]}").getIntValue("code"));
        // A missing queueName or jobNo fails the whole request: status is false on the outer
        // reply, not a code in data.
        assertFalse(Api.get("/queue/item/popQueueItem?queueName=a").getBooleanValue("status"));
        assertFalse(Api.get("/queue/item/popQueueItem?jobNo=JOB-0001").getBooleanValue("status"));
    }

    @Test
    void otherOrgsItemsStayHidden() {
        // Item 302 answers 3004, like an unknown id, for both the user and the robot.
        assertEquals(3004, post("updateQueueItem", "{id:302,status:'2'}").getIntValue("code"));
        assertEquals(3004, post("deleteQueueItem", "{ids:[302]}", "commtoken", ROBOT).getIntValue("code"));
        assertEquals(301, pop("queueName=invoices").getJSONObject("result").getLongValue("id"));
        // 301 was just taken by the user and 302 stays hidden, so the robot finds nothing.
        assertEquals(3003, pop("queueName=invoices", "commtoken", ROBOT).getIntValue("code"));
    }

    @Test
    void listIsNewestFirstInPages() {
        for (int i = 1; i <= 16; i++) {
            post("addQueueItem", "{queueName:'bulk',content:'" + i + "'}");
        }
        JSONObject page1 = post("listQueueItem", "{queueName:'bulk'}");
        assertEquals(16, page1.getLongValue("total"));
        // Pages hold 15 items, newest first: page 1 starts with content 16, and page 2 holds the
        // 16th newest, content 1.
        assertEquals(15, page1.getJSONArray("result").size());
        assertEquals("16", page1.getJSONArray("result").getJSONObject(0).getString("content"));
        JSONObject page2 = post("listQueueItem", "{queueName:'bulk',page:2}").getJSONArray("result").getJSONObject(0);
        assertEquals("1", page2.getString("content"));
        // 17 is the 16 new items plus one example item with status 0.
        assertEquals(17, post("listQueueItem", "{status:'0'}").getLongValue("total"));
    }
}
