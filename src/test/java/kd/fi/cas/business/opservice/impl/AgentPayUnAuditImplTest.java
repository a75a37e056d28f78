/*
 * AgentPayUnAuditImpl wipes the plain entry amounts of an encrypted salary bill on unaudit,
 * and leaves other bills as they are.
 */
package kd.fi.cas.business.opservice.impl;

import static kd.fi.cas.business.opservice.impl.OpFixture.obj;
import static kd.fi.cas.business.opservice.impl.OpFixture.rec;
import static kd.fi.cas.business.opservice.impl.OpFixture.row;
import static kd.fi.cas.business.opservice.impl.OpFixture.run;
import static kd.fi.cas.business.opservice.impl.OpFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Runs the unaudit service on an audited agent-pay bill (status "C"). The plain amounts are
 * cleared only when the bill is flagged as encrypted and its bill type has isencrypt set.
 */
class AgentPayUnAuditImplTest {

    private DynamicObject salaryType;
    private DynamicObject plainType;

    @BeforeEach
    void setUp() {
        OpFixture.reset();
        // Only the salary type carries isencrypt. The plain type leaves that field unset, so it
        // reads as its default.
        salaryType = rec("bos_billtype", "number", "AP_SALARY", "isencrypt", true);
        plainType = rec("bos_billtype", "number", "AP_PLAIN");
    }

    /**
     * The bill has one entry: 600 in both plain amount fields, plus an encoded amount that the
     * service must leave alone. The bill is saved so that run can reload it by primary key.
     */
    private DynamicObject bill(DynamicObject billType, boolean encrypted) {
        DynamicObject bill = obj("cas_agentpaybill", "billstatus", "C", "billtype", billType, "isencryption", encrypted);
        row(bill, "entry", "e_amount", new BigDecimal("600"), "e_localamt", new BigDecimal("600"), "e_encryptamount", "NjAw");
        return save(bill);
    }

    @Test
    void encryptedSalaryBillLosesItsPlainAmounts() {
        DynamicObject row = run(new AgentPayUnAuditImpl(), "cas_agentpaybill", bill(salaryType, true))
                .getDynamicObjectCollection("entry").get(0);

        assertNull(row.get("e_amount"));
        assertNull(row.get("e_localamt"));
        assertEquals("NjAw", row.get("e_encryptamount"));
    }

    @Test
    void unencryptedOrNonSalaryBillsKeepTheirAmounts() {
        // These are the two half-matching cases: an unflagged bill of the encrypting type, and a
        // flagged bill of a type without isencrypt.
        for (DynamicObject bill : new DynamicObject[]{bill(salaryType, false), bill(plainType, true)}) {
            DynamicObject row = run(new AgentPayUnAuditImpl(), "cas_agentpaybill", bill)
                    .getDynamicObjectCollection("entry").get(0);
            // Checks by compareTo, so a different scale on the returned amount does not fail the
            // check.
            assertEquals(0, new BigDecimal("600").compareTo(row.getBigDecimal("e_amount")));
        }
    }
}
