/*
 * Stand-in for the host platform's print engine: a report page printed with a template becomes a
 * plain text file in a temporary folder (form, template, language, then the report's columns and
 * rows from the report cache, tab separated). No layout is rendered.
 */
package kd.bos.standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.exception.KDBizException;

public final class Printer {

    private static Path folder;

    private Printer() {
    }

    /** Prints the report page with the template; the path of the written file. */
    public static synchronized String print(String formId, String pageId, Object templateId, String lang) {
        DataSet data = ReportCacheManager.getInstance().getCache().getReportData(pageId);
        if (data == null) {
            throw new KDBizException("no report data for page " + pageId);
        }
        List<String> lines = new ArrayList<>();
        lines.add("form\t" + formId);
        lines.add("template\t" + templateId);
        lines.add("lang\t" + lang);
        String[] names = data.getRowMeta().getFieldNames();
        lines.add(String.join("\t", names));
        for (Row row : data) {
            List<String> cells = new ArrayList<>(names.length);
            for (String name : names) {
                cells.add(String.valueOf(row.get(name)));
            }
            lines.add(String.join("\t", cells));
        }
        try {
            if (folder == null) {
                folder = Files.createTempDirectory("print");
            }
            Path file = folder.resolve(formId + "_" + templateId + "_" + pageId + ".txt");
            Files.write(file, lines, StandardCharsets.UTF_8);
            Registry.record("print", formId, pageId, templateId, file.toString());
            return file.toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
