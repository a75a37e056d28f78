/*
 * Pushes business source bills to payment bills (cas_paybill) through the host's conversion, by
 * the conversion rule of each source bill type; the pushed bills keep their links to the source
 * rows, which are saved with them.
 */
package kd.fi.cas.business.paysche.push;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

public class BotpLinkCreator {

    private static final String TARGET_ENTITY = "cas_paybill";
    private static final BotpLinkCreator INSTANCE = new BotpLinkCreator();

    private BotpLinkCreator() {
    }

    public static BotpLinkCreator getInstance() {
        return INSTANCE;
    }

    /** 批量下推：源单id - 下推生成的付款单 */
    public Map<Long, List<DynamicObject>> push(List<DynamicObject> sourceBills) {
        Map<Long, List<DynamicObject>> result = new LinkedHashMap<>(sourceBills.size() * 2);
        Map<String, List<DynamicObject>> billsByType = sourceBills.stream().collect(
                Collectors.groupingBy(b -> b.getDataEntityType().getName(), LinkedHashMap::new, Collectors.toList()));
        billsByType.forEach((sourceEntity, bills) ->
                result.putAll(ConvertServiceHelper.push(sourceEntity, TARGET_ENTITY, bills)));
        return result;
    }

    /** 单张下推 */
    public List<DynamicObject> push(DynamicObject sourceBill) {
        return push(Collections.singletonList(sourceBill)).getOrDefault(sourceBill.getLong("id"), new ArrayList<>());
    }
}
