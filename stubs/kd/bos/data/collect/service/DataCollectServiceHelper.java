/*
 * Stand-in for the host platform's data-collection service: a submission is recorded
 * (Registry, "datacollect/addData") instead of being sent to the collection server.
 */
package kd.bos.data.collect.service;

import kd.bos.data.collect.model.DataCollect;
import kd.bos.standin.Registry;

public class DataCollectServiceHelper {

    public static void addData(DataCollect data, Object callback) {
        Registry.record("datacollect/addData", data);
    }
}
