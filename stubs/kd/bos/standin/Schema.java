/*
 * Stand-in for the host platform's entity metadata: declares the properties of an entity from the
 * module's schema files schema/<entity>.txt on the class path (a developer's extension adds one). A line is a
 * property name; "name = entity" declares a reference to that entity, "name = entity[]" a
 * multi-select of that entity's records; "name : 255" a text of at
 * most that length; "entry.field" declares the entry "entry" and a field of its rows (the rows'
 * type is named after the entry).
 */
package kd.bos.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;

final class Schema {

    private Schema() {
    }

    static void declare(DynamicObjectType type) {
        // Every schema file of that name on the class path counts: a developer's extension of an
        // entity adds its fields in a file of its own.
        try {
            Enumeration<URL> files = Schema.class.getClassLoader().getResources("schema/" + type.getName() + ".txt");
            while (files.hasMoreElements()) {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        line = line.trim();
                        if (!line.isEmpty() && !line.startsWith("#")) {
                            declare(type, line);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void declare(DynamicObjectType type, String line) {
        String[] parts = line.split("=", 2);
        String name = parts[0].trim();
        String ref = parts.length > 1 ? parts[1].trim() : null;
        int dot = name.indexOf('.');
        if (dot > 0) {
            String entry = name.substring(0, dot);
            type.addProperty(new EntryProp(entry));
            declare(Store.entryType(entry), name.substring(dot + 1) + (ref == null ? "" : "=" + ref));
            return;
        }
        String[] text = name.split(":", 2);
        if (text.length > 1) {
            type.addProperty(new TextProp(text[0].trim(), Integer.parseInt(text[1].trim())));
            return;
        }
        if (ref != null && ref.endsWith("[]")) {
            type.addProperty(new MulBasedataProp(name, ref.substring(0, ref.length() - 2).trim()));
            return;
        }
        type.addProperty(ref == null ? new DynamicProperty(name) : new BasedataProp(name, ref));
    }
}
