/*
 * AgentPayDeleteImpl refuses to delete an agent-pay bill generated from a source agent-pay
 * bill with a delegating org, and passes the others.
 */
package kd.fi.cas.business.opservice.impl;

import static kd.fi.cas.business.opservice.impl.OpFixture.rec;
import static kd.fi.cas.business.opservice.impl.OpFixture.run;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * Delete runs through OpFixture.run against a bill that has a BOTP link to its source, or none.
 */
class AgentPayDeleteImplTest {

    private DynamicObject org;

    @BeforeEach
    void setUp() {
        OpFixture.reset();
        org = rec("bos_org", "number", "ORG1");
    }

    /**
     * Saves a bill whose source type is agent pay and records a BOTP relation from the source,
     * which is how the delete is expected to find the source bill.
     */
    private DynamicObject pushedFrom(DynamicObject source) {
        DynamicObject target = rec("cas_agentpaybill", "org", org, "sourcebilltype", "cas_agentpaybill");
        BFTrackerServiceHelper.saveRelation("cas_agentpaybill", Collections.singleton((Long) source.getPkValue()),
                "cas_agentpaybill", (Long) target.getPkValue());
        return target;
    }

    @Test
    void billFromDelegatedSourceIsNotDeleted() {
        // The source's delegorg is set, so a bill pushed from it must be refused with the
        // delegated-source message.
        DynamicObject source = rec("cas_agentpaybill", "org", rec("bos_org", "number", "ORG0"), "delegorg", org);
        DynamicObject target = pushedFrom(source);

        KDBizException e = assertThrows(KDBizException.class,
                () -> run(new AgentPayDeleteImpl(), "cas_agentpaybill", target));
        assertTrue(e.getMessage().contains("委托付款代发单生成的代发单"));
    }

    @Test
    void billsWithoutDelegatedSourceAreDeleted() {
        // The source has no delegating org, so a bill pushed from it may be deleted.
        DynamicObject plainSource = rec("cas_agentpaybill", "org", org);
        DynamicObject fromPlain = pushedFrom(plainSource);
        // A bill with its own delegating org but no source relation is also allowed; only the
        // source's delegation blocks deletion.
        DynamicObject own = rec("cas_agentpaybill", "org", org, "delegorg", rec("bos_org", "number", "ORG2"));

        assertDoesNotThrow(() -> run(new AgentPayDeleteImpl(), "cas_agentpaybill", fromPlain));
        assertDoesNotThrow(() -> run(new AgentPayDeleteImpl(), "cas_agentpaybill", own));
    }
}
