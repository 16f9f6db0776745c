/*
 * Manages queue items in ysq_queue_item for an agent: add, pop, update, delete and a paged list.
 * Every read and write is narrowed by the org filter built from the agent, and find loads all
 * matching rows, sorts them newest first in memory and leaves paging to the caller. Pop, update
 * and delete synchronise on the class, so within one JVM they run one at a time, and every method
 * needs a non-null agent.
 */
package ysq.rpac.rpamc.common.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.enums.ItemQueueStatusEnums;
import ysq.rpac.rpamc.common.enums.ResultStatusEnums;
import ysq.rpac.rpamc.common.model.CdaAgentVO;
import ysq.rpac.rpamc.common.model.ISearchApiResultVO;
import ysq.rpac.rpamc.common.model.ISearchCustomApiResultVO;
import ysq.rpac.rpamc.common.model.queueItems.AddQueueItemVO;
import ysq.rpac.rpamc.common.model.queueItems.DeleteQueueItemVO;
import ysq.rpac.rpamc.common.model.queueItems.QueueItemQueryVO;
import ysq.rpac.rpamc.common.model.queueItems.UpdateQueueItemVO;

/**
 * 数据项服务（ysq_queue_item）：只处理调用方组织（agent.getOrgFid()）的数据项，失败抛出 KDException
 */
public class QueueItemServiceHelper {
    private static final String ENTITY = "ysq_queue_item";
    /**
     * The load selects only these fields and toMap reads them, so a field added to toMap must also
     * be added here.
     */
    private static final String FIELDS = "id,ysq_queue_name,ysq_content,ysq_status,ysq_remark,ysq_job_no,ysq_proc_code,"
            + "ysq_agent_alias,ysq_org_id,ysq_create_time,ysq_modify_time";

    public static ISearchCustomApiResultVO addQueueItem(AddQueueItemVO vo, CdaAgentVO agent) {
        // A null request fails with the queue name error before any content check.
        if (vo == null || StringUtils.isBlank(vo.getQueueName())) {
            throw ResultStatusEnums.RPA_QUEUE_NAME_EMPTY.toException();
        }
        if (StringUtils.isBlank(vo.getContent())) {
            throw ResultStatusEnums.RPA_QUEUE_CONTENT_EMPTY.toException();
        }
        DynamicObject item = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        item.set("ysq_queue_name", vo.getQueueName());
        item.set("ysq_content", vo.getContent());
        // New items start as NEW, code "0", which is the only status popQueueItem looks for.
        item.set("ysq_status", ItemQueueStatusEnums.NEW.getCode());
        item.set("ysq_org_id", agent.getOrgFid());
        item.set("ysq_agent_alias", agent.getAgentAlias());
        item.set("ysq_create_time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{item});
        // The result is the primary key the save gave the new row.
        return ISearchCustomApiResultVO.success(item.getPkValue());
    }

    /** 取出队列中最早的新数据项并置为处理中；同步执行，两次取出不会得到同一项 */
    public static synchronized ISearchCustomApiResultVO popQueueItem(String queueName, CdaAgentVO agent, String jobNo,
            String procCode) {
        // A blank queue name adds no name filter in find, so the pop then takes from any queue of
        // the agent's org.
        List<DynamicObject> items = find(agent, queueName, ItemQueueStatusEnums.NEW.getCode());
        if (items.isEmpty()) {
            throw ResultStatusEnums.RPA_QUEUE_EMPTY.toException();
        }
        // find sorts newest first, so the last element is the oldest: of items created at 10:00
        // and 10:05 this picks the 10:00 one.
        DynamicObject item = items.get(items.size() - 1);
        // Marking the item RUNNING keeps the next pop, which sees only NEW items, from taking it
        // again.
        item.set("ysq_status", ItemQueueStatusEnums.RUNNING.getCode());
        item.set("ysq_job_no", jobNo);
        item.set("ysq_proc_code", procCode);
        item.set("ysq_agent_alias", agent.getAgentAlias());
        item.set("ysq_modify_time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{item});
        return ISearchCustomApiResultVO.success(toMap(item));
    }

    public static synchronized ISearchCustomApiResultVO updateQueueItem(UpdateQueueItemVO vo, CdaAgentVO agent) {
        DynamicObject item = BusinessDataServiceHelper.loadSingle(ENTITY, FIELDS,
                new QFilter[]{new QFilter("id", "=", vo.getId()), org(agent)});
        if (item == null) {
            throw ResultStatusEnums.RPA_QUEUE_ITEM_NOEXIST.toException();
        }
        // Accepts only "0" to "3", so a null status or "4" fails; this runs after the existence
        // check, so a missing item reports not found even with a bad status.
        if (Arrays.stream(ItemQueueStatusEnums.values()).noneMatch(s -> s.getCode().equals(vo.getStatus()))) {
            throw ResultStatusEnums.RPA_QUEUE_STATUS_ERROR.toException();
        }
        item.set("ysq_status", vo.getStatus());
        item.set("ysq_remark", vo.getRemark());
        item.set("ysq_modify_time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{item});
        return ISearchCustomApiResultVO.success(toMap(item));
    }

    public static synchronized ISearchCustomApiResultVO deleteQueueItem(DeleteQueueItemVO vo, CdaAgentVO agent) {
        if (vo.getIds() == null || vo.getIds().isEmpty()) {
            throw ResultStatusEnums.RPA_QUEUE_IDS_EMPTY.toException();
        }
        // Only ids of the agent's org are deleted; the count can fall below the number of ids
        // without error, and the call fails only when it is zero.
        int deleted = DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("id", "in", vo.getIds()), org(agent)});
        if (deleted == 0) {
            throw ResultStatusEnums.RPA_QUEUE_ITEM_NOEXIST.toException();
        }
        return ISearchCustomApiResultVO.success(deleted);
    }

    /** 按队列名、状态（为空不限）查询，最新的在前，页码从 1 开始，每页默认 15 条 */
    public static ISearchApiResultVO listQueueItem(QueueItemQueryVO query, CdaAgentVO agent) {
        List<DynamicObject> items = find(agent, query.getQueueName(), query.getStatus());
        // Page is 1-based: page 3 with size 10 skips 20 rows and returns rows 21 to 30.
        int page = query.getPage() == null || query.getPage() < 1 ? 1 : query.getPage();
        int size = query.getSize() == null || query.getSize() < 1 ? 15 : query.getSize();
        List<Map<String, Object>> rows = items.stream().skip((long) (page - 1) * size).limit(size)
                .map(QueueItemServiceHelper::toMap).collect(Collectors.toList());
        // total counts every matching item, not just the rows on this page.
        return ISearchApiResultVO.success(rows, items.size());
    }

    /** 调用方组织的数据项，最新的在前 */
    private static List<DynamicObject> find(CdaAgentVO agent, String queueName, String status) {
        List<QFilter> filters = new ArrayList<>();
        // The org filter is added first on every path, so this lookup never reaches items of
        // another org.
        filters.add(org(agent));
        if (StringUtils.isNotBlank(queueName)) {
            filters.add(new QFilter("ysq_queue_name", "=", queueName));
        }
        if (StringUtils.isNotBlank(status)) {
            filters.add(new QFilter("ysq_status", "=", status));
        }
        List<DynamicObject> items = new ArrayList<>(Arrays.asList(
                BusinessDataServiceHelper.load(ENTITY, FIELDS, filters.toArray(new QFilter[0]))));
        // Newest create time first; rows created at the same time put the larger id first.
        items.sort(Comparator.comparing((DynamicObject o) -> o.getDate("ysq_create_time"))
                .thenComparing(o -> o.getLong("id")).reversed());
        return items;
    }

    private static QFilter org(CdaAgentVO agent) {
        // Uses the agent's org id, so a null agent throws here.
        return new QFilter("ysq_org_id", "=", agent.getOrgFid());
    }

    private static Map<String, Object> toMap(DynamicObject item) {
        // LinkedHashMap keeps the keys in the order they are put.
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", item.getLong("id"));
        row.put("queueName", item.getString("ysq_queue_name"));
        row.put("content", item.getString("ysq_content"));
        row.put("status", item.getString("ysq_status"));
        row.put("remark", item.getString("ysq_remark"));
        row.put("jobNo", item.getString("ysq_job_no"));
        row.put("procCode", item.getString("ysq_proc_code"));
        row.put("agentAlias", item.getString("ysq_agent_alias"));
        row.put("createTime", item.getDate("ysq_create_time"));
        row.put("modifyTime", item.getDate("ysq_modify_time"));
        return row;
    }
}
