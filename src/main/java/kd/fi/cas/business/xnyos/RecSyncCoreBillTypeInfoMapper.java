/*
 * Rewrites the core-bill references of transferred receipt bills that point at payment bills
 * (cas_paybill). It collects those core ids from entry, and also from entry1 for cas_recchgbill.
 * BillTransReleationUtil maps them from the main tenant's ids to this tenant's ids. It then reads
 * the mapped bills' entry ids and sequence numbers from t_cas_paymentbillentry, and
 * updateRecCoreInfo rewrites each matching row. The bills are changed in memory only and not saved
 * here. Errors are logged and swallowed, which can leave the bills partly updated.
 */
package kd.fi.cas.business.xnyos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.xnyos.service.BillTransReleationUtil;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.xnyos.BillTransXnyosCommon;

/**
 * 互联互通同步核心单据ydb信息
 *
 */
public class RecSyncCoreBillTypeInfoMapper {
	private static Log log = LogFactory.getLog(BillTransXnyosConvertPlugin.class);
	/**
	 * The caller appends a parenthesised, comma-separated id list after the trailing IN; the
	 * aliases id, entryid and seq are the keys buildMap reads.
	 */
	private static String querySql = "SELECT fid AS id "
			// -- 核心单据单据体信息
			+ "," + "fentryid AS entryid "
			// -- 核心单据顺序
			+ "," + "fseq AS seq " + " FROM t_cas_paymentbillentry" + " WHERE fid IN ";
	private static final String PAY_BILL = "cas_paybill";

	/**
	 * 更新核心单据id
	 * @param addRecBills
	 */
	public static void updateRecCoreID(List<DynamicObject> addRecBills) {
		// The list must not be empty, and every bill is assumed to be the same entity, because the
		// first bill's entity name alone decides whether entry1 is also processed.
		String entityName = addRecBills.get(0).getDataEntityType().getName();
		try {
			log.info("RecSyncCoreBillTypeInfoMapper.updateRecCoreID的收款单转换开始,参与转换的数量 : {}",
					addRecBills.size());
			Set<Long> coreIds = new HashSet<>(16);
			// 查询核心单据id，更新coreid
			addRecBills.forEach(o -> {
				DynamicObjectCollection collection = o.getDynamicObjectCollection("entry");
				collection.forEach(entry -> {
					String coreBillType = entry.getString("e_corebilltype");
					String coreBillId = entry.getString("e_corebillid");
					if (EmptyUtil.isNoEmpty(coreBillType) && EmptyUtil.isNoEmpty(coreBillId)
							&& PAY_BILL.equals(coreBillType)) {
						// A non-numeric core bill id makes parseLong throw; the outer catch then
						// ends the whole update.
						coreIds.add(Long.parseLong(coreBillId));
					}
				});
			});
			if ("cas_recchgbill".equals(entityName)) {
				addRecBills.forEach(o -> {
					DynamicObjectCollection collection = o.getDynamicObjectCollection("entry1");
					collection.forEach(entry -> {
						String coreBillType = entry.getString("e_corebilltype1");
						String coreBillId = entry.getString("e_corebillid1");
						if (EmptyUtil.isNoEmpty(coreBillType) && EmptyUtil.isNoEmpty(coreBillId)
								&& PAY_BILL.equals(coreBillType)) {
							coreIds.add(Long.parseLong(coreBillId));
						}
					});
				});
			}
			if (EmptyUtil.isEmpty(coreIds)) {
				return;
			}
			// coreBillIds是支付单id
			CtsyTenant srcTenant = BillTransXnyosCommon.getMainTenant();

			// The ids are mapped from the main tenant (source) to the tenant and account of the
			// current request (target).
			CtsyTenant returnTenant = new CtsyTenant();
			returnTenant.setTenantId(RequestContext.get().getTenantId());
			returnTenant.setAccountId(Long.parseLong(RequestContext.get().getAccountId()));
			// 获取关系映射
			Map<Long, Long> coreIdRelation = BillTransReleationUtil.getSrcTargetBills("cas_paybill",
					srcTenant, returnTenant, new ArrayList<>(coreIds));

			log.info("RecSyncCoreBillTypeInfoMapper.updateRecCoreID的收款单转换结束,核心单据id转换关系：{}",
					coreIdRelation.toString());

			if (EmptyUtil.isEmpty(coreIdRelation)) {
				return;
			}
			// Only the mapped target ids are queried, because the rows will point at the target
			// bills; for example, the relation {101=501, 102=502} yields (501,502).
			String idString = coreIdRelation.values().stream().map(id -> id + "").collect(Collectors.joining(","));
			String sql = querySql + "(" + idString + ")";
			// <核心单据id，核心单据分录id，核心单据序号>
			List<Map<String, Long>> mapper = new ArrayList<>(16);
			// The query is routed to the database of the cas_paybill entity, and
			// try-with-resources closes the DataSet.
			try (DataSet dataSet = DB.queryDataSet("cas_paybill",
					DBRoute.of(EntityMetadataCache.getDataEntityType("cas_paybill").getDBRouteKey()), sql)) {
				while (dataSet.hasNext()) {
					Row row = dataSet.next();
					Map<String, Long> map = buildMap(row);
					mapper.add(map);
				}
			}
			// 解析分录信息
			if (EmptyUtil.isNoEmpty(mapper)) {
				addRecBills.forEach(o -> {
					DynamicObjectCollection collection = o.getDynamicObjectCollection("entry");
					collection.forEach(entry -> {
						String coreBillType = entry.getString("e_corebilltype");
						if (PAY_BILL.equals(coreBillType)) {
							updateRecCoreInfo(mapper, coreIdRelation, entry);
						}
					});
					if ("cas_recchgbill".equals(entityName)) {
						DynamicObjectCollection collection1 = o.getDynamicObjectCollection("entry1");
						collection1.forEach(entry -> {
							String coreBillType = entry.getString("e_corebilltype1");
							if (PAY_BILL.equals(coreBillType)) {
								updateRecCoreInfo(mapper, coreIdRelation, entry);
							}
						});
					}
				});
			}

		} catch (Exception e) {
			log.error("RecSyncCoreBillTypeInfoMapper.updateRecCoreID的收款单转换异常", e);
		}
	}

	/**
	 * 更新核心单据id及核心单据分录id
	 * @param mapper
	 * @param coreIdRelation
	 * @param entry
	 */
	private static void updateRecCoreInfo(List<Map<String, Long>> mapper, Map<Long, Long> coreIdRelation,
			DynamicObject entry) {
		// This is true for rows of the entry collection; any other row is treated as entry1 and
		// uses the fields with suffix 1.
		boolean isEntry = "entry".equals(entry.getDataEntityType().getName());
		String coreBillId = isEntry ? entry.getString("e_corebillid") : entry.getString("e_corebillid1");
		Long e_corebillentryid =
				isEntry ? entry.getLong("e_corebillentryid") : entry.getLong("e_corebillentryid1");
		Long coreBillEntrySeq =
				isEntry ? entry.getLong("e_corebillentryseq") : entry.getLong("e_corebillentryseq1");
		// The caller already guarantees both collections are non-empty; this guard only protects
		// other uses.
		if (!EmptyUtil.isNoEmpty(mapper) || !EmptyUtil.isNoEmpty(coreIdRelation)) {
			return;
		}
		if (!EmptyUtil.isNoEmpty(coreBillId)) {
			return;
		}
		// A row whose source id has no mapping is left unchanged.
		Long currentCoreId = coreIdRelation.get(Long.parseLong(coreBillId));
		if (EmptyUtil.isEmpty(currentCoreId)) {
			return;
		}
		if (isEntry) {
			entry.set("e_corebillid", String.valueOf(currentCoreId));
		} else {
			entry.set("e_corebillid1", String.valueOf(currentCoreId));
		}
		// The entry id is rewritten only when the row already has both an entry id and a sequence
		// number. Matching uses the id and sequence alone; for example, core id 101, seq 2 and
		// relation 101=501 pick the entryid of the query row with id 501 and seq 2.
		if (!EmptyUtil.isNoEmpty(e_corebillentryid) || !EmptyUtil.isNoEmpty(coreBillEntrySeq)) {
			return;
		}
		if (isEntry) {
			mapper.stream()
					.filter(map -> Objects.equals(currentCoreId, map.get("id")) && Objects
							.equals(coreBillEntrySeq, map.get("seq")))
					.findFirst()
					.ifPresent(map -> entry.set("e_corebillentryid", map.get("entryid")));

		} else {
			mapper.stream().filter(map -> Objects.equals(currentCoreId, map.get("id")) && Objects
					.equals(coreBillEntrySeq, map.get("seq"))).findFirst()
					.ifPresent(map -> entry.set("e_corebillentryid1", map.get("entryid")));
		}
	}

	/**
	 * build map from row
	 *
	 * @param row
	 * @return
	 */
	private static HashMap<String, Long> buildMap(Row row) {
		// This is an anonymous HashMap subclass whose initializer copies the three aliased columns
		// of one query row.
		return new HashMap<String, Long>() {
			{
				put("id", row.getLong("id"));
				put("entryid", row.getLong("entryid"));
				put("seq", row.getLong("seq"));
			}
		};
	}
}
