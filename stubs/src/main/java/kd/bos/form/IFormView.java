/*
 * Stand-in of the platform: a form's view, its controls and model. Prints its notifications,
 * confirm boxes and opened urls as lines; the save operation saves the data entity and binds the
 * attachment panels' new files to the saved record.
 */
package kd.bos.form;

import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.mvc.bill.BillModel;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class IFormView {
    private final BillModel model;
    private PrintStream out;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private ConfirmCallBackListener confirm;

    public IFormView(BillModel model, PrintStream out) {
        this.model = model;
        this.out = out;
    }

    /** Where the view prints, the console's output of the command being run. */
    public void setOut(PrintStream out) {
        this.out = out;
    }

    public Map<String, Control> controls() {
        return controls;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    public BillModel getModel() {
        return model;
    }

    public void showErrorNotification(String message) {
        out.println("error: " + message);
    }

    public void showTipNotification(String message) {
        out.println("tip: " + message);
    }

    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirm = listener;
        out.println("confirm (" + options + "): " + message);
    }

    /** Closes the open confirm box with the user's answer. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirm;
        confirm = null;
        listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
    }

    public void invokeOperation(String operation) {
        DynamicObject entity = model.getDataEntity();
        SaveServiceHelper.save(new DynamicObject[]{entity});
        String formId = entity.getDataEntityType().getName();
        for (Control control : controls.values()) {
            if (control instanceof AttachmentPanel) {
                List<Map<String, Object>> files = ((AttachmentPanel) control).getAttachmentData().stream()
                        .filter(a -> a.get("id") == null).collect(Collectors.toList());
                AttachmentServiceHelper.upload(formId, entity.getPkValue(), control.getKey(), files);
            }
        }
        out.println(operation + ": " + formId + " " + entity.getPkValue());
    }

    public void openUrl(String url) {
        out.println("open: " + url);
    }
}
