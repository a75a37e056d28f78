/*
 * Database routes the cash module names: its own and the treasury (TMC) one.
 */
package kd.fi.cas.consts;

import kd.bos.db.DBRoute;

public class DBRouteConst {

    public static final DBRoute cas = DBRoute.of("cas");

    public static final DBRoute TMC = DBRoute.of("tmc");
}
