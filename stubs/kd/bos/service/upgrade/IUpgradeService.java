/*
 * Stand-in for the host platform's upgrade hook: the host's upgrade runner calls
 * beforeExecuteSqlWithResult before an upgrade SQL file runs and afterExecuteSqlWithResult after
 * it; a hook overrides the side it needs, the other reports plain success.
 */
package kd.bos.service.upgrade;

public interface IUpgradeService {

    default UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return new UpgradeResult();
    }

    default UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return new UpgradeResult();
    }
}
