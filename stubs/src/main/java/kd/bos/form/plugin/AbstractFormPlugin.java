/* Stand-in of the platform: the base of form plug-ins; the form engine (stubs.Console) calls the event methods. */
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;

public abstract class AbstractFormPlugin implements ClickListener, ItemClickListener {
    private IFormView view;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public Control getControl(String key) {
        return view.getControl(key);
    }

    public void addItemClickListeners(String... keys) {
        for (String key : keys) {
            getControl(key).addItemClickListener(this);
        }
    }

    public void registerListener(EventObject e) {
    }

    public void beforeBindData(EventObject e) {
    }

    public void beforeClick(BeforeClickEvent evt) {
    }

    public void itemClick(ItemClickEvent evt) {
    }

    public void confirmCallBack(MessageBoxClosedEvent evt) {
    }
}
