/*
 * Works as an upgrade hook that runs before an SQL file is executed and removes a fixed set of
 * preset "bd_finorginfo" records. Ids still referenced elsewhere are excluded first. Deletion is
 * further limited to records whose modify time equals one fixed date, so records that were edited
 * since are kept. The work is handed to ThreadPools.executeOnce under this class name, and the
 * hook reports at "warning" level.
 */
package kd.fi.cas.business.task;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.cas.util.DateUtils;

public class FinOrgPreInsDataDelService implements IUpgradeService {
	private final static Log logger = LogFactory.getLog(FinOrgPreInsDataDelService.class);

	private static final String ENTITY_FINORGINFO = "bd_finorginfo";

	@Override
	public UpgradeResult beforeExecuteSqlWithResult( String ver, String iteration, String dbKey, String sqlFileName ) {
		UpgradeResult upgradeResult = new UpgradeResult();
		// The level is set before any work, so a successful run also reports as a warning.
		upgradeResult.setEl("warning");
		try {
			upgradeResult.setLog("Start FinOrgPreInsData Delete Service...");
			ThreadPools.executeOnce(FinOrgPreInsDataDelService.class.getName(), () -> {
				Set<Long> idList = new HashSet<>(Arrays.asList(
						149783733937926144L,149190356380972032L,149190740788933632L,149190021398687744L,149190206023564288L,
						149197263451748352L,149189441720710144L,149189730876028928L,149190274071951360L,149190615505074176L,
						149190503995309056L,149189948627514368L,149185319449689088L,149186938803354624L,149189512973545472L,
						149189664438254592L,149190103531548672L,149190433304506368L,149196990989761536L,149197476950209536L
				));

				//排除已被引用的数据
				idList.removeAll(idList.stream().filter(o ->
						BaseDataRefrenceHelper.isRefrenced(ENTITY_FINORGINFO, o)).collect(Collectors.toSet()));

				QFilter idFilter = new QFilter("id", "in", idList);
				QFilter modifyTimeFilter = new QFilter("modifytime", "=",  DateUtils.stringToDate("20180821", "yyyyMMdd"));

				DynamicObjectCollection waitDeleteFinOrgArr = QueryServiceHelper.query(ENTITY_FINORGINFO,
						"id",new QFilter[] {idFilter,modifyTimeFilter});
				// When no record matches both conditions the delete operation is skipped entirely.
				if (!waitDeleteFinOrgArr.isEmpty()) {
					Object[] waitDeleteIdArr = waitDeleteFinOrgArr.stream().map(v -> v.get("id")).toArray();
					OperationServiceHelper.executeOperate("delete", "bd_finorginfo", waitDeleteIdArr, OperateOption.create());
				}
			});
			upgradeResult.setLog("FinOrgPreInsData Delete Finished...");
		} catch (Exception e) {
			// Only exceptions that reach this method mark the upgrade step as failed and record
			// the exception message.
			upgradeResult.setErrorInfo(e.getMessage());
			upgradeResult.setSuccess(false);
			logger.warn(e);
		}
		return upgradeResult;
	}
}
