/* Stand-in of the platform: an attachment panel, its files as maps (name, path, url; id once stored). */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<Map<String, Object>> attachmentData = new ArrayList<>();
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public AttachmentPanel(String key, IFormView view) {
        super(key, view);
    }

    public List<Map<String, Object>> getAttachmentData() {
        return attachmentData;
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public List<UploadListener> getUploadListeners() {
        return uploadListeners;
    }

    /** Nothing marks attachments here. */
    public void addMarkListener(AttachmentMarkListener listener) {
    }
}
