/*
 * FiDataCheckUtil.saveResult as the data-check tasks call it: a failure alerts the user whose
 * phone the task (or else the check parameters) names, and every result is saved and submitted
 * to data collection, except that the schedule markers are neither alerted nor collected.
 */
package kd.fi.cas.business.util;

import static kd.fi.cas.business.Records.id;
import static kd.fi.cas.business.Records.rows;
import static kd.fi.cas.business.Records.rec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.data.collect.model.DataCollect;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Registry;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.cas.business.Records;

/**
 * Tests FiDataCheckUtil.saveResult with the arguments the check tasks pass: a task number, an app
 * id, a pass flag, the result text and a last string. Each test reads back sent messages, saved
 * check records and collected data.
 */
class FiDataCheckUtilTest {

    @BeforeEach
    void setUp() {
        // The tests read Registry calls by index from 0, and the second test checks that the call
        // lists are empty, so nothing recorded by an earlier test may be left over.
        Records.reset();
    }

    @Test
    void aFailureAlertsTheTaskUserAndIsSavedAndCollected() {
        // The task is enabled and carries its own phone, so the alert goes to this phone and not
        // to one from the check parameters.
        rec("bd_datachecktask", "number", "cas_paybilldata_check", "name", "付款单检查", "enable", "1", "phone", "13800000001");
        DynamicObject user = rec("bos_user", "phone", "13800000001");
        // A second user with another phone shows that the alert is matched by phone: only the
        // first user may receive it.
        rec("bos_user", "phone", "13800000002");

        FiDataCheckUtil.saveResult("cas_paybilldata_check", "cas", false, "bad", "plugin");

        List<Object[]> sent = Registry.calls("message/send");
        // One failure sends two messages. Only the second one, at index 1, is checked here, as the
        // SMS.
        assertEquals(2, sent.size());
        MessageInfo sms = (MessageInfo) sent.get(1)[0];
        assertEquals("sms", sms.getNotifyType());
        assertEquals("bad", sms.getContent());
        // The recipient list holds exactly one id, the user whose phone equals the task's phone.
        assertEquals(Collections.singletonList(id(user)), sms.getUserIds());
        DynamicObject record = rows("bd_datacheckrecord", "datachecktaskno,appid,ispass,checkresult").get(0);
        // The pass flag false is stored as "0", and the task number, app id and result text are
        // saved as given.
        assertEquals(Arrays.asList("cas_paybilldata_check", "cas", "0", "bad"), Arrays.asList(record.getString("datachecktaskno"),
                record.getString("appid"), record.getString("ispass"), record.getString("checkresult")));
        DataCollect collected = (DataCollect) Registry.calls("datacollect/addData").get(0)[0];
        // The task name comes from the task record found by its number, not from the arguments.
        assertEquals("付款单检查", collected.getCusData().get("datachecktaskname"));
        assertEquals("0", collected.getCusData().get("ispass"));
    }

    @Test
    void withoutATaskPhoneTheParameterPhoneIsAlertedAndMarkersAreOnlySaved() {
        // The task has no phone, so the alert falls back to the phone in bd_checkdata_parameter.
        rec("bd_datachecktask", "number", "t1", "name", "t1", "enable", "1");
        rec("bd_checkdata_parameter", "phone", "13800000002", "stoptime", 24);
        DynamicObject user = rec("bos_user", "phone", "13800000002");

        // A result starting with this schedule text is a marker: it sends nothing and collects
        // nothing, although it still fails.
        FiDataCheckUtil.saveResult("t1", "cas", false, "FIDataCheckScheduleTask start", "plugin");
        assertTrue(Registry.calls("message/send").isEmpty());
        assertTrue(Registry.calls("datacollect/addData").isEmpty());

        FiDataCheckUtil.saveResult("t1", "cas", false, "bad", "plugin");
        assertEquals(Collections.singletonList(id(user)), ((MessageInfo) Registry.calls("message/send").get(0)[0]).getUserIds());
        // Two rows, because the marker was saved as well as the real failure.
        assertEquals(2, rows("bd_datacheckrecord", "id").size());
    }
}
