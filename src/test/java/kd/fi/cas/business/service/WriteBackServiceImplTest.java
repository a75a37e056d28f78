/*
 * WriteBackServiceImpl as other modules call it: write, batchWrite and batchWriteBack write bills
 * back through the helper; validate reduces the consumer's answer to an error text.
 */
package kd.fi.cas.business.service;

import static kd.fi.cas.business.writeback.WriteBackFixture.arrival;
import static kd.fi.cas.business.writeback.WriteBackFixture.config;
import static kd.fi.cas.business.writeback.WriteBackFixture.logResults;
import static kd.fi.cas.business.writeback.WriteBackFixture.paid;
import static kd.fi.cas.business.writeback.WriteBackFixture.payBill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.fi.cas.business.writeback.PaymentDisposeConsumer;
import kd.fi.cas.business.writeback.WriteBackFixture;
import kd.fi.cas.business.writeback.WriteBackTaskConsumer;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.business.writeback.task.WriteBackTask;

/**
 * Each test starts from a reset fixture with the "pay" config and a fresh arrival bill, then
 * writes payment bills back against that arrival through the shared service instance.
 */
class WriteBackServiceImplTest {

    /** A calling module's check: one error per letter of the bill's "errors" text. */
    public static class LetterErrors extends WriteBackTaskConsumer {
        /**
         * Reads the bill from the task's "info" parameter. The text "!" throws KDBizException, and
         * its message carries the payScheOPType parameter, so a test can see which option value
         * reached the consumer. "?" throws IllegalStateException with no message. Any other text
         * gives one error per character, each keyed to the task's bill pk, so an empty text gives
         * a result with no errors.
         */
        @Override
        @SuppressWarnings("unchecked")
        public <R> R consumeTask(WriteBackTask task) {
            // If the service did not put the bill under "info", bill would be null and getString
            // would throw NullPointerException.
            DynamicObject bill = (DynamicObject) task.getCustomParams().get("info");
            String errors = bill.getString("errors");
            if ("!".equals(errors)) {
                throw new KDBizException("plan " + task.getCustomParams().get("payScheOPType"));
            }
            if ("?".equals(errors)) {
                throw new IllegalStateException();
            }
            OperationResult result = new OperationResult();
            // "abcdefg" yields seven errors here, and validate reduces them to the first five.
            for (char c : errors.toCharArray()) {
                result.addErrorInfo(new OperateErrorInfo(String.valueOf(c), task.getBillPk()));
            }
            // This is an unchecked cast to whatever R the caller expects; the service is expected
            // to read it as an OperationResult.
            return (R) result;
        }
    }

    /**
     * A single instance is shared by all tests, so per-test state lives in the fixture, which
     * setUp resets.
     */
    private final WriteBackServiceImpl service = WriteBackServiceImpl.getInstance();
    private DynamicObject arrival;

    @BeforeEach
    void setUp() {
        // The reset must come before config and arrival because both write into the fixture state
        // it clears.
        WriteBackFixture.reset();
        config("pay");
        arrival = arrival();
    }

    @Test
    void writeBatchWriteAndBatchWriteBackApplyThePayments() {
        DynamicObject bill = payBill(arrival.getPkValue(), "100");
        DynamicObject bill2 = payBill(arrival.getPkValue(), "50");
        DynamicObject noSource = payBill(arrival.getPkValue(), "7");
        // A blank source bill type (a single space): the totals below show this bill adds nothing
        // to the arrival's paid amount.
        noSource.set("sourcebilltype", " ");

        service.write(bill, WriteBackOperateEnum.PAY, PaymentDisposeConsumer.class, "lc_arrival");
        // No entity number is given here, so the arrival is reached through the bills themselves;
        // noSource rides along in the same batch.
        service.batchWrite(Arrays.asList(bill, bill2, noSource), WriteBackOperateEnum.PAY, PaymentDisposeConsumer.class);
        Object result = service.batchWriteBack(Arrays.asList(bill, bill2), WriteBackOperateEnum.PAY,
                PaymentDisposeConsumer.class, "lc_arrival");

        // The test expects batchWriteBack to return null when every bill was written back.
        assertNull(result);
        // The paid total is 100 (write) + 150 (batchWrite) + 150 (batchWriteBack) = 400, and
        // noSource's 7 is not counted. compareTo is used so the scale does not matter, for example
        // 400 against 400.00.
        assertEquals(0, new BigDecimal("400").compareTo(paid(arrival)));
        // Five entries, one per written bill: 1 + 2 + 2; noSource leaves no entry.
        assertEquals(Arrays.asList("1", "1", "1", "1", "1"), logResults());
    }

    @Test
    void validateGivesTheFirstFiveErrorsOrTheThrownMessage() {
        DynamicObject bill = payBill(arrival.getPkValue(), "100");

        bill.set("errors", "abcdefg");
        // The seven letter errors are cut to five and joined with no separator.
        assertEquals("abcde", service.validate(bill, WriteBackOperateEnum.PAY, LetterErrors.class, "lc_arrival"));
        bill.set("errors", "");
        // With no errors, validate gives null rather than an empty text.
        assertNull(service.validate(bill, WriteBackOperateEnum.PAY, LetterErrors.class, "lc_arrival"));

        bill.set("errors", "!");
        OperateOption option = OperateOption.create();
        option.setVariableValue("isPayScheBack", "true");
        option.setVariableValue("payScheRelease", "1");
        option.setVariableValue("payScheOPType", "back");
        option.setVariableValue("delPayApplyBillIds", "");
        // The option's payScheOPType "back" reaches the consumer's custom parameters, so the
        // thrown message is "plan back".
        assertEquals("plan back", service.validate(bill, WriteBackOperateEnum.PAY, LetterErrors.class, "lc_arrival", option));
        // Without an option the message ends right after "plan ".
        assertEquals("plan ", service.validate(bill, WriteBackOperateEnum.PAY, LetterErrors.class, "lc_arrival"));

        assertNull(service.validate(bill, WriteBackOperateEnum.PAY, LetterErrors.class, ""));
        // The five validate calls leave four log entries, so one of them writes none.
        assertEquals(Arrays.asList("1", "1", "0", "0"), logResults());
    }

    @Test
    void validateFailsWhenTheCheckThrowsWithoutAMessage() {
        DynamicObject bill = payBill(arrival.getPkValue(), "100");
        bill.set("errors", "?");

        // The exception has no message, so the error text is its toString, which is just the class
        // name.
        assertEquals("java.lang.IllegalStateException",
                service.validate(bill, WriteBackOperateEnum.PAY, LetterErrors.class, "lc_arrival"));
    }
}
