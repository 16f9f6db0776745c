/*
 * Form plugin for uploading or replacing an RPA process package. Before data binding, it fills the
 * parameter table from the parameter text stored on the record. A click on the publish button runs
 * a chain of checks, and the first failure cancels the click. For a new record it also gives the
 * first attachment a random .ipkg name and stores its path. When the current user already owns the
 * same process code, the click is cancelled and a confirm box is shown, and a Yes answer there
 * runs the save operation.
 */
package ysq.rpac.rpamc.plugin.process;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.model.ParamsVo;
import ysq.rpac.rpamc.common.utils.IsearchFileUtils;

/** 
 * 流程包上传
 * 
 *
 */
public class ProcessAddEditPlugin extends AbstractFormPlugin {

	private static Log log = LogFactory.getLog(ProcessAddEditPlugin.class);
	public static final String KEY_BUTTON = "ysq_btn_publish";
	public static final String ATTACHMENTPANEL = "attachmentpanel";
	public static final String TBLDEL = "tbldel";
	public static final int COUNT = 100000;
    // 确认替换
    public static final String FI_PROC_ADD_SUBMIT = "fi_proc_add_submit";
    // 是否替换流程确认
    public static final String KEY_PROCESS_DEIT_CHICK = "KEY_PROCESS_DEIT_CHICK";
    // 流程参数
    public static final String KEY_PARAMS_TABLES = "ysq_params_table";
    /**
     * 页面初始化
     */
    @Override
    public void beforeBindData(EventObject e) {
    	super.beforeBindData(e);
    	// Runs before data binding, so the rows added to the parameter entry are in place when the
    	// form first shows.
    	bindParamsTable(e);
    }

	@Override
	public void registerListener(EventObject e) {
		Button button = this.getView().getControl(KEY_BUTTON);
		button.addClickListener(this);
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		Control control = (Control) evt.getSource();
		// 获取按钮的标识
		String key = control.getKey();

		// The key is matched with endsWith, so any control key that ends in the button key is
		// treated as the publish button.
		if (key.endsWith(KEY_BUTTON)) {
			this.doOk(key, control,evt);
			return;
		}
	}
	
	/**
	 * Each failing check shows a notification, cancels the click so the button's own action does
	 * not run, and returns. The checks run in this order: package flag, attachment, version
	 * length, name uniqueness, and, for new records only, code ownership.
	 */
	private void doOk(String key,Control control,BeforeClickEvent evt) {
		
		BillModel model = (BillModel) control.getModel();
		DynamicObject dynamicObject = model.getDataEntity();
		AttachmentPanel panel = (AttachmentPanel) this.getControl(ATTACHMENTPANEL);
		// The start-up flag is cleared on every publish click before any check runs, so it stays
		// cleared even when a later check cancels the click.
		dynamicObject.set("ysq_is_start_up", false);
		Object procCodeObj = dynamicObject.get("ysq_proc_code");
		Object procNameObj = dynamicObject.get("ysq_proc_name");
		Object isApp = dynamicObject.get("ysq_is_app");
		if(isApp!=null){
			String s = isApp.toString();
			if(StringUtils.isNotBlank(s)){
				this.getView().showErrorNotification("导入失败，请上传正确的流程包。");
				evt.setCancel(true);
				return;
			}
		}

		List<Map<String, Object>> files = panel.getAttachmentData();
		if(CollectionUtils.isEmpty(files)){
			this.getView().showErrorNotification("流程包不可为空。");
			evt.setCancel(true);
			return;
		}
		
		Object verObj = dynamicObject.get("ysq_proc_ver");
		if(verObj!=null) {
			String s = verObj.toString();
			// The version text must be 1 to 11 characters long. For example, "1.0.0" has 5
			// characters and passes, while an empty value or a 12-character value is rejected.
			if(s.length()<1||s.length()>11) {
				this.getView().showTipNotification("流程版本过长，只能为1~11字符");
				evt.setCancel(true);
				return;
			}
		}
		
		
		boolean isExist= this.checkProcName(procCodeObj.toString(), procNameObj.toString());
		
		if(isExist) {
			control.getView().showErrorNotification("“流程名”已存在。");
			evt.setCancel(true);
			return;
		}

		Object oid = dynamicObject.get("id");
		String fileName = null;
		// A record counts as new when its id is null or 0 and a process code is present; an
		// existing record skips the ownership and file-naming steps.
		if ((oid==null||Long.valueOf(oid.toString())==0L)&&procCodeObj != null) {

				String procCode = procCodeObj.toString();
				//判断流程编码是否存在
				DynamicObject createUser = dynamicObject.getDynamicObject("creator");
				long userIdLong = createUser.getLong("id");
				QFilter procCodeFilter = new QFilter("ysq_proc_code", "=", procCode);
				// Looks for a process with this code created by someone other than the record's
				// creator; finding one rejects the upload outright.
				QFilter userIdFilter = new QFilter("creator", "!=", userIdLong);
				QFilter[] filters = new QFilter[] { procCodeFilter, userIdFilter };
				DynamicObject proc = null;
				try {
					proc = BusinessDataServiceHelper.loadSingle("ysq_rpa_process", "id",
							filters);
				} catch (Exception e) {
					log.debug(e.getMessage());
					proc = null;
				}
				if (proc != null) {
					control.getView().showErrorNotification("流程已存在。请删除同名流程或修改流程包名称后再上传。");
					evt.setCancel(true);
					return;
				} else {

					// 其他用户没有该流程编码：生成文件名，并判断当前用户是否已有相同流程编码
					fileName = UUID.randomUUID().toString().replace("-", "") + ".ipkg";
					// Only the first attachment is renamed; the list has at least one entry,
					// because the empty case returned earlier.
					Map<String, Object> map = files.get(0);
					map.put("name", fileName);
					if (StringUtils.isNotBlank(fileName)) {
						dynamicObject.set("ysq_proc_file", "/doc/ipkg/" + fileName);
					}

					QFilter userFilter = new QFilter("creator", "=", userIdLong);
					QFilter[] procUserFilter = new QFilter[] { procCodeFilter, userFilter };
					// The same code under the same creator means a replacement, and a replacement
					// needs the user's confirmation before saving.
					boolean exists = QueryServiceHelper.exists("ysq_rpa_process", procUserFilter);
					if (exists) {

						ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
								KEY_PROCESS_DEIT_CHICK, this);
						this.getView().showConfirm("流程已存在。替换后，旧版本的等待任务将会被取消。确定是否替换",
								MessageBoxOptions.OKCancel, confirmCallBacks);
						// The click is cancelled while the confirm box is open, so the save
						// happens only from confirmCallBack.
						evt.setCancel(true);
						return;
					}
				}
			}
	}

	/**
	 * 二次确认编辑
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// Only the replacement confirmation is handled here, and only a Yes answer triggers the
		// save operation.
		if (StringUtils.equals(KEY_PROCESS_DEIT_CHICK, callBackId)) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				this.getView().invokeOperation("save");
			}
		}
	}

	/**
	 * 检验流程名称
	 */
	private boolean checkProcName(String procCode,String procName) {
		
		// Returns true when the name is already used by a different process. If the code already
		// exists, rows with the same code are ignored; for a new code, any row with the same name
		// counts. Example: code A is named X and code B is named Y. Saving A as Y finds B and
		// returns true, while saving A as X returns false.
		boolean  flag = false;
		QFilter proCodeFilter = new QFilter("ysq_proc_code", "=", procCode);
		
		//如果流程编码在数据库没有记录，说明是新建操作，不需要判断流程编码
		boolean exists = QueryServiceHelper.exists("ysq_rpa_process", new QFilter[] {proCodeFilter});		
		if(exists){
			//流程编码已存在，判断其他流程编码下是否有同名流程
			QFilter procNameFilter = new QFilter("ysq_proc_name", "=", procName);
			QFilter procCodeFilter = new QFilter("ysq_proc_code", "!=", procCode);
			boolean procNameExists = QueryServiceHelper.exists("ysq_rpa_process", new QFilter[] {procNameFilter,procCodeFilter});		
			flag = procNameExists;
		}else {
			QFilter qFilter = new QFilter("ysq_proc_name", "=", procName);	
			boolean procNameExists = QueryServiceHelper.exists("ysq_rpa_process", new QFilter[] {qFilter});		
			flag = procNameExists;
		}
		
		return  flag;
	}
	/*
     * 将流程包参数展示出来
     */
    private void bindParamsTable(EventObject e) {
        // Existing rows are not cleared first, so each new row is appended after whatever the
        // entry already holds.
        DynamicObjectCollection rows = this.getModel().getEntryEntity(KEY_PARAMS_TABLES);
        EntryProp entryProp = (EntryProp) this.getModel().getDataEntityType().getProperties()
                .get(KEY_PARAMS_TABLES);
        EntryType entryType = (EntryType) entryProp.getItemType();
        DynamicObject processData = getModel().getDataEntity();
        if (processData != null) {
        	String param = processData.getString("ysq_param_tag");

        	// Each ParamsVo parsed from ysq_param_tag becomes one new row of the parameter entry.
        	List<ParamsVo> list = IsearchFileUtils.analysisParam(param);
            for (ParamsVo paramsVo : list) {
	            DynamicObject entry = new DynamicObject(entryType);
	            entry.set("ysq_params_name", paramsVo.getParamsName());
	            entry.set("ysq_params_desc",paramsVo.getParamsDesc());
				entry.set("ysq_params_type", paramsVo.getParamsType());
				// A checkbox parameter with a blank default gets "false", so the row always holds
				// a boolean text.
				if ("checkbox".equals(paramsVo.getParamsType()) && StringUtils.isBlank(paramsVo.getParamsDefValue())) {
					entry.set("ysq_params_def_value", String.valueOf(false));
				}else {
					entry.set("ysq_params_def_value", paramsVo.getParamsDefValue());
				}
				String paramsRequired = paramsVo.getParamsRequired();
				String blStr = "否";
				if(StringUtils.isNotBlank(paramsRequired)){
					// Only the value "1" marks a parameter as required (是); a blank value, "0" or
					// any other text gives 否.
					if(paramsRequired.equalsIgnoreCase("1")) {
						blStr = "是";
					}
				}
	            entry.set("ysq_params_required", blStr);
	            entry.set("ysq_params_help", paramsVo.getParamsHelp());
	            rows.add(entry);
            }
            
        }
    }
}
