/*
 * Stand-in for the host platform's permission service: appending the authorization of a new
 * permission item to whoever holds an old one. Each mapping {oldForm, oldItem, newForm, newItem,
 * entry ids} is recorded (Registry, "permission/appendPermItemAuth") and reported in the process
 * text; a mapping without its four names is skipped and reported as such.
 */
package kd.bos.servicehelper.permission;

import java.util.List;

import kd.bos.standin.Registry;

public class PermissionServiceHelper {

    public static void appendPermItemAuthUpgrade(List<Object[]> oldEntPerItem2NewMapList, StringBuilder processInfo) {
        for (Object[] map : oldEntPerItem2NewMapList) {
            if (map == null || map.length < 4) {
                processInfo.append("skipped an incomplete mapping; ");
                continue;
            }
            Registry.record("permission/appendPermItemAuth", map);
            processInfo.append(String.format("%s.%s -> %s.%s appended; ", map[0], map[1], map[2], map[3]));
        }
    }
}
