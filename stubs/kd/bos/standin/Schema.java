/*
 * Stand-in for the host platform's entity metadata: an entity whose records must carry declared
 * properties (a field set only where the entity has it, a text cut to its length, an entry with
 * its row type) has a plain schema file on the class path, schema/<entity>.schema, one property a
 * line: "name", "name text <maxlength>", "name entry"; an entry's fields are "entry.field".
 */
package kd.bos.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;

final class Schema {

    private Schema() {
    }

    static void declare(DynamicObjectType type) {
        InputStream in = Schema.class.getClassLoader().getResourceAsStream("schema/" + type.getName() + ".schema");
        if (in == null) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] words = line.trim().split("\\s+");
                if (words[0].isEmpty() || words[0].startsWith("#")) {
                    continue;
                }
                DynamicObjectType owner = type;
                String name = words[0];
                int dot = name.indexOf('.');
                if (dot > 0) {
                    owner = Store.entryType(name.substring(0, dot));
                    name = name.substring(dot + 1);
                }
                String kind = words.length > 1 ? words[1] : "";
                if ("text".equals(kind)) {
                    owner.addProperty(new TextProp(name, Integer.parseInt(words[2])));
                } else if ("entry".equals(kind)) {
                    owner.addProperty(new EntryProp(name, Store.entryType(name)));
                } else {
                    owner.addProperty(new DynamicProperty(name));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
