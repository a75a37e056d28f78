/*
 * Loads the automatic matching results saved under one operation number, fills each result's entry
 * rows with display data taken from the source documents, and saves the results back.
 * loadCalResultData makes two passes over the same loaded results. The first pass collects
 * transaction detail ids, groups the other document ids by entity name and sets each result's rule
 * name. Bulk queries and loads then run, and the second pass copies fields into each entry row
 * whose billid equals a loaded record's id. The private lookups find the rule row for a result,
 * and getBizBillType maps a row's record code to an entity name on its own.
 */
package kd.fi.cas.business.opservice.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.AutoMatchBillTypeEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * @描述: 载入智能对账生成的临时数据，给其对手信息等填充数据
 */
public class LoadCalResultDataHelper {
    /**
     * Mutates the loaded results in place and persists them with one save at the end; when no
     * result carries this number it returns before any query or save, so nothing is written.
     */
    public static void loadCalResultData(String thisOpnumber) {
        // Every property that later steps read or set on a result or its entry rows must be named
        // here, including billid and billentryid, which drive the id matching and entry level
        // matching.
        String strCloum = "smartmatch,"
                + "ruleentry,"
                + "rulename,"
                + "entryentity,"
                + "entryentity.org,"
                + "entryentity.bizdate,"
                + "entryentity.bankacct,"
                + "entryentity.acctname,"
                + "entryentity.acct,"
                + "entryentity.amount,"
                + "entryentity.num,"
                + "entryentity.billstatus,"
                + "entryentity.rectype,"
                + "entryentity.settlestyle,"
                + "entryentity.settlenumber,"
                + "entryentity.billid,"
                + "entryentity.description,"
                + "record,"
                + "entryentity.payamount,"
                + "entryentity.paytype,"
                + "entryentity.billentryid";
        QFilter numberFilter = new QFilter("number", "=", thisOpnumber);
        // All result records of one run share this number, so every result of that run is enriched
        // and saved together.
        DynamicObject[] automatchresultsaves = BusinessDataServiceHelper.load(
                "cas_autocalresult",
                strCloum,
                new QFilter[] { numberFilter });

        // Either check failing means there is nothing to enrich, so the method returns before
        // building filters or loading documents.
        if (CasHelper.isEmpty(automatchresultsaves) || automatchresultsaves.length <= 0) {
            return;
        }

        // transDetailIds gathers billid strings of record "0" rows from all results. bizBillMap
        // maps an entity name to the ids of that entity that need loading. billEntityFlag only
        // carries the key for the current row.
        List<String> transDetailIds = new ArrayList<>(automatchresultsaves.length);
        String billEntityFlag = "";
        Map<String, List<Long>> bizBillMap = new HashMap<>(2);

        for (DynamicObject automatchresultsave : automatchresultsaves) {
            //一条领域智能写入结果表分录遍历一遍
            DynamicObjectCollection col = automatchresultsave.getDynamicObjectCollection("entryentity");
            // Rows whose record is "0" are filled from bei_transdetail_cas further down; all other
            // rows are filled from documents loaded by entity name.
            List<DynamicObject> transDetails = col.stream().filter(row -> row.getString("record").equals("0"))
                    .collect(Collectors.toList());
            transDetails.forEach(row -> transDetailIds.add(row.getString("billid")));
            List<DynamicObject> bizDOs = col.stream().filter(row -> !row.getString("record").equals("0"))
                    .collect(Collectors.toList());
            for (DynamicObject bizDO : bizDOs) {
                String payOrRecId = bizDO.getString("billid");
                // A row with a blank billid is never added to a load list, so no document matches
                // it later and it keeps its stored values.
                if (payOrRecId == null || payOrRecId.trim().isEmpty()) {
                    continue;
                }

                // The enum's getBillEntity gives the entity name used as the key. For example, two
                // rows with the same record code and billids "101" and " 102" end up in one list
                // [101, 102] under that entity's name.
                AutoMatchBillTypeEnum billTypeEnum = AutoMatchBillTypeEnum.getByValue(bizDO.getString("record"));
                billEntityFlag = billTypeEnum.getBillEntity();
                List<Long> bizBillIdS = bizBillMap.get(billEntityFlag);
                // Get or create the list; putting it back each time is harmless because the same
                // list instance is stored.
                if (bizBillIdS == null) {
                    bizBillIdS = new ArrayList<>(16);
                }

                bizBillIdS.add(Long.valueOf(payOrRecId.trim())) ;
                bizBillMap.put(billEntityFlag, bizBillIdS);
            }

            // The rule name is written in this first pass, so it is saved even for results whose
            // rows find no source document.
            DynamicObject smartmatch = automatchresultsave.getDynamicObject("smartmatch");
            Long entryId = automatchresultsave.getLong("ruleentry");
            String ruleName = getRuleName(smartmatch, entryId);
            automatchresultsave.set("rulename", ruleName);
        }

        // Ids are trimmed before parsing; a billid that is not numeric throws
        // NumberFormatException here and stops the whole method before anything is saved.
        List<Long> transDetailIdsNew = transDetailIds.stream().map(row -> Long.valueOf(row.trim())).
                collect(Collectors.toList());
        // Both credit and debit amounts are fetched because the matching direction decides later
        // which one is copied.
        String selectColumn = "id,company,bizdate,accountbank,oppunit,oppbanknumber,billno,description,creditamount,"
                + "debitamount";
        // These query rows serve only as a value source for the transaction rows; they are never
        // saved.
        DynamicObjectCollection transdetails = QueryServiceHelper.query("bei_transdetail_cas", selectColumn,
                new QFilter[]{new QFilter("id", "in", transDetailIdsNew)});

        List<DynamicObject> businessDatas = new ArrayList<>(16);
        // One load runs per entity type, and all loaded documents are merged into a single list
        // that the second pass searches by primary key.
        Iterator<Map.Entry<String, List<Long>>> iterator = bizBillMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<Long>> next = iterator.next();
            DynamicObjectType flagType = EntityMetadataCache.getDataEntityType(next.getKey());
            List<Long> bizBIllIdS = next.getValue();
            DynamicObject[] businessDataArr = BusinessDataServiceHelper.load(bizBIllIdS.toArray(), flagType);
            businessDatas.addAll(Arrays.asList(businessDataArr));
        }

        // The second pass splits the rows again with the same "0" test, so the two passes always
        // agree on which rows are transaction details.
        for (DynamicObject automatchresultsave : automatchresultsaves) {
            DynamicObject smartmatch = automatchresultsave.getDynamicObject("smartmatch");
            Long entryId = automatchresultsave.getLong("ruleentry");
            // Rule row for this result, or null; null turns off entry level matching for agent
            // payment and transfer rows below.
            DynamicObject ruleEntity = getRuleEntity(smartmatch, entryId);
            DynamicObjectCollection col = automatchresultsave.getDynamicObjectCollection("entryentity");
            List<DynamicObject> transDetails = col.stream().filter(row -> row.getString("record").equals("0"))
                    .collect(Collectors.toList());
            List<DynamicObject> bizDOs = col.stream().filter(row -> !row.getString("record").equals("0"))
                    .collect(Collectors.toList());

            // Only the value "rec" selects receipt side fields; any other value, including null,
            // selects the payment side.
            String direction = CasHelper.isEmpty(smartmatch) ? null : smartmatch.getString("direction");
            for (DynamicObject transDetailDO : transDetails) {
                String transDetailId = transDetailDO.getString("billid").trim();

                // Linear scan over all queried rows for each transaction row; the match compares
                // the trimmed billid with the id's decimal string form.
                for (DynamicObject bei_transdetail_cas : transdetails) {
                    if (transDetailId.equals(String.valueOf(bei_transdetail_cas.getLong("id")))) {
                        transDetailDO.set("org", bei_transdetail_cas.getLong("company"));
                        transDetailDO.set("bizdate", bei_transdetail_cas.get("bizdate"));
                        // The bank account is only overwritten when the detail has one, so an
                        // empty account leaves the row's stored value.
                        if (!CasHelper.isEmpty(bei_transdetail_cas.get("accountbank"))) {
                            transDetailDO.set("bankacct", bei_transdetail_cas.getLong("accountbank"));
                        }
                        transDetailDO.set("acctname", bei_transdetail_cas.getString("oppunit"));
                        transDetailDO.set("acct", bei_transdetail_cas.getString("oppbanknumber"));
                        transDetailDO.set("num", bei_transdetail_cas.getString("billno"));
                        // Transaction rows show no document status, so any earlier status text is
                        // cleared.
                        transDetailDO.set("billstatus", null);
                        transDetailDO.set("description", bei_transdetail_cas.getString("description"));

                        // For example, with direction "rec" the creditamount goes into amount and
                        // payamount is left untouched; otherwise debitamount goes into payamount.
                        if ("rec".equals(direction)) {
                            transDetailDO.set("amount", bei_transdetail_cas.get("creditamount"));
                        } else {
                            transDetailDO.set("payamount", bei_transdetail_cas.get("debitamount"));
                        }
                    }
                }
            }

            // Every loaded document is checked against every non "0" row; a row is filled when its
            // trimmed billid equals the document's primary key as a string, and its record code picks
            // which fields are copied.
            for (DynamicObject businessData : businessDatas) {
                for (DynamicObject bizDO : bizDOs) {
                    String payOrRecId = bizDO.getString("billid").trim();
                    String record = bizDO.getString("record");
                    if (payOrRecId.equals(businessData.getPkValue().toString())) {
                        // These record codes share the header fields org, bizdate, billno,
                        // settlement type and settlement number; codes "4", "5" and "7" set their
                        // own header fields below.
                        if(Stream.of("0","1","2","3","6").anyMatch(type->type.equals(record))) {
                            bizDO.set("org", businessData.getDynamicObject("org").getPkValue());
                            bizDO.set("bizdate", businessData.get("bizdate"));
                            bizDO.set("num", businessData.getString("billno"));
                            if (!CasHelper.isEmpty(businessData.getDynamicObject("settletype"))) {
                                bizDO.set("settlestyle", businessData.getDynamicObject("settletype").getPkValue());
                            }
                            bizDO.set("settlenumber", businessData.getString("settletnumber"));
                        }
                        // Receipt rows: status "D" is shown as a localized received text; every
                        // other status goes through BillStatusEnum.getName.
                        if ("1".equals(record)) {
                            //收款单
                            if (!CasHelper.isEmpty(businessData.getDynamicObject("receivingtype"))) {
                                bizDO.set("rectype", businessData.getDynamicObject("receivingtype").getPkValue());
                            }
                            if (!CasHelper.isEmpty(businessData.getDynamicObject("accountbank"))) {
                                bizDO.set("bankacct", businessData.getDynamicObject("accountbank").getPkValue());
                            }
                            bizDO.set("acctname", businessData.getString("payername"));
                            bizDO.set("amount", businessData.get("actrecamt"));
                            bizDO.set("acct", businessData.getString("payeracctbanknum"));
                            bizDO.set("description", businessData.getString("txt_description"));
                            if ("D".equals(businessData.getString("billstatus"))) {
                                bizDO.set("billstatus", ResManager.loadKDString("已收款", "LoadCalResultDataHelper_0", "fi-cas-business", new Object[0]));
                            } else {
                                bizDO.set("billstatus", BillStatusEnum.getName(businessData.getString("billstatus")));
                            }
                        } else if ("2".equals(record)) {
                            //付款单
                            if (!CasHelper.isEmpty(businessData.getDynamicObject("paymenttype"))) {
                                // Payment rows take the total payment amount and the payer bank
                                // account as the row's own account.
                                bizDO.set("paytype", businessData.getDynamicObject("paymenttype").getPkValue());
                            }
                            bizDO.set("payamount", businessData.get("totalpayamt"));
                            if (!CasHelper.isEmpty(businessData.getDynamicObject("payeracctbank"))) {
                                bizDO.set("bankacct", businessData.getDynamicObject("payeracctbank").getPkValue());
                            }
                            // The account name prefers recaccbankname and falls back to payeenamev
                            // when it is empty.
                            String recaccbankname = businessData.getString("recaccbankname");
                            if (CasHelper.isEmpty(recaccbankname)) {
                                bizDO.set("acctname", businessData.getString("payeenamev"));
                            } else {
                                bizDO.set("acctname", recaccbankname);
                            }

                            bizDO.set("acct", businessData.getString("payeebanknum"));
                            bizDO.set("description", businessData.getString("description"));
                            bizDO.set("billstatus", BillStatusEnum.getName(businessData.getString("billstatus")));
                        } else if ("3".equals(record)) {
                            //代付单
                            AgentPayBillHelper.decodeAmount(businessData);
                            // decodeAmount has already run on businessData at this point, so the
                            // amounts read below come after that call.
                            if (!CasHelper.isEmpty(businessData.getDynamicObject("paymenttype"))) {
                                bizDO.set("paytype", businessData.getDynamicObject("paymenttype").getPkValue());
                            }
                            BigDecimal actpayamount = businessData.getBigDecimal("actpayamount");
                            // The actual paid amount is used when EmptyUtil reports it non empty;
                            // otherwise dpamt is used. For example, actpayamount empty and dpamt
                            // 500 gives payamount 500.
                            BigDecimal payamount = EmptyUtil.isNoEmpty(actpayamount) ? actpayamount : businessData.getBigDecimal("dpamt");
                            bizDO.set("payamount", payamount);
                            if (!CasHelper.isEmpty(businessData.getDynamicObject("payeracctbank"))) {
                                bizDO.set("bankacct", businessData.getDynamicObject("payeracctbank").getPkValue());
                            }

                            // When the rule matches by entry and the row has a billentryid, the
                            // name, account and amount are overwritten from that one document
                            // entry line; if no line has that id, the header values set above
                            // remain.
                            if(ruleEntity != null) {
                                boolean matchByEntry = ruleEntity.getBoolean("e_matchbyentry");
                                if (matchByEntry) {
                                    String billEntryId = bizDO.getString("billentryid");
                                    if (StringUtils.isNotEmpty(billEntryId)) {
                                        DynamicObjectCollection billEntryColl = businessData.getDynamicObjectCollection("entry");
                                        // billEntryId is parsed with Long.valueOf for each line,
                                        // so a non numeric entry id throws while filtering.
                                        billEntryColl.stream().filter(item -> Long.valueOf(billEntryId).equals(item.getLong("id")))
                                                .findFirst()
                                                .ifPresent(item -> {
                                                    bizDO.set("acctname", item.getString("payeename"));
                                                    bizDO.set("acct", item.getString("payeeacctbank"));
                                                    bizDO.set("payamount", item.get("e_amount"));
                                                });
                                    }
                                }
                            }
                            bizDO.set("description", businessData.getString("description"));
                            bizDO.set("billstatus", BillStatusEnum.getName(businessData.getString("billstatus")));
                        } else if ("4".equals(record) || "5".equals(record)) {
                            // Transfer rows take their date, number, company and bank account from
                            // the document header regardless of the rule settings.
                            bizDO.set("bizdate", businessData.get("transbilldate"));
                            bizDO.set("num", businessData.getString("billno"));
                            bizDO.set("org", businessData.getDynamicObject("company").getPkValue());
                            bizDO.set("bankacct", businessData.getDynamicObject("accountbank").getPkValue());

                            // Only with entry level matching do these rows get a name, account,
                            // amount and description. The line is found in "entrys" by comparing
                            // billentryid numerically. Record "4" writes transamt into amount and
                            // "5" into payamount.
                            if(ruleEntity != null && ruleEntity.getBoolean("e_matchbyentry")) {
                                DynamicObjectCollection billEntryColl = businessData.getDynamicObjectCollection("entrys");
                                billEntryColl.stream().filter(item -> Long.compare(bizDO.getLong("billentryid"), item.getLong("id")) == 0)
                                        .findFirst()
                                        .ifPresent(item -> {
                                            bizDO.set("acctname", item.getDynamicObject("subacct_company").getString("name"));
                                            bizDO.set("acct", item.getDynamicObject("subacct").getString("bankaccountnumber"));
                                            if("4".equals(bizDO.getString("record"))) {
                                                bizDO.set("amount", item.getBigDecimal("transamt"));
                                            }else{
                                                bizDO.set("payamount", item.getBigDecimal("transamt"));
                                            }
                                            bizDO.set("description", item.getString("remark"));
                                        });
                            }
                            // The status always uses BillStatusEnum, whether or not an entry line
                            // matched.
                            bizDO.set("billstatus", BillStatusEnum.getName(businessData.getString("billstatus")));
                        } else if ("6".equals(record)) {
                            // These rows take their organization from scorg, replacing the org set
                            // by the shared header step.
                            bizDO.set("org", businessData.getDynamicObject("scorg").getPkValue());
                            if (!CasHelper.isEmpty(businessData.getDynamicObject("paymenttype"))) {
                                bizDO.set("paytype", businessData.getDynamicObject("paymenttype").getPkValue());
                            }
                            bizDO.set("payamount", businessData.get("actpayamt"));
                            if (!CasHelper.isEmpty(businessData.getDynamicObject("agentpayeraccount"))) {
                                bizDO.set("bankacct", businessData.getDynamicObject("agentpayeraccount").getPkValue());
                            }
                            // Same name fallback as payment rows, but the fallback field here is
                            // payeename.
                            String recaccbankname = businessData.getString("recaccbankname");
                            if (CasHelper.isEmpty(recaccbankname)) {
                                bizDO.set("acctname", businessData.getString("payeename"));
                            } else {
                                bizDO.set("acctname", recaccbankname);
                            }
                            bizDO.set("acct", businessData.getString("payeebanknum"));
                            bizDO.set("description", businessData.getString("description"));
                            bizDO.set("billstatus", BillStatusEnum.getName(businessData.getString("billstatus")));
                        }else if ("7".equals(record)){
                            //汇兑匹配
                            bizDO.set("org",businessData.getDynamicObject("org").getPkValue());
                            bizDO.set("bizdate", businessData.get("bizdate"));
                            bizDO.set("num", businessData.getString("billno"));
                            // The direction picks both the target and the source: "rec" writes
                            // actualrecamount into amount and uses buyingaccount; any other value
                            // writes sellamount into payamount and uses sellingaccount.
                            bizDO.set("rec".equals(direction)?"amount":"payamount", businessData.get("rec".equals(direction)?"actualrecamount" : "sellamount"));
                            bizDO.set("bankacct",businessData.getDynamicObject("rec".equals(direction)?"buyingaccount":"sellingaccount").getPkValue());
                            // Status "F" is shown as a localized exchanged text; every other
                            // status goes through BillStatusEnum.getName.
                            bizDO.set("billstatus","F".equals(businessData.getString("billstatus")) ? ResManager.loadKDString("已兑换", "LoadCalResultDataHelper_1", "fi-cas-business", new Object[0]) : BillStatusEnum.getName(businessData.getString("billstatus")));
                        }
                    }
                }
            }
        }

        // One save persists every result of this number, with the rule names and all filled entry
        // rows.
        SaveServiceHelper.save(automatchresultsaves);
    }



    /**
     * Scans the match scheme's entryentity for the row whose primary key equals entryId and
     * returns its e_rulesname. It returns "" when either argument is empty or no row matches, and
     * a later match overwrites an earlier one.
     */
    private static String getRuleName(DynamicObject smartmatch, Long entryId) {
        String ruleName = "";
        if (CasHelper.isNotEmpty(smartmatch) && CasHelper.isNotEmpty(entryId)) {
            DynamicObjectCollection entryentity = smartmatch.getDynamicObjectCollection("entryentity");
            for (DynamicObject dynamicObject : entryentity) {
                // The row key is cast to Long and compared by value, so equal ids in different
                // Long instances still match.
                if (entryId.compareTo((Long) dynamicObject.getPkValue()) == 0) {
                    ruleName = dynamicObject.getString("e_rulesname");
                }
            }
        }
        return ruleName;
    }

    /**
     * Same search as getRuleName but returns the matched rule row itself, or null when an argument
     * is empty or nothing matches; callers treat null as no entry level matching.
     */
    private static DynamicObject getRuleEntity(DynamicObject smartMatch, Long entryId) {
        DynamicObject result = null;
        if (CasHelper.isNotEmpty(smartMatch) && CasHelper.isNotEmpty(entryId)) {
            DynamicObjectCollection entryentity = smartMatch.getDynamicObjectCollection("entryentity");
            for (DynamicObject dynamicObject : entryentity) {
                if (entryId.compareTo((Long) dynamicObject.getPkValue()) == 0) {
                    result = dynamicObject;
                }
            }
        }
        return result;
    }


    /**
     * Returns the entity name for a row's record code by comparing it with each enum constant's
     * value; a code equal to none of them returns "".
     */
    public static String getBizBillType(DynamicObject bizDO) {
        String billFlag = "";
        String record = bizDO.getString("record");
        if (AutoMatchBillTypeEnum.RECBILL.getValue().equals(record)) {
            //收款单
            billFlag = "cas_recbill";
        } else if (AutoMatchBillTypeEnum.PAYBILL.getValue().equals(record)) {
            //付款单
            billFlag = "cas_paybill";
        } else if (AutoMatchBillTypeEnum.TransDetail.getValue().equals(record)) {
            //交易明细
            billFlag = "bei_transdetail_cas";
        } else if (AutoMatchBillTypeEnum.AGENTPAYBILL.getValue().equals(record)) {
            //代付单
            billFlag = "cas_agentpaybill";
        } else if (AutoMatchBillTypeEnum.TRANSUP.getValue().equals(record)) {
            //资金上划单
            billFlag = "fca_transupbill";
        } else if (AutoMatchBillTypeEnum.TRANSDOWN.getValue().equals(record)) {
            //资金下拨单
            billFlag = "fca_transdownbill";
        }
        return billFlag;
    }
}
