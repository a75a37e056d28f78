/*
 * Stand-in for the host platform's print attachment: the files a print work produced.
 */
package kd.bos.print.core.service;

import java.util.ArrayList;
import java.util.List;

public class PrtAttach {

    private final List<AttachDetail> attachDetail = new ArrayList<>();

    public List<AttachDetail> getAttachDetail() {
        return attachDetail;
    }

    /** One produced file. */
    public static class AttachDetail {
        private final String filePath;

        public AttachDetail(String filePath) {
            this.filePath = filePath;
        }

        public String getFilePath() {
            return filePath;
        }
    }
}
