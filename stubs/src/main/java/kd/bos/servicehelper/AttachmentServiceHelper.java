/*
 * Stand-in of the platform: the attachments of records, rows of entity bos_attachment (formId, pk,
 * attachKey, name, path, url). A file lives in the attachment file service under its path, and its
 * url is the runner's download address of that path.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import stubs.Runner;
import stubs.Store;

public class AttachmentServiceHelper {
    private static final String ENTITY = "bos_attachment";

    public static List<Map<String, Object>> getAttachments(String formId, Object pk, String attachKey) {
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (DynamicObject row : Store.find(ENTITY, filters(formId, pk, attachKey))) {
            attachments.add(row.values());
        }
        return attachments;
    }

    /** Binds files of the attachment file service (each map: name, path) to the record. */
    public static void upload(String formId, Object pk, String attachKey, List<Map<String, Object>> attachments) {
        for (Map<String, Object> attachment : attachments) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("formId", formId);
            row.set("pk", pk);
            row.set("attachKey", attachKey);
            row.set("name", attachment.get("name"));
            row.set("path", attachment.get("path"));
            row.set("url", Runner.downloadUrl((String) attachment.get("path")));
            Store.save(row);
        }
    }

    /** Removes every attachment of the record, with its file. */
    public static void remove(String formId, Object pk) {
        QFilter[] filters = filters(formId, pk, null);
        for (DynamicObject row : Store.find(ENTITY, filters)) {
            FileServiceFactory.getAttachmentFileService().delete(row.getString("path"));
        }
        Store.delete(ENTITY, filters);
    }

    private static QFilter[] filters(String formId, Object pk, String attachKey) {
        return new QFilter[]{new QFilter("formId", "=", formId), new QFilter("pk", "=", pk),
                attachKey == null ? null : new QFilter("attachKey", "=", attachKey)};
    }
}
