/* Stand-in of the platform: hears an attachment being marked. */
package kd.bos.form.control.events;

public interface AttachmentMarkListener {
    void mark(AttachmentMarkEvent evt);
}
