/* Stand-in of the platform: hears files uploaded to, and removed from, an attachment panel. */
package kd.bos.form.control.events;

public interface UploadListener {
    void upload(UploadEvent evt);

    void afterUpload(UploadEvent evt);

    void remove(UploadEvent evt);
}
