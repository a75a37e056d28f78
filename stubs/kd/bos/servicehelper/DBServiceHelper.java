/*
 * Stand-in for the host platform's database service helper: string ids from the stand-in's id
 * generator.
 */
package kd.bos.servicehelper;

import kd.bos.db.DB;

public class DBServiceHelper {

    public static String genStringId() {
        return DB.genStringId(null);
    }
}
