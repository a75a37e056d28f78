/*
 * Stand-in for the host platform's database route: names the database a statement goes to; the
 * stand-in has one store, so the route is only carried along.
 */
package kd.bos.db;

public class DBRoute {

    public static final DBRoute meta = new DBRoute("meta");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }
}
