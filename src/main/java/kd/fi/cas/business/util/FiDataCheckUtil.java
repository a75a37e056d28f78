/*
 * Shared helpers for data-check tasks: deciding when scheduled checks should stop, recording each
 * check result, and alerting a user when a check fails. saveResult is the main path. On failure it
 * takes a phone number from the task or from the latest parameter row, looks up the matching user
 * and sends messages. It then always saves a bd_datacheckrecord row and, except for the schedule
 * start and end markers, submits the same outcome to data collection. getParameters and getTask
 * read the configuration rows these steps depend on.
 */
package kd.fi.cas.business.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.collect.model.DataCollect;
import kd.bos.data.collect.service.DataCollectServiceHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 数据检查公共类
 *
 */
public class FiDataCheckUtil {

  private final static String NUMBER = "number";
  private final static String APPID = "appid";
  private final static String TASKNO = "datachecktaskno";
  private final static String ISPASS = "ispass";
  private static Log logger = LogFactory.getLog(FiDataCheckUtil.class);


  /**
   * 数据检查定时执行判定时间
   * 当前小时不早于停止时间（默认 5 点）时返回 true
   */
  public static boolean isStop() {
    // Default stop hour, used when no parameter row exists or its stoptime is blank.
    int time = 5;
    HashMap<String, Object> map = FiDataCheckUtil.getParameters();
    if (!map.isEmpty()) {
      if (StringUtils.isNotBlank(map.get("stoptime")))
        time = (int) map.get("stoptime");
    }

    Date date = new Date();
    int nowHour = date.getHours();
    // Compares whole hours on the local clock: with stoptime 7, 6:59 gives false and 7:00 gives
    // true.
    return nowHour >= time;
  }

  /**
   * @param taskId 任务id
   * @param appid appid
   * @param isPass true:正常，false:有问题
   * @param checkResult 不通过原因
   */
  @SdkDeprecated
  public static void saveResult(String taskId, String appid, boolean isPass, String checkResult, String plugin) {
    if (!isPass) {
      String phone = null;
      DynamicObject taskObject = getTask(taskId);
      // The task's own phone wins; the latest parameter row is used only when the task is missing,
      // disabled or has a blank phone.
      if (taskObject != null && StringUtils.isNotBlank(taskObject.getString("phone"))) {
        phone = taskObject.getString("phone");
      } else {
        HashMap<String, Object> map = getParameters();
        if (!map.isEmpty()) {
          if (StringUtils.isNotBlank(map.get("phone")))
            phone = (String) map.get("phone");
        }
      }
      // The schedule start and end marker texts never trigger an alert, even when they are passed
      // as a failure.
      if (StringUtils.isNotBlank(phone) && !"FIDataCheckScheduleTask start".equals(checkResult) && !"FIDataCheckScheduleTask end".equals(checkResult)) {
          // 根据手机号码查找对应用户
          notice(null, null, phone, checkResult);
          writeLog(taskId, appid, checkResult, plugin);
      }
    }

    DynamicObject[] object = new DynamicObject[1];
    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bd_datacheckrecord");
    DynamicObject dynamicObject = new DynamicObject(mainEntityType);
    dynamicObject.set(TASKNO, taskId);
    dynamicObject.set(APPID, appid);
    dynamicObject.set("createtime", new Date());
    dynamicObject.set(ISPASS, isPass ? "1" : "0");
    // A blank result leaves both result fields unset; checkresult holds at most 255 characters, so
    // a 300-character text is cut to its first 255 while checkresult_tag keeps all 300.
    if (StringUtils.isNotBlank(checkResult)) {
      if (checkResult.length() <= 255) {
        dynamicObject.set("checkresult_tag", checkResult);
        dynamicObject.set("checkresult", checkResult);
      } else {
        dynamicObject.set("checkresult_tag", checkResult);
        dynamicObject.set("checkresult", checkResult.substring(0, 255));
      }
    }
    object[0] = dynamicObject;
    // The record is saved whether the check passed or not, including the start and end markers.
    SaveServiceHelper.save(object);
    // 报表数据收录
    DataCollect data = new DataCollect();
    data.setFormId("bd_datachecktask");
    data.setProjectId("cosmic");
    data.setStoreId("server_beacon");
    data.setEventName("fi_datacheck");
    data.setCreatTime(new Date());
    Map<String, String> cusMap = new HashMap<>(1);
    cusMap.put("datachecktaskno", taskId);
    // The task name is added only when an enabled task with this number exists.
    DynamicObject taskObject = getTask(taskId);
      if (taskObject != null) {
        cusMap.put("datachecktaskname", taskObject.getString("name"));
    }
    cusMap.put("checkresult", checkResult);
    cusMap.put("ispass", isPass ? "1" : "0");
    cusMap.put("appid", appid);
    data.setCusData(cusMap);
    // Marker texts are saved as records but kept out of data collection.
    if (!"FIDataCheckScheduleTask start".equals(checkResult) && !"FIDataCheckScheduleTask end".equals(checkResult)) {
      DataCollectServiceHelper.addData(data, null);
    }
  }

  @SdkDeprecated
  public static void notice(String eid, String openid, String phone, String checkResult) {
    DynamicObject object = null;
    // Without a phone, or when no bos_user has that phone, nothing is sent.
    if (EmptyUtil.isNoEmpty(phone)) {
      QFilter phonefilter = new QFilter("phone", "=", phone);
      object = QueryServiceHelper.queryOne("bos_user", "id", new QFilter[]{phonefilter});
    }

    if (object != null) {
      try {
        // The same text goes out twice, with notify types yunzhijia and sms; both sends share one
        // try, so if the first throws, the second is skipped and the error is only logged.
        sendSmsMsg(checkResult, object.getLong("id"), "yunzhijia");
        sendSmsMsg(checkResult, object.getLong("id"), "sms");
      } catch (Exception e) {
        logger.error("FiDataCheckUtil, notice() exception:",e);
      }
    }
  }

  @SdkDeprecated
  public static void writeLog(String taskId, String appid, String checkResult, String plugin) {
    StringBuilder builder = new StringBuilder();
    builder.append("datacheckfailed:");
    builder.append(checkResult);
    builder.append("\n");
    builder.append("taskId:");
    builder.append(taskId);
    builder.append("\n");
    builder.append("appid:");
    builder.append(appid);
    builder.append("\n");
    builder.append("plugin:");
    builder.append(plugin);
    builder.append("\n");
  }

  private static HashMap<String, Object> getParameters() {
    HashMap<String, Object> map = new HashMap<>(16);
    // Only the most recently modified parameter row is read; the map stays empty when there is
    // none, and callers then fall back to their defaults.
    DynamicObjectCollection collections = QueryServiceHelper.query("bd_checkdata_parameter",
                        "phone,stoptime", null, "modifydate desc", 1);
    if (!collections.isEmpty()) {
      DynamicObject object = collections.get(0);
      map.put("phone", object.get("phone"));
      map.put("stoptime", object.get("stoptime"));
    }
    return map;

  }

  /**
   * 发送消息
   *
   * @param result   数据校验结果
   * @param userId   用户id
   * @param type     通知类型
   */
  private static void sendSmsMsg(String result, Long userId, String type) {
    // Builds one message for a single user, with a localized title, an urgent tag and the notify
    // type chosen by the caller.
    MessageInfo info = new MessageInfo();
    info.setTitle(ResManager.loadKDString("数据检查有问题", "FIDataCheckUtil_1", "bos-ext-fi"));
    StringBuilder sb = new StringBuilder();
    sb.append(result);
    info.setContent(sb.toString());
    List<Long> userIds = new ArrayList<>(16);
    userIds.add(userId);
    info.setUserIds(userIds);
    info.setType("message");
    ILocaleString messageTag = new LocaleString();
    messageTag.setLocaleValue_en("bec");
    messageTag.setLocaleValue_zh_CN(ResManager.loadKDString("紧急", "FIDataCheckUtil_2", "bos-ext-fi"));
    info.setMessageTag(messageTag);
    info.setNotifyType(type);
    MessageCenterServiceHelper.sendMessage(info);
  }

  private static DynamicObject getTask(String number) {
    QFilter numberFilter = new QFilter(NUMBER, "=", number);
    QFilter statusFilter = new QFilter("enable", "=", "1");
    // Only enabled tasks match the number; the first match is returned, or null when none exists.
    List<DynamicObject> list = QueryServiceHelper.query("bd_datachecktask", "name,phone", new QFilter[]{numberFilter, statusFilter});
    if (!list.isEmpty() && list.size() > 0) {
      return list.get(0);
    }
    return null;
  }

}
