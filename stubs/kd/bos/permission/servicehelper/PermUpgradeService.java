/*
 * Stand-in for the host platform's base of permission upgrade hooks; the module's permission
 * upgrades extend it and do their work through PermissionServiceHelper.
 */
package kd.bos.permission.servicehelper;

public abstract class PermUpgradeService {
}
