/*
 * Stand-in for the host platform's print task result: the files a print task produced.
 */
package kd.bos.svc.util.print;

import java.util.ArrayList;
import java.util.List;

public class PrtTaskResult {

    private final List<Attach> attach = new ArrayList<>();

    public List<Attach> getAttach() {
        return attach;
    }

    /** One produced file. */
    public static class Attach {
        private final String filePath;

        public Attach(String filePath) {
            this.filePath = filePath;
        }

        public String getFilePath() {
            return filePath;
        }
    }
}
