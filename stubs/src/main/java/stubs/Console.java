/*
 * Stand-in of the platform's form and operation engines: runs the console commands of DESIGN.md, one
 * a line, on the forms and operations that metadata/<formId>.json registers; prints what a user sees.
 */
package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public final class Console {
    private static IFormView view;
    private static JSONObject form;

    private Console() {
    }

    /** Runs every line of the input as a command. */
    public static void read(InputStream in, PrintStream out) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            run(line, out);
        }
    }

    /** Runs one command and prints its outcome. */
    public static void run(String line, PrintStream out) {
        String[] w = line.trim().split("\\s+", 3);
        try {
            if (view != null) {
                view.setOut(out);
            }
            switch (w[0]) {
                case "form":
                    open(w[1], w.length > 2 ? w[2] : null, out);
                    break;
                case "set":
                    view.getModel().setValue(w[1], w.length > 2 ? w[2] : null);
                    break;
                case "upload":
                    upload(w[1], w[2]);
                    break;
                case "remove":
                    AttachmentPanel panel = view.getControl(w[1]);
                    UploadEvent removed = new UploadEvent(panel, panel.getAttachmentData().toArray());
                    panel.getUploadListeners().forEach(l -> l.remove(removed));
                    panel.getAttachmentData().clear();
                    break;
                case "click":
                    click(w[1]);
                    break;
                case "item":
                    Control menu = view.getControl(w[1]);
                    for (ItemClickListener listener : menu.getItemClickListeners()) {
                        listener.itemClick(new ItemClickEvent(menu, w[2]));
                    }
                    break;
                case "confirm":
                    view.answerConfirm("yes".equals(w[1]) ? MessageBoxResult.Yes : MessageBoxResult.No);
                    break;
                case "show":
                    for (Map.Entry<String, Object> field : view.getModel().getDataEntity().values().entrySet()) {
                        boolean entry = field.getValue() instanceof DynamicObjectCollection;
                        out.println(field.getKey() + " = " + (entry ? "" : field.getValue()));
                        if (entry) {
                            ((DynamicObjectCollection) field.getValue()).forEach(row -> out.println("  " + row.values()));
                        }
                    }
                    break;
                case "delete":
                    delete(w[1], w[2].split("\\s+"), out);
                    break;
                case "rows":
                    Store.find(w[1], null).forEach(row -> out.println(row.values()));
                    break;
                default:
                    out.println("unknown command: " + line);
            }
        } catch (Exception e) {
            out.println("failed: " + e);
        }
    }

    private static JSONObject metadata(String formId) throws IOException {
        try (InputStream in = Console.class.getClassLoader().getResourceAsStream("metadata/" + formId + ".json")) {
            return in == null ? new JSONObject() : JSON.parseObject(in, JSONObject.class);
        }
    }

    private static List<String> list(JSONObject json, String key) {
        JSONArray array = json == null ? null : json.getJSONArray(key);
        return array == null ? new ArrayList<>() : array.toJavaList(String.class);
    }

    /** Opens a new record, or the stored one: creates the controls and plug-ins, then fires registerListener and beforeBindData. */
    private static void open(String formId, String pk, PrintStream out) throws Exception {
        form = metadata(formId);
        String entity = form.getString("entity");
        MainEntityType type = new MainEntityType(entity);
        for (String entry : list(form, "entries")) {
            type.getProperties().put(entry, new EntryProp(new EntryType(entry)));
        }
        DynamicObject data = pk == null ? new DynamicObject(type) : BusinessDataServiceHelper.loadSingle(Long.valueOf(pk), entity);
        if (pk == null) {
            DynamicObject creator = new DynamicObject(new DynamicObjectType("bos_user"));
            creator.set("id", RequestContext.get().getCurrUserId());
            data.set("creator", creator);
        }
        view = new IFormView(new BillModel(type, data), out);
        for (Map.Entry<String, Object> c : form.getJSONObject("controls").entrySet()) {
            Control control = (Control) Class.forName("kd.bos.form.control." + ((JSONObject) c.getValue()).getString("type"))
                    .getConstructor(String.class, IFormView.class).newInstance(c.getKey(), view);
            if (control instanceof AttachmentPanel && pk != null) {
                ((AttachmentPanel) control).getAttachmentData().addAll(AttachmentServiceHelper.getAttachments(entity, data.getPkValue(), c.getKey()));
            }
            view.controls().put(c.getKey(), control);
        }
        List<AbstractFormPlugin> plugins = new ArrayList<>();
        for (String name : list(form, "plugins")) {
            AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name).newInstance();
            plugin.setView(view);
            plugins.add(plugin);
        }
        // Only registerListener and beforeBindData are fired here; the platform's form engine also
        // fires events such as afterCreateNewData and afterBindData.
        EventObject e = new EventObject(view);
        plugins.forEach(p -> p.registerListener(e));
        plugins.forEach(p -> p.beforeBindData(e));
        out.println("opened " + formId + " " + (pk == null ? "(new)" : pk));
    }

    /**
     * Puts the file in the temp file cache (the panel's url) and in the file service (the path that
     * saving binds), adds it to the panel and fires upload, then afterUpload.
     */
    private static void upload(String panelKey, String file) throws IOException {
        Path source = Paths.get(file);
        byte[] content = Files.readAllBytes(source);
        String name = source.getFileName().toString();
        String path = "/temp/" + ID.genLongId() + "/" + name;
        FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, path, new ByteArrayInputStream(content)));
        Map<String, Object> attachment = new HashMap<>();
        attachment.put("name", name);
        attachment.put("path", path);
        attachment.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(content));
        AttachmentPanel panel = view.getControl(panelKey);
        UploadEvent evt = new UploadEvent(panel, new Object[]{attachment});
        panel.getUploadListeners().forEach(l -> l.upload(evt));
        panel.getAttachmentData().add(attachment);
        panel.getUploadListeners().forEach(l -> l.afterUpload(evt));
    }

    /** Fires beforeClick and, unless a listener cancels, runs the button's operation. */
    private static void click(String key) {
        Button button = view.getControl(key);
        BeforeClickEvent evt = new BeforeClickEvent(button);
        for (ClickListener listener : button.getClickListeners()) {
            listener.beforeClick(evt);
        }
        String operation = form.getJSONObject("controls").getJSONObject(key).getString("operation");
        if (!evt.isCancel() && operation != null) {
            view.invokeOperation(operation);
        }
    }

    /** The delete operation with its registered plug-ins: validators, both transaction events, then the rows go. */
    private static void delete(String entity, String[] ids, PrintStream out) throws Exception {
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String name : list(metadata(entity).getJSONObject("operations"), "delete")) {
            plugins.add((AbstractOperationServicePlugIn) Class.forName(name).newInstance());
        }
        AddValidatorsEventArgs args = new AddValidatorsEventArgs();
        plugins.forEach(p -> p.onAddValidators(args));
        ExtendedDataEntity[] data = new ExtendedDataEntity[ids.length];
        for (int i = 0; i < ids.length; i++) {
            data[i] = new ExtendedDataEntity(BusinessDataServiceHelper.loadSingle(Long.valueOf(ids[i]), entity));
        }
        for (AbstractValidator validator : args.getValidators()) {
            validator.setDataEntities(data);
            validator.validate();
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (ExtendedDataEntity d : data) {
            d.getErrors().forEach(message -> out.println("error: " + message));
            if (d.getErrors().isEmpty()) {
                rows.add(d.getDataEntity());
            }
        }
        if (rows.isEmpty()) {
            return;
        }
        DynamicObject[] dataEntities = rows.toArray(new DynamicObject[0]);
        // Only these two transaction events are fired here; the platform's operation also fires
        // onPreparePropertys, endOperationTransaction and afterExecuteOperationTransaction, and
        // deletes inside a database transaction.
        plugins.forEach(p -> p.beforeExecuteOperationTransaction(new BeforeOperationArgs(dataEntities)));
        plugins.forEach(p -> p.beginOperationTransaction(new BeginOperationTransactionArgs(dataEntities)));
        for (DynamicObject row : dataEntities) {
            DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter("id", "=", row.getPkValue())});
            out.println("delete: " + entity + " " + row.getPkValue());
        }
    }
}
