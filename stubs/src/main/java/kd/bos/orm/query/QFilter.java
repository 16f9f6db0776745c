/*
 * Stand-in of the platform: one condition on a field of the stored rows, with "=", "!=" or "in".
 * A referenced row compares by its id, numbers by value and a missing value as empty text.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public boolean test(DynamicObject row) {
        String field = key(row.get(property));
        switch (cp) {
            case "=":
                return field.equals(key(value));
            case "!=":
            case "<>":
                return !field.equals(key(value));
            case "in":
                Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
                for (Object v : values) {
                    if (field.equals(key(v))) {
                        return true;
                    }
                }
                return false;
            // Any other operator throws here, while the platform's QFilter also accepts
            // comparisons such as ">" and "like".
            default:
                throw new UnsupportedOperationException("QFilter " + cp);
        }
    }

    private static String key(Object o) {
        if (o instanceof DynamicObject) {
            return key(((DynamicObject) o).get("id"));
        }
        if (o instanceof Date) {
            return String.valueOf(((Date) o).getTime());
        }
        if (o instanceof Number) {
            return new BigDecimal(o.toString()).stripTrailingZeros().toPlainString();
        }
        return o == null ? "" : o.toString();
    }
}
