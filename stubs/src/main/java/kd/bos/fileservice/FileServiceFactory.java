/* Stand-in of the platform: hands out the one attachment file service. */
package kd.bos.fileservice;

public class FileServiceFactory {
    private static final FileService ATTACHMENT = new FileService();

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }
}
