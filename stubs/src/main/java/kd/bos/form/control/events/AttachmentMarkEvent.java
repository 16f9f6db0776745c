/* Stand-in of the platform: an attachment of a panel is marked. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class AttachmentMarkEvent extends EventObject {
    public AttachmentMarkEvent(Object source) {
        super(source);
    }
}
