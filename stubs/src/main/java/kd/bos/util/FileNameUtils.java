/* Stand-in of the platform: where the attachment file service keeps an attachment's file. */
package kd.bos.util;

public class FileNameUtils {

    public static String getAttachmentFileName(String tenantId, String accountId, Object attPk, String fileName) {
        return "/" + tenantId + "/" + accountId + "/attachment/" + attPk + "/" + fileName;
    }
}
