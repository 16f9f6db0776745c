/*
 * Opens the client download address in the view when the user clicks one particular item of the
 * float menu; every other item key is ignored.
 */
package ysq.rpac.rpamc.plugin.home;

import java.util.EventObject;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

import ysq.rpac.rpamc.common.constant.YsqClientDownloadUrlConstant;

public class LicenseHomeCheckPlugin  extends AbstractFormPlugin  {

	private final static String FLOATMENU = "floatmenu";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without this registration, clicks on the float menu never reach itemClick.
		this.addItemClickListeners(FLOATMENU);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		if ("ysq_download".equals(itemKey)) {
			String url = YsqClientDownloadUrlConstant.getClientDownloadUrl();
			this.getView().openUrl(url);

		}


	}


}
