/*
 * Business-rule action that hooks bill operations to drive bill transfer, doing nothing when the
 * license check fails. onAddValidators looks up the transfer setting for the current form and
 * operation key, stores it in billTransSet and registers a validator with it. The later hooks read
 * that field, so they act only if it was loaded and marks the main tenant. Before the transaction
 * it updates the transfer status of the covered bills, and inside the transaction it runs the
 * transfer itself only for asynchronous settings.
 */
package kd.fi.cas.business.xnyos;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.xnyos.service.BillTransDoXnyos;
import kd.fi.cas.business.xnyos.service.BillTransSetService;
import kd.fi.cas.business.xnyos.service.BillTransXnyosLogService;
import kd.fi.cas.xnyos.BillTransXnyosCommon;
import kd.fi.cas.xnyos.entity.BillTransSetEntity;
import kd.fi.cas.xnyos.entity.BillTransTenantBillEntity;

public class BillTransActionXnyos extends AbstractOpBizRuleAction {

	private static Log log = LogFactory.getLog(BillTransActionXnyos.class);
	/**
	 * Per-instance state set only in onAddValidators; it stays null when the license check fails
	 * there, which makes both later hooks return early.
	 */
	private BillTransSetEntity billTransSet;
	/**
	 * Shared static list, filled once in the static block and only read afterwards.
	 */
	private static List<String> opeKeys = new ArrayList<>(4); //这些操作会把处理状态清空
	static {
		opeKeys.add("cancelrec"); //撤销收款 
		opeKeys.add("cancelpay"); //撤销付款
	}	
	
	/**功能:查询单据时添加更多字段
	*/
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Adds the fields the transfer logic needs for this entity, so the bills handed to the
		// later hooks carry them.
		List<String> orgFields = BillTransXnyosCommon.getNeedFields(this.billEntityType.getName());
		e.getFieldKeys().addAll(orgFields);
	}
	
	/**功能:根据设置查询启用配置
	*/
	protected BillTransSetEntity getBillTransSet(String formId, String opKey) {
		log.info("启用操作服务触发：BillTransActionXnyos.getBillTransSet.begin:{},{}", formId, opKey);
		return BillTransSetService.getInstance().getBillTransSetEntity(opKey, formId, false);
	} 
	
	/**功能:加载配置信息并添加校验器
	*/
	@Override
    public void onAddValidators(AddValidatorsEventArgs e) {
		// The license is checked before calling super, so a failed check also skips the base
		// class's validators.
		if (!XnyosLicenseCheck.checkLicense()) {
			return;
		}
		addValidatorsLicensed(e);
	}

	/**功能:许可检查通过后，加载配置并添加校验器
	*/
	void addValidatorsLicensed(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
    	this.getOption().setVariableValue("ischeckctbotplk", "false");
    	
    	String formId = this.billEntityType.getName();
    	String opKey = this.operateMeta.get("key").toString();
    	
    	this.billTransSet = this.getBillTransSet(formId, opKey);
    	e.addValidator(new BillTransXnyosValidator(this.billTransSet));
    }
	
	
	/**功能:事务之外，根据状态更新处理标志
	 * @param e
	 */
	@Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		
		// Unlike onAddValidators, super has already run here before the license check.
		if (!XnyosLicenseCheck.checkLicense()) {
			return;
		}
		updateTransStatusLicensed(e);
	}

	/**功能:许可检查通过后，事务之外根据状态更新处理标志
	 * @param e
	 */
	void updateTransStatusLicensed(BeforeOperationArgs e) {
		if (this.billTransSet == null || !this.billTransSet.isMainTenant()) {
			return;
		}
		
		String formId = this.billEntityType.getName();
    	List<Long> needDoIds = this.getNeedDoIds(e.getDataEntities());
    	// Every operation writes status "3" except those listed in opeKeys; for example
    	// "cancelrec" writes an empty string instead.
    	String transStatus = "3";
		if (e.getOperationKey() != null && opeKeys.contains(e.getOperationKey())) {
			transStatus = "";
		}
		
		// needDoIds is passed on as is, including null when the setting is not a valid operation
		// or no tenant bills were found.
		BillTransXnyosLogService.getInstance().updateTransStatus(formId, needDoIds, transStatus);
		
    	return;
	}
	
	
	/**功能:启用生成往来操作，异步配置时执行转换
	 * @param e
	 */
	@Override	
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		
		if (!XnyosLicenseCheck.checkLicense()) {
			return;
		}
		transferLicensed(e);
	}

	/**功能:许可检查通过后，异步配置时在事务内执行转换
	 * @param e
	 */
	void transferLicensed(BeginOperationTransactionArgs e) {
		String formId = this.billEntityType.getName();
		String opKey = e.getOperationKey();
		log.info("BillTransActionXnyos.beginOperationTransaction.begin:{},{}", formId, opKey);
		
		if (this.billTransSet == null || !this.billTransSet.isMainTenant()) {
			return;
		}

		// Synchronous settings do no transfer in this hook; asynchronous ones transfer the
		// operation's data entities inside the transaction.
		if (billTransSet != null && billTransSet.isAsync()) {
			log.info("BillTransActionXnyos.beginOperationTransaction.begin2:{},{}", formId, opKey);
			BillTransDoXnyos.getInstance().doTransfer(this.billTransSet, e.getDataEntities(), false);
		}		
	}

	/**功能:获取需要处理的单据ID数据
	 * @param bills
	 * @return 需要处理的单据ID，无则返回 null
	 */
	private List<Long> getNeedDoIds(DynamicObject[] bills) {
		// Returns null rather than an empty list, both here and when no tenant bills are found.
		if (this.billTransSet == null || !this.billTransSet.isValiadOp()) {
			log.info("getNeedDoIds.billTransSet is null.");
			return null;
		}
		
		//按租户分组后合并各组单据ID
		List<BillTransTenantBillEntity> tenantBills = BillTransXnyosCommon.getTenantBills(this.billTransSet, bills);
		if (tenantBills == null || tenantBills.size() == 0) {
			log.info("getNeedDoIds.tenantBills is null.");
			return null;
		}
		
		List<Long> ids = new ArrayList<>(16);
		// Flattens the bill IDs of all tenant groups into one list; duplicates across groups are
		// kept.
		tenantBills.forEach(o -> ids.addAll(o.getBills()));
		
		List<Long> returns = new ArrayList<>(16);
		for(Long id : ids) {			
			if (this.billTransSet.isValiadOp()) {
				returns.add(id);
			}
		}
		
		return returns;
	}
}
