/*
 * The deprecated AgentPayBeforeSubmitImpl and AgentPaySubmitImpl ask for no fields and pass a
 * bill through their steps unchanged.
 */
package kd.fi.cas.business.opservice.impl;

import static kd.fi.cas.business.opservice.impl.OpFixture.obj;
import static kd.fi.cas.business.opservice.impl.OpFixture.row;
import static kd.fi.cas.business.opservice.impl.OpFixture.run;
import static kd.fi.cas.business.opservice.impl.OpFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.business.opservice.AbstractOpService;

/**
 * Both deprecated services are checked the same way in one loop.
 */
class AgentPayPassThroughTest {

    @Test
    @SuppressWarnings("deprecation")
    void deprecatedSubmitServicesPassTheBillThrough() {
        OpFixture.reset();
        DynamicObject bill = obj("cas_agentpaybill", "billstatus", "A", "description", "salary");
        row(bill, "entry", "e_amount", new BigDecimal("600"));
        save(bill);

        for (AbstractOpService service : new AbstractOpService[]{new AgentPayBeforeSubmitImpl(), new AgentPaySubmitImpl()}) {
            // A null selector means the service asks the operation to load no extra fields.
            assertNull(service.getSelector());
            DynamicObject passed = run(service, "cas_agentpaybill", bill);
            // Comparing toString output checks that no field of the bill, its entry included,
            // changed during the run.
            assertEquals(bill.toString(), passed.toString());
        }
    }
}
